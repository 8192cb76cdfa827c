/*
 * Runs Instagram's browser sign-in inside a supplied WebView and reports the outcome to a
 * listener. startLogin configures the view and loads the authorize page. The attached client then
 * checks each navigation: on the redirect to the return address it either saves the access token
 * from the fragment to default shared preferences and hides the view, or reports a failure.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

public class InstagramLoginController {

	/**
	 * At most one of these fires per intercepted redirect, and none fires when the listener is
	 * null.
	 */
	public interface LoginListener {

		void onTokenReceived(String token);

		void onLoginFailed(String error);
	}

	private static final String PROVIDER_NAME = "INSTAGRAM";

	private CommonsHttpOAuthProvider oauthProvider;
	private CommonsHttpOAuthConsumer oauthConsumer;
	private final LoginListener listener;

	private final WebView webView;
	private final Context context;

	public InstagramLoginController(Context context, WebView webView, LoginListener listener) {
		this.listener = listener;
		this.context = context;
		this.webView = webView;
	}

	public void startLogin() {

		final String cacheDirPath = context.getCacheDir().getAbsolutePath();

		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAppCachePath(
				cacheDirPath + File.separator + "instagramcache");
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		webView.setWebViewClient(webViewClient);

		// response_type=token asks for the token in the redirect's fragment rather than a code,
		// which is why the client reads the fragment.
		webView.loadUrl("https://instagram.com/oauth/authorize/?client_id=YOUR_CLIENT_ID&redirect_uri=https://social.example/Profile/AddSocialNetworkAccount/Instagram/Complete&response_type=token");
		webView.setVisibility(View.VISIBLE);
	}

	WebViewClient webViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// the fragment may carry the access token, so it is not logged
				AnalyticsHelper.logInfo("INSTAGRAM_LOGIN","url: " + url.split("#", 2)[0]);
			
			// Only the return address is intercepted; other URLs reach the false below so the
			// WebView keeps loading them.
			if (url.startsWith("https://social.example")) {
				
				Uri uri = Uri.parse(url);
				String error = uri.getQueryParameter("error");
				String error_description = uri.getQueryParameter("error_description");
				
				// If either error parameter is non-empty, the redirect is consumed and the listener
				// is told the login failed.
				if(((error == null) || (error.length() == 0)) && ((error_description == null) || (error_description.length() == 0))) {

					String fragment = uri.getEncodedFragment();
					
					// Splitting on '=' expects exactly one pair: 'access_token=abc' gives
					// ['access_token','abc'] and succeeds, while 'access_token=abc&x=1' gives
					// three parts and is reported as a failure.
					String[] fragmentParts = (fragment == null) ? new String[0] : fragment.split("=");
					if((2 == fragmentParts.length) && fragmentParts[0].equals("access_token") && (null != fragmentParts[1]) && (0 < fragmentParts[1].length())) {
						
						String token = fragmentParts[1]; 
						AnalyticsHelper.logVerbose(PROVIDER_NAME, "token received");

						// commit writes synchronously, so the token is stored under INSTAGRAMTOKEN
						// before the listener runs; InstagramLogout removes the same key.
						final SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(context);
						final SharedPreferences.Editor editor = prefs.edit();
						editor.putString("INSTAGRAMTOKEN",
								token);
						editor.commit();

						webView.loadUrl("about:blank");
						webView.setVisibility(View.GONE);
						if (listener != null) {
							listener.onTokenReceived(token);
						}
					} else if (listener != null) {
						listener.onLoginFailed("no access token in redirect");
					}
					
				} else if (listener != null) {
					// error wins when it is non-empty; otherwise error_description is passed on.
					listener.onLoginFailed(((error != null) && (error.length() > 0)) ? error : error_description);
				}
				
	            // Returning true keeps the WebView from loading the return address in every
	            // branch.
	            return true;
	        }
	        return false;
		}
	};
}
