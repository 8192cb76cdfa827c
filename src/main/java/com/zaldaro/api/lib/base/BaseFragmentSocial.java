/*
 * Signs a user in to and out of VK, Tumblr, Twitter, Facebook and Instagram, and hands each
 * outcome to abstract hooks that subclasses implement. The login method and the static logout
 * method switch on SocialNetwork.Type and call a routine for each network. Tokens live in shared
 * preferences or in the SDKs' own stores, so logout works from any Context without a fragment
 * instance. The fragment lifecycle drives the SDKs: onCreate sets up VK and the active Facebook
 * Session, and onStart and onStop attach and detach the Facebook callback. The host activity must
 * pass results to handleActivityResult, and the Tumblr and Instagram logins run inside the shared
 * webView field.
 */
package com.zaldaro.api.lib.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.dialogs.VKCaptchaDialog;
import com.zaldaro.R;
import com.zaldaro.api.lib.domain.SocialNetwork;
import com.zaldaro.api.lib.sharing.TwitterLoginActivity;

import java.util.EnumSet;

import org.json.JSONObject;
import org.obdarix.photopicker.VkPickerActivity;
import org.obdarix.util.gui.ProgressTask;
import org.obdarix.util.rest.JsonCall;
import org.obdarix.util.rest.exceptions.RestException;
import org.obdarix.util.rest.i18n.Localizator;

import unnamed.TextEncoding;
import unnamed.FacebookConstants;
import unnamed.InstagramLoginController;
import unnamed.InstagramLogout;
import unnamed.OAuthAccessToken;
import unnamed.AnalyticsHelper;
import unnamed.StoryService;
import unnamed.TumblrLoginDialog;
import unnamed.TumblrOAuthDialog;
import unnamed.TwitterHelper;

public abstract class BaseFragmentSocial extends BaseFragmentProgress {
	
	/**
	 * Request code given to startActivityForResult in loginTwitter; handleActivityResult
	 * recognises the Twitter result by this value.
	 */
	private static final int TWITTER_REQUEST_CODE = 213;
	
	/**
	 * WebView that hosts the Tumblr and Instagram login pages. The fragment owns it and destroys
	 * it in clearWebView; it is set through setWebView or, while still null, looked up in
	 * onCreateView.
	 */
	public WebView webView;
	/**
	 * When true at onCreate, the restored or newly created Facebook session is closed and its
	 * token cleared, so the next Facebook login starts from scratch.
	 */
	public boolean closeSessionOnCreate = false;

	/**
	 * The previous view is destroyed before the new one is stored, so the fragment never holds two
	 * WebViews at once.
	 */
	public void setWebView(WebView webView) {
		// destroy the previous web view first
		clearWebView();
		this.webView = webView;
	}

	/** Creates the fragment's content view. */
	protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	/**
	 * EnumSet.allOf iterates every Type value in declaration order; a value with no case in logout
	 * falls to its empty default branch.
	 */
	public static void logoutAll(Context context) {
		EnumSet<SocialNetwork.Type> all = EnumSet.allOf(SocialNetwork.Type.class);
		for (SocialNetwork.Type element : all) {
			logout(context, element);
		}
	}
	
	/**
	 * A type with no case here does nothing, and no hook is called for it.
	 */
	public void login(SocialNetwork.Type socialNetworkType) {
		switch (socialNetworkType) {
		case vkontakte:
			loginVK();
			break;
		case tumblr:
			loginTumblr();
			break;
		case twitter:
			loginTwitter();
			break;
		case facebook:
			loginFacebook();
			break;
		case instagram:
			loginInstagram();
			break;
		default:
			break;
		}
    }
	
	/**
	 * Static, so it runs without a fragment; the Facebook branch needs no Context because it works
	 * on the process-wide active Session.
	 */
	public static void logout(Context context, SocialNetwork.Type socialNetworkType) {
		switch (socialNetworkType) {
		case vkontakte:
			logoutVK(context);
			break;
		case tumblr:
			logoutTumblr(context);
			break;
		case twitter:
			logoutTwitter(context);
			break;
		case facebook:
			logoutFacebook();
			break;
		case instagram:
			logoutInstagram(context);
			break;
		default:
			break;
		}
    }
	
	protected abstract void onVkUserLoaded(VKApiUserFull userFull);
	
	protected abstract void onAccountLoaded(SocialNetwork network);

	protected abstract void onFacebookAccount(StoryService.FacebookAuth auth);

