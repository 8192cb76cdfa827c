/*
 * Runs a three-step OAuth 1.0a sign-in with the signpost library. startLogin fetches a request
 * token off the main thread and loads the authorize page it yields into the WebView. The WebView
 * client catches the redirect to CALLBACK_URL and takes the verifier from it. finishLogin
 * exchanges the verifier for the access token in the background, saves the token and secret to
 * default preferences, and reports to the listener on the main thread. Failures in these steps are
 * reported through onLoginFailed.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * Runs the Tumblr OAuth 1.0a login in a WebView. The tokens are saved under TUMBLR_TOKEN and
 * TUMBLR_SECRET in the default shared preferences and then handed to the listener.
 */
public class TumblrLoginDialog {

	/**
	 * Each method is called from onPostExecute or from the WebView client, so on the main thread.
	 */
	public interface LoginListener {

		void onTokenReceived(String tokenKey, String tokenSecret);

		void onLoginFailed(String error);
	}

	public static final String CONSUMER_KEY = "YOUR_TUMBLR_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_TUMBLR_CONSUMER_SECRET";
	public static final String REQUEST_TOKEN_URL = "https://www.tumblr.com/oauth/request_token";
	public static final String ACCESS_TOKEN_URL = "https://www.tumblr.com/oauth/access_token";
	public static final String AUTHORIZE_URL = "https://www.tumblr.com/oauth/authorize";
	public static final String CALLBACK_URL = "x-oauthflow-tumblr://callback";

	public static final String TOKEN_KEY = "TUMBLR_TOKEN";
	public static final String SECRET_KEY = "TUMBLR_SECRET";

	/**
	 * The request token retrieved in startLogin stays in this consumer and is needed by
	 * retrieveAccessToken in finishLogin, so both steps must use these same two objects.
	 */
	private final CommonsHttpOAuthProvider oauthProvider = new CommonsHttpOAuthProvider(REQUEST_TOKEN_URL, ACCESS_TOKEN_URL, AUTHORIZE_URL);
	private final CommonsHttpOAuthConsumer oauthConsumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
	private final LoginListener listener;
	private final WebView webView;
	private final Context context;

	public TumblrLoginDialog(Activity context, WebView webView, LoginListener listener) {
		this.context = context;
		this.webView = webView;
		this.listener = listener;
	}

	public static void saveTokens(Context context, String token, String secret) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(TOKEN_KEY, token)
				.putString(SECRET_KEY, secret)
				.commit();
	}

	public void startLogin() {
		// The client must be set before the authorize page loads, or the redirect to the callback
		// would not be caught.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(webViewClient);
		new AsyncTask<Void, Void, String>() {
			private Exception error;

			@Override
			protected String doInBackground(Void... params) {
				try {
					return oauthProvider.retrieveRequestToken(oauthConsumer, CALLBACK_URL);
				} catch (Exception e) {
					error = e;
					return null;
				}
			}

			@Override
			protected void onPostExecute(String authorizeUrl) {
				if (authorizeUrl == null) {
					// String.valueOf turns a null message into the text "null" rather than passing
					// null to the listener.
					listener.onLoginFailed(String.valueOf(error.getMessage()));
					return;
				}
				webView.loadUrl(authorizeUrl);
				// The WebView is made visible only once there is a page to show in it.
				webView.setVisibility(View.VISIBLE);
			}
		}.execute();
	}

	private void finishLogin(final String verifier) {
		new AsyncTask<Void, Void, Exception>() {
			@Override
			protected Exception doInBackground(Void... params) {
				try {
					oauthProvider.retrieveAccessToken(oauthConsumer, verifier);
					// Saving happens on the background thread before onPostExecute runs, so the
					// tokens are in preferences by the time the listener hears of them.
					saveTokens(context, oauthConsumer.getToken(), oauthConsumer.getTokenSecret());
					return null;
				} catch (Exception e) {
					return e;
				}
			}

			@Override
			protected void onPostExecute(Exception error) {
				if (error != null) {
					listener.onLoginFailed(String.valueOf(error.getMessage()));
				} else {
					listener.onTokenReceived(oauthConsumer.getToken(), oauthConsumer.getTokenSecret());
				}
			}
		}.execute();
	}

	final WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load any other page itself.
			if (!url.startsWith(CALLBACK_URL)) {
				return false;
			}
			// Blanking and hiding the WebView clears the authorize page once the redirect arrives.
			// A callback with no oauth_verifier parameter fails with the whole URL as the message.
			webView.loadUrl("about:blank");
			webView.setVisibility(View.GONE);
			String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
			if (verifier == null) {
				listener.onLoginFailed(url);
			} else {
				finishLogin(verifier);
			}
			return true;
		}
	};
}
