/*
 * Signs the user out of Instagram: it deletes the stored token, then loads the logout page in a
 * supplied WebView and notifies a listener once the page redirects or fails to load.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InstagramLogout {
	protected static final String LOG_TAG = "INSTAGRAM_LOGOUT";
	private Context context;
	private WebView webView;
	private LogoutListener listener;

	public InstagramLogout(Context context, LogoutListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void logout(View v) {
		
		// Anything other than a WebView is ignored, and then the token stays in place too.
		if(null == v || !(v instanceof WebView)) {
			return;
		}
		
		// The token is removed before the page loads, so it is gone even if the logout request
		// fails.
		clearToken(context);
		
		webView = (WebView) v;
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(webViewClient);
		webView.loadUrl("https://instagram.com/accounts/logout/");
	}

	/**
	 * The client and its reported flag live as long as this object, so a second logout through the
	 * same instance clears the token but notifies no one.
	 */
	WebViewClient webViewClient = new WebViewClient() {
		
		// Load errors and SSL errors also end the flow with onLogout; only the first end is
		// reported.
		private boolean reported;

		@Override
	    public void onReceivedError(WebView view, int errorCode,
	            String description, String failingUrl) {
	        if(null != listener && !reported) {
	            reported = true;
	            listener.onLogout();
	        }
	    }

	    @Override
	    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	    	if(null != listener && !reported) {
	            reported = true;
	            listener.onLogout();
	        }
	    }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        // Any navigation to an instagram.com address after the logout page counts as done and
	        // is not loaded.
	        if (url.startsWith("https://instagram.com/")) {
	        	AnalyticsHelper.logInfo("logged out", "clean.");
	            if(null != listener && !reported) {
	                reported = true;
	                listener.onLogout();
	            }
	            return true;
	        }
	        return false;
	        
	    }
	};

	/**
	 * Being static, this can run without a WebView or listener; it removes the key that
	 * InstagramLoginController writes.
	 */
	public static void clearToken(Context context) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("INSTAGRAMTOKEN");
		editor.commit();
	}

	public interface LogoutListener {
		void onLogout();
	}
}