	protected abstract void onTumblrAccount(StoryService.TumblrAuth auth);

	/**
	 * Shared failure hook for a VK access denial or request error, an Instagram login or fetch
	 * failure, and a Tumblr login or OAuth failure. Facebook exceptions are only logged, and a
	 * cancelled Twitter login only makes handleActivityResult return 0.
	 */
	protected abstract void onLoginFailed();

	protected abstract void onTwitterLoginSucceeded();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final FragmentActivity activity = getFragmentActivity();

		// VK
		VKUIHelper.onCreate(activity);
		// Passes any token saved earlier under VkPickerActivity.accessTokenKey, so the SDK can
		// resume with it instead of starting without one.
		VKSdk.initialize(vkListener, "VK_APP_ID", VKAccessToken.tokenFromSharedPreferences(activity, VkPickerActivity.accessTokenKey));

		Settings.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		Settings.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
		Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);

		// facebook
		restoreFacebookSession(savedInstanceState);

		if (closeSessionOnCreate) {
			Session session = Session.getActiveSession();
			// Only a session that is not already closed is closed and cleared.
			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The callback is registered only while the fragment is started and removed again in
		// onStop, so session changes are not delivered while it is stopped.
		Session.getActiveSession().addCallback(statusCallback);
	}

	@Override
	public void onStop() {
		super.onStop();

		Session.getActiveSession().removeCallback(statusCallback);
    }

	/**
	 * Sends a result to VK, Twitter or Facebook and returns a code. A VK request with resultCode 0
	 * returns 0, and so does a Twitter request (213) with RESULT_CANCELED (0). Twitter with
	 * RESULT_OK (-1), or a VK request with any other code, returns -1. Any other request code goes
	 * to the Facebook Session and its resultCode is passed through, so 5 returns 5.
	 */
	public int handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		int result = -1;
		// vk
		VKUIHelper.onActivityResult(activity, requestCode, resultCode, data);
		if (VKSdk.VK_SDK_REQUEST_CODE == requestCode && resultCode == 0) {
			result = 0;
		}
		// twitter
		else if (TWITTER_REQUEST_CODE == requestCode) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    AnalyticsHelper.logError("TWITTER", "<<< <<< <<< <<< LOGIN");
                    onTwitterLoginSucceeded();
                    break;
                case Activity.RESULT_CANCELED:
                    result = 0;
                    break;
            }
		} else { // facebook
			// Any request code that is neither VK's nor Twitter's is treated as Facebook's.
			Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
			result = resultCode;
		}
		return result;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Session session = Session.getActiveSession();
		if (session != null) {
			// Saved into outState so restoreFacebookSession can rebuild it with
			// Session.restoreSession.
			Session.saveSession(session, outState);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		restoreInstanceState(savedInstanceState);
		View result = createContentView(inflater, container, savedInstanceState);
		// проставляем только если оно не было ранее инициализировано
		if (webView == null) {
			// The lookup searches the activity's views, not this fragment's; findViewById returns
			// null when the layout has no such id, and the field then stays null.
			webView = (WebView)getFragmentActivity().findViewById(R.id.webview);
		}

		// Does nothing when onCreate already made a session active, because restoreFacebookSession
		// acts only when none exists.
		restoreFacebookSession(savedInstanceState);
		
		return result;
    }

	@Override
	public void onDestroy() {
    	VKUIHelper.onDestroy(getFragmentActivity());
		super.onDestroy();
	}

    @Override
    public void onResume() {
		super.onResume();
        VKUIHelper.onResume(getFragmentActivity());
    }

	@Override
	public void onDetach() {
		super.onDetach();

		// After detaching, a later attach needs a new view, supplied either by setWebView or by
		// the lookup in onCreateView.
		clearWebView();
	}

	/**
	 * Nulling the field makes repeated calls do nothing and lets onCreateView look up a fresh
	 * view.
	 */
	private void clearWebView() {
		if (webView != null) {
			webView.removeAllViews();
			webView.destroy();

			webView = null;
		}
	}

	// Facebook

	public final Session.StatusCallback statusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Runs on every session state change. The user is loaded at most once per fragment
			// instance, because the first completed request sets facebookAuthDone and later opened
			// states skip the load.
			AnalyticsHelper.logDebug("FACEBOOK", "State: " + state);

			if (exception != null) {
				AnalyticsHelper.logError("FACEBOOK", exception.getMessage(), exception);
			}
			else if (session.isOpened()) {
				String accessToken = session.getAccessToken();
				if (accessToken != null && !facebookAuthDone) {
					loadFacebookUser(accessToken);
				}
			}
		}
	};

	public static void logoutFacebook() {
		Session session = Session.getActiveSession();
		if (session != null) {
			try {
				// Errors from closing are swallowed, so logoutAll goes on to the remaining
				// networks.
				session.closeAndClearTokenInformation();
			}
			catch (Exception err) {
				// ignored
			}
		}
	}

	/**
	 * Set when the Graph request finishes, whether or not a user came back; nothing in this class
	 * resets it.
	 */
	private boolean facebookAuthDone = false;

	/**
	 * Acts only when no session is active: it restores one from the saved bundle if there is one,
	 * otherwise creates a new Session, then makes it active.
	 */
	private void restoreFacebookSession(Bundle savedInstanceState) {
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(getActivity(), null, statusCallback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(getActivity());
			}
			Session.setActiveSession(session);
		}
	}

	public void loginFacebook() {
		AnalyticsHelper.sendEvent(getFragmentActivity(), "Signin", "Facebook");

		// start Facebook Login
		Session session = Session.getActiveSession();
		// A session that is neither opened nor closed, such as a newly created one, is opened for
		// read here. SUPPRESS_SSO keeps login away from the installed Facebook app. Any other
		// session is replaced by openActiveSession, which may show the login UI.
		if (!session.isOpened() && !session.isClosed()) {
			Session.OpenRequest request = new Session.OpenRequest(this);
			request.setCallback(statusCallback).setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
			session.openForRead(request.setPermissions(FacebookConstants.READ_PERMISSIONS));
		} else {
			Session.openActiveSession(getFragmentActivity(), this, true, statusCallback);
		}
	}

	/**
	 * Shows a cancelable progress dialog and runs the Graph "me" request. On completion it marks
	 * the auth as done and hides the progress, then calls onFacebookAccount only if a user came
	 * back; a null user ends without a callback.
	 */
	protected void loadFacebookUser(final String accessToken) {
		showProgress(R.string.social_account, R.string.signin_facebook, true);

		final RequestAsyncTask task = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				facebookAuthDone = true;
				hideProgress();

				if (user != null) {
					final StoryService.FacebookAuth auth = new StoryService.FacebookAuth(user, accessToken);
					onFacebookAccount(auth);
				}
			}
		}).executeAsync();

		// Set after executeAsync and relies on showProgress having created progressDialog;
		// cancelling the dialog cancels the request task.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				task.cancel(true);
			}
		});
	}

	// VK

	private VKSdkListener vkListener = new VKSdkListener() {
		@Override
		public void onCaptchaError(VKError captchaError) {
            new VKCaptchaDialog(captchaError).show(getFragmentActivity());
		}

        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
            // An expired token starts authorization again with the same scopes.
            VKSdk.authorize(VkPickerActivity.authScopes);
        }

        @Override
        public void onAccessDenied(VKError authorizationError) {
			AnalyticsHelper.logError("VK", "access denied.");
			BaseFragmentSocial.this.onLoginFailed();
        }

        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {
        	// New, accepted and renewed tokens are all saved under the same key, so isVKLoggedIn
        	// and the next onCreate can find them; the profile is then loaded.
        	newToken.saveTokenToSharedPreferences(getFragmentActivity(), VkPickerActivity.accessTokenKey);
			loadVKUser();
        }

        @Override
		public void onAcceptUserToken(VKAccessToken token) {
        	token.saveTokenToSharedPreferences(getFragmentActivity(), VkPickerActivity.accessTokenKey);
			loadVKUser();
		}

        @Override
		public void onRenewAccessToken(VKAccessToken token) {
        	token.saveTokenToSharedPreferences(getFragmentActivity(), VkPickerActivity.accessTokenKey);
			loadVKUser();
		}
	};

	private static void logoutVK(Context context) {
		VKSdk.logout();
		// commit writes the removal synchronously before the method returns.
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(VkPickerActivity.accessTokenKey).commit();
	}

    public final void loginVK() {
    	// Skips the authorization screen when a saved token exists.
    	if (isVKLoggedIn()) {
    		// we already have the user
    		loadVKUser();
    	}
    	else {
			VKSdk.authorize(VkPickerActivity.authScopes, true, true);
    	}
    }

    public final boolean isVKLoggedIn() {
		return VKAccessToken.tokenFromSharedPreferences(getFragmentActivity(), VkPickerActivity.accessTokenKey) != null;
    }

    public final void loadVKUser() {
		AnalyticsHelper.logDebug("VK", "query.");

		// Requests the current user with the photo_50 and screen_name fields. When the parsed
		// model is a list, its first entry goes to onVkUserLoaded; any other model type produces
		// no callback.
		VKApi.users().get(VKParameters.from("fields", "photo_50,screen_name")).executeWithListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				Object model = response.parsedModel;
				if (model instanceof VKList<?>) {
					VKList<VKApiUserFull> users = (VKList<VKApiUserFull>)model;
					final VKApiUserFull user = users.get(0);

					AnalyticsHelper.logDebug("VK", "complete.");

					onVkUserLoaded(user);

				}
			}

			@Override
			public void attemptFailed(VKRequest request, int attempt, int attemptsTotal) {
				// A failed attempt is only logged; onError is where a failure reaches the
				// subclass.
				AnalyticsHelper.logDebug("VK", "attemptFailed: " + attempt + ", " + attemptsTotal);
			}

			@Override
			public void onError(VKError error) {
				AnalyticsHelper.logDebug("VK", "onError: " + error.errorMessage);
				BaseFragmentSocial.this.onLoginFailed();
			}
		});
    }

    // Instagram

	private static void logoutInstagram(Context context) {
		InstagramLogout.clearToken(context);
	}

	protected boolean isInstagramLoggedIn() {
		// Checks only that the key exists, not that the token is still valid.
		return PreferenceManager.getDefaultSharedPreferences(getFragmentActivity()).contains("INSTAGRAMTOKEN");
	}

	@SuppressLint("WrongViewCast")
	public final void loginInstagram() {
		// The controller runs the login inside the shared webView and passes the received token on
		// to fetchInstagramUser.
		new InstagramLoginController(getFragmentActivity(), webView, new InstagramLoginController.LoginListener() {
			@Override
			public void onTokenReceived(String token) {
				fetchInstagramUser(token);
			}

			@Override
			public void onLoginFailed(String error) {
				AnalyticsHelper.logError("INSTAGRAM", "error: " + error);
				BaseFragmentSocial.this.onLoginFailed();
			}
		}).startLogin();
	}

	private void fetchInstagramUser(final String accessToken) {
		// ProgressTask runs doInBackground off the UI thread and shows progress meanwhile. The
		// Pair carries the account in first on success, or an error message in second on failure.
		new ProgressTask<Void, Void, Pair<SocialNetwork, String>>(getFragmentActivity(), R.string.social_account, R.string.instagram_auth) {
			@Override
			protected Pair<SocialNetwork, String> doInBackground(Void... params) {
				try {
					JsonCall call = new JsonCall(BaseFragmentSocial.this.getFragmentActivity());
					try {
						// The token goes into the URL query; the returned bytes are decoded with
						// TextEncoding.CHARSET.
						byte[] result = (byte[])call.get("https://api.instagram.com/v1/users/self?access_token=" + accessToken, null, null).result;
						String response = new String(result, TextEncoding.CHARSET);
						if (response == null || response.length() == 0) {
							return new Pair<SocialNetwork, String>(null, getString(R.string.empty_instagram_response));
						}

						Log.i("RestJsonClient", response);

						try {
							JSONObject json = new JSONObject(response);
							JSONObject jsonMeta = json.getJSONObject("meta");
							if (jsonMeta != null) {
								// A meta of {"code":200} passes; {"code":400} returns the
								// invalid_instagram_meta message without reading data.
								int code = jsonMeta.getInt("code");
								if (200 != code) {
									return new Pair<SocialNetwork, String>(null, getString(R.string.invalid_instagram_meta));
								}
							}

							JSONObject jsonData = json.getJSONObject("data");
							if (jsonData == null) {
								return new Pair<SocialNetwork, String>(null, getString(R.string.invalid_instagram_response));
							} else {
								SocialNetwork network = new SocialNetwork();
								// The type is stored as the enum's string name, "instagram".
								network.type = SocialNetwork.Type.instagram.toString();
								network.screenName = jsonData.getString("username");
								network.profileImageUrl = jsonData.getString("profile_picture");
								network.fullName = jsonData.getString("full_name");
								network.accessToken = accessToken;
								network.identifier = jsonData.getString("id");
								return new Pair<SocialNetwork, String>(network, null);
							}

						} catch (Exception err) {
							Log.e("JSON", "Unable to parse JSON: " + err.getMessage(), err);
							// Any parse error, including a missing meta, code or data key or
							// field, is logged and rethrown as RestException. The outer catch then
							// turns it into an error pair carrying the exception's message.
							throw new RestException(Localizator.Id.invalid_server_response);
						}
					}
					finally {
						// Runs whether the call returned or threw.
						call.reset();
					}
				} catch (Exception err) {
					Log.e("INSTAGRAM", err.getMessage(), err);
					return new Pair<SocialNetwork, String>(null, err.getMessage());
				}
			}

			@Override
			protected void onPostExecute(Pair<SocialNetwork, String> result) {
				super.onPostExecute(result);
				// Success or failure is decided by the message alone.
				if (result.second != null) {
					AnalyticsHelper.logError("INSTAGRAM", "result error: " + result.second);
					BaseFragmentSocial.this.onLoginFailed();
				} else {
					BaseFragmentSocial.this.onAccountLoaded(result.first);
				}
			}
		}.execute();
	}

	// Tumblr

	private static void logoutTumblr(Context context) {
		TumblrOAuthDialog.logout(context);
	}

	public boolean isTumblrLoggedIn() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getFragmentActivity());
		// Both the token key and the secret key must be present.
		return (sharedPreferences.contains("TUMBLR_TOKEN") && sharedPreferences.contains("TUMBLR_SECRET"));
	}

	@SuppressLint("WrongViewCast")
	public final void loginTumblr() {
		// The login dialog runs in the shared webView and passes the token key and secret on to
		// authorizeTumblr.
		new TumblrLoginDialog(getFragmentActivity(), webView, new TumblrLoginDialog.LoginListener() {
			@Override
			public void onTokenReceived(String tokenKey, String tokenSecret) {
				authorizeTumblr(tokenKey, tokenSecret);
			}

			@Override
			public void onLoginFailed(String error) {
				AnalyticsHelper.logError("TUMBLR", "error: " + error);
				BaseFragmentSocial.this.onLoginFailed();
			}
		}).startLogin();
	}

	/**
	 * Builds a TumblrAuth from the key and secret, then runs the OAuth exchange through
	 * TumblrOAuthDialog. The handler stores the access token in auth and returns ("ok", null). The
	 * success callback calls onTumblrAccount only for a non-null value; the error callback logs
	 * the error and calls onLoginFailed.
	 */
	private void authorizeTumblr(final String tokenKey, final String tokenSecret) {
		final StoryService.TumblrAuth auth = new StoryService.TumblrAuth();
		auth.tokenKey = tokenKey;
		auth.tokenSecret = tokenSecret;

		// get auth token
		TumblrOAuthDialog helper = new TumblrOAuthDialog(getFragmentActivity());
		helper.execute(new TumblrOAuthDialog.TumblrOAuthHandler<Void, String>() {
			@Override
			public Pair<String, String> handle(Void input, OAuthAccessToken result) {
				// success
				auth.accessToken = result.getToken();
				return new Pair<String, String>("ok", null);
			}
		}, null, new TumblrOAuthDialog.TumblrOAuthCallback<String>() {
			@Override
			public void onResult(String input) {
				if (input != null) {
					onTumblrAccount(auth);
				}
			}
		}, new TumblrOAuthDialog.TumblrOAuthCallback<String>() {
			@Override
			public void onResult(String error) {
				AnalyticsHelper.logError("TUMBLR", "oauth error: " + error);

				BaseFragmentSocial.this.onLoginFailed();
			}
		}, R.string.social_account, R.string.wait);
	}

	// Twitter

	public final void loginTwitter() {
		AnalyticsHelper.sendEvent(getFragmentActivity(), "Signin", "Twitter");
		final Intent authorize = new Intent(getFragmentActivity(), TwitterLoginActivity.class);
		// The outcome comes back through handleActivityResult with TWITTER_REQUEST_CODE, so the
		// host activity must forward its results there.
		startActivityForResult(authorize, TWITTER_REQUEST_CODE);
	}

	private static void logoutTwitter(Context context) {
		TwitterHelper.logout(context);
	}

	public boolean isTwitterLoggedIn() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getFragmentActivity());
		String token = sharedPreferences.getString("com.zaldaro.TWITTER_TOKEN", null);
		String secret = sharedPreferences.getString("com.zaldaro.TWITTER_TOKEN_SECRET", null);
		// Logged in only when both the token and its secret are stored.
		return (token != null && secret != null);
	}

}
