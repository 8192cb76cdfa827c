/*
 * Runs the login for a chosen social network through the BaseFragmentSocial flow and, once
 * credentials arrive, asks the social service to link that account to the current user.
 * selectNetwork must be called first: it sets awaitingSelection, logs out of the network, then
 * starts its login. The per-network callbacks all funnel into addAccount, which acts only while
 * that flag is set. The service returns a request id, which is kept here and in saved state, and
 * only a completion carrying that same id is handled. Outcomes reach the AddSocialListener, except
 * link errors, which are shown in a toast.
 */
package com.zaldaro.api.lib.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.vk.sdk.api.model.VKApiUserFull;
import com.zaldaro.R;
import com.zaldaro.api.lib.base.BaseFragmentSocial;
import com.zaldaro.api.lib.domain.SocialNetwork;
import com.zaldaro.api.lib.domain.SocialNetwork.Type;

import unnamed.BundleUtils;
import unnamed.Listener;
import unnamed.StoryService;

public class AddSocialFragment extends BaseFragmentSocial {

	private AddSocialListener listener;

	private static final String KEY_REQUEST_ID = "add_request_id";

	private String requestId;

	/**
	 * Set by selectNetwork and cleared on first use, so a login callback not started by
	 * selectNetwork, or a repeated one, links nothing.
	 */
	private boolean awaitingSelection = false;

	public void setListener(AddSocialListener listener) {
		this.listener = listener;
	}

	/**
	 * The WebView goes into the base class's webView field. Like the listener, it is set directly
	 * rather than through arguments.
	 */
	public static AddSocialFragment newInstance(WebView webView, AddSocialListener listener) {
		AddSocialFragment result = new AddSocialFragment();

		result.webView = webView;
		result.listener = listener;

		return result;

	}

	public void selectNetwork(Type t) {
		// The flag must be set before login starts, because the success callbacks check it in
		// addAccount.
		awaitingSelection = true;

		logout(getHostActivity(), t);
		login(t);
	}

	@Override
	protected boolean isAuthenticationRequired() {
		return false;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Restores the pending request id. The fragment shows no content of its own, so an empty
		// View is returned.
		requestId = BundleUtils.getStringOrDefault(savedInstanceState, KEY_REQUEST_ID, requestId);
		return new View(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		BundleUtils.putString(outState, KEY_REQUEST_ID, requestId);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		closeSessionOnCreate = true;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// Cancels any link request still pending when the fragment is destroyed.
		clearWebView();
		super.onDestroy();
	}

	@Override
	protected void onTwitterLoginSucceeded() {
		// Twitter success supplies no credentials object here, so addAccount receives null.
		startAdd(Type.twitter);
	}

	@Override
	protected void onVkUserLoaded(VKApiUserFull user) {
		addAccount(Type.vkontakte, user);
	}

	@Override
	protected void onLoginFailed() {
		if (listener != null) {
			listener.onAddCancelled();
		}
	}

	@Override
	protected void onTumblrAccount(StoryService.TumblrAuth account) {
		addAccount(Type.tumblr, account);
	}

	@Override
	protected void onAccountLoaded(SocialNetwork account) {
		addAccount(Type.instagram, account);
	}

	@Override
	protected void onFacebookAccount(StoryService.FacebookAuth account) {
		addAccount(Type.facebook, account);
	}

	private void startAdd(Type t) {
		addAccount(t, null);
	}

	// Only links an account when the login was started by selectNetwork
	private void addAccount(Type t, Object credentials) {
		if (awaitingSelection) {
			awaitingSelection = false;

			// Cancels any earlier request before starting a new one, so only the newest request id
			// stays live.
			clearWebView();

			requestId = getSocialService().addSocialAccount(getHostActivity(), t, credentials, new Listener() {

				@Override
				public void onSocialNetworkLinked(String requestKey, SocialNetwork socialAccount, String error) {
					// A completion whose key differs from the current requestId, such as one from
					// a cancelled request, is ignored.
					if (requestKey.equals(requestId)) {
						clearWebView();

						finishRequest();

						if (error != null) {
							// The message is the localized prefix followed by the raw error text.
							// The listener is not called on this path.
							Toast.makeText(getActivity(), getResources().getString(R.string.unable_to_add_social_account) + error, Toast.LENGTH_LONG).show();
						} else {
							if (listener != null) {
								listener.onAccountAdded();
							}
						}
					}
				}

			});
		}
	}

	/**
	 * Despite its name, this only cancels the pending social-service request and forgets its id.
	 * With no id it does nothing.
	 */
	private void clearWebView() {
		if (requestId != null) {
			getSocialService().cancel(requestId);
			requestId = null;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A return of 0 marks the host activity as cancelled and finishes it.
		// super.onActivityResult still runs in both cases.
		if (handleActivityResult(getHostActivity(), requestCode, resultCode, data) == 0) {
			getHostActivity().setResult(Activity.RESULT_CANCELED);
			getHostActivity().finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public interface AddSocialListener {
		public void onAddCancelled();

		public void onAccountAdded();
	}
}
