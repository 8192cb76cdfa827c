package unnamed;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Clears the stored tokens, then loads the logout page in the given WebView and reports through
 * LogoutListener once it has loaded or failed.
 */
public class TumblrLogout {
	private final Context context;
	private final LogoutListener listener;

	public TumblrLogout(Context context, LogoutListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void logout(View v) {
		if (null == v || !(v instanceof WebView)) {
			return;
		}
		TumblrOAuthDialog.logout(context);

		WebView webView = (WebView) v;
		webView.setWebViewClient(new WebViewClient() {
			private boolean reported;

			@Override
			public void onPageFinished(WebView view, String url) {
				if (null != listener && !reported) {
					reported = true;
					listener.onLogout();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (null != listener && !reported) {
					reported = true;
					listener.onLogout();
				}
			}
		});
		webView.loadUrl("https://www.tumblr.com/logout");
	}

	public interface LogoutListener {
		void onLogout();
	}
}
