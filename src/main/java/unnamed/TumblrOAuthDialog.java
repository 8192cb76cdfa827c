/*
 * Runs a caller's Tumblr operation with an OAuthAccessToken built from stored tokens. execute
 * reads the token pair from default preferences; when both are present it goes straight to run,
 * otherwise it shows a dialog holding a new WebView, runs TumblrLoginDialog in it and, on success,
 * calls run with the tokens received. run shows a progress dialog, calls the handler on a
 * background thread and hands the outcome to ok or err on the main thread. logout removes the two
 * preference keys that TumblrLoginDialog writes.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.webkit.WebView;

/**
 * Runs an operation against the Tumblr API with the stored tokens, behind a progress dialog. When
 * no tokens are stored it first signs in, in a dialog holding a WebView.
 */
public class TumblrOAuthDialog {

	/** The operation; it returns (result, null) on success and (anything, error) on failure. */
	public interface TumblrOAuthHandler<I, O> {
		/**
		 * A non-null second value marks failure and is what err receives; the first value is then
		 * ignored.
		 */
		Pair<O, String> handle(I input, OAuthAccessToken token);
	}

	public interface TumblrOAuthCallback<O> {
		void onResult(O result);
	}

	private final FragmentActivity activity;

	public TumblrOAuthDialog(FragmentActivity activity) {
		this.activity = activity;
	}

	public static void logout(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.remove(TumblrLoginDialog.TOKEN_KEY)
				.remove(TumblrLoginDialog.SECRET_KEY)
				.commit();
	}

	public <I, O> void execute(final TumblrOAuthHandler<I, O> handler, final I input, final TumblrOAuthCallback<O> ok,
			final TumblrOAuthCallback<String> err, final int titleRes, final int msgRes) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String token = prefs.getString(TumblrLoginDialog.TOKEN_KEY, null);
		String secret = prefs.getString(TumblrLoginDialog.SECRET_KEY, null);
		// Both keys must be present; a token without a secret, or the reverse, counts as signed
		// out and starts a new sign-in.
		if (token != null && secret != null) {
			run(new OAuthAccessToken(token, secret), handler, input, ok, err, titleRes, msgRes);
			return;
		}
		final Dialog login = new Dialog(activity);
		WebView webView = new WebView(activity);
		login.setContentView(webView);
		login.show();
		new TumblrLoginDialog(activity, webView, new TumblrLoginDialog.LoginListener() {
			@Override
			public void onTokenReceived(String tokenKey, String tokenSecret) {
				login.dismiss();
				// TumblrLoginDialog has already saved these tokens, so a later execute skips the
				// sign-in.
				run(new OAuthAccessToken(tokenKey, tokenSecret), handler, input, ok, err, titleRes, msgRes);
			}

			@Override
			public void onLoginFailed(String error) {
				login.dismiss();
				// The login dialog is closed before err runs, whether the failure came from the
				// token requests or from the callback URL.
				err.onResult(error);
			}
		}).startLogin();
	}

	private <I, O> void run(final OAuthAccessToken token, final TumblrOAuthHandler<I, O> handler, final I input,
			final TumblrOAuthCallback<O> ok, final TumblrOAuthCallback<String> err, int titleRes, int msgRes) {
		final Dialog progress = ProgressDialogs.createProgressDialog(activity, titleRes, msgRes, false);
		progress.show();
		new AsyncTask<Void, Void, Pair<O, String>>() {
			@Override
			protected Pair<O, String> doInBackground(Void... params) {
				try {
					// The handler runs off the main thread, so it may make network calls. An
					// exception becomes a failed pair carrying its message, the text "null" when
					// there is none.
					return handler.handle(input, token);
				} catch (Exception e) {
					AnalyticsHelper.logError("TUMBLR", e.getMessage(), e);
					return new Pair<O, String>(null, String.valueOf(e.getMessage()));
				}
			}

			@Override
			protected void onPostExecute(Pair<O, String> result) {
				// The progress dialog is closed before either callback runs.
				progress.dismiss();
				if (result.second != null) {
					err.onResult(result.second);
				} else {
					ok.onResult(result.first);
				}
			}
		}.execute();
	}
}
