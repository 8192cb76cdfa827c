/*
 * Signs in to Twitter in two steps: a background task fetches a request token and the authorize
 * URL, and the WebView shows that page. The redirect to the callback URL carries a verifier, and a
 * second background task trades it for the access token and secret. Both steps use the same
 * provider and consumer.
 */
package com.zaldaro.api.lib.sharing;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import unnamed.AnalyticsHelper;
import unnamed.TwitterConfig;

/**
 * Runs the Twitter OAuth 1.0a login in a WebView. On success the tokens are saved where
 * TwitterHelper reads them and the result is RESULT_OK; otherwise RESULT_CANCELED.
 */
public class TwitterLoginActivity extends Activity {

    public static final String TOKEN_KEY = "com.zaldaro.TWITTER_TOKEN";
    public static final String TOKEN_SECRET_KEY = "com.zaldaro.TWITTER_TOKEN_SECRET";

    /**
     * The consumer keeps the request token from the first step and is signed with it in the
     * access-token exchange, so both tasks must use these same two instances.
     */
    private final CommonsHttpOAuthProvider oauthProvider = new CommonsHttpOAuthProvider(
            TwitterConfig.REQUEST_TOKEN_URL, TwitterConfig.ACCESS_TOKEN_URL, TwitterConfig.AUTHORIZE_URL);
    private final CommonsHttpOAuthConsumer oauthConsumer = new CommonsHttpOAuthConsumer(
            TwitterConfig.CONSUMER_KEY, TwitterConfig.CONSUMER_SECRET);

    private WebView webView;

    /**
     * commit writes synchronously; here it is called on a background thread.
     */
    public static void saveTokens(Context context, String token, String secret) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(TOKEN_KEY, token)
                .putString(TOKEN_SECRET_KEY, secret)
                .commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that every early finish reports a cancel, whether from a back press, a
        // failed request or a denied authorization; only a full exchange turns it into RESULT_OK.
        setResult(RESULT_CANCELED);
        webView = new WebView(this);
        setContentView(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Pages other than the callback load normally in the WebView; the callback itself
                // is never loaded.
                if (!url.startsWith(TwitterConfig.CALLBACK_URL)) {
                    return false;
                }
                String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
                // No verifier, as when the user declines, ends the screen with the cancel result.
                if (verifier == null) {
                    finish();
                } else {
                    retrieveAccessToken(verifier);
                }
                return true;
            }
        });

        // The network calls run off the UI thread; null from doInBackground means the request
        // token could not be fetched.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return oauthProvider.retrieveRequestToken(oauthConsumer, TwitterConfig.CALLBACK_URL);
                } catch (Exception e) {
                    AnalyticsHelper.logError("TWITTER", e.getMessage(), e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String authorizeUrl) {
                if (authorizeUrl == null) {
                    finish();
                } else {
                    webView.loadUrl(authorizeUrl);
                }
            }
        }.execute();
    }

    private void retrieveAccessToken(final String verifier) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    oauthProvider.retrieveAccessToken(oauthConsumer, verifier);
                    // The tokens are stored before the result is reported, so a caller that sees
                    // RESULT_OK can read them.
                    saveTokens(TwitterLoginActivity.this, oauthConsumer.getToken(), oauthConsumer.getTokenSecret());
                    return true;
                } catch (Exception e) {
                    AnalyticsHelper.logError("TWITTER", e.getMessage(), e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                if (saved) {
                    setResult(RESULT_OK);
                }
                finish();
            }
        }.execute();
    }
}
