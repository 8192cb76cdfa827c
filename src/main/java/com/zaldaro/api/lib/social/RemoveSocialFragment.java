/*
 * Headless fragment that unlinks a social account. For Tumblr and Instagram it first logs out
 * through the WebView, then asks the social service to remove the account, keeping one request id
 * at a time. When the service answers for the current id, it hides progress and then either shows
 * a toast on error or logs the network out locally and tells the listener. Any pending request is
 * cancelled before a new one starts and when the fragment is destroyed.
 */
package com.zaldaro.api.lib.social;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.vk.sdk.api.model.VKApiUserFull;
import com.zaldaro.api.lib.base.BaseFragmentSocial;
import com.zaldaro.api.lib.domain.SocialNetwork;

import unnamed.BundleUtils;
import unnamed.InstagramLogout;
import unnamed.Listener;
import unnamed.R;
import unnamed.StoryService;
import unnamed.TumblrLogout;

public class RemoveSocialFragment extends BaseFragmentSocial {

    private static final java.lang.String REMOVE_REQUEST_ID_KEY = "remove_request_id";

    public interface RemoveListener{
        void onRemoved();
        void onCancelled();
    }

    // listeners
    private RemoveListener listener;

    // fields
    private String requestId;

    // construction
    public void setListener(RemoveListener listener){
        this.listener = listener;
    }

    public static RemoveSocialFragment newInstance(WebView view, RemoveListener listener) {
        RemoveSocialFragment fragment = new RemoveSocialFragment();
        fragment.listener = listener;
        // Assigns the base class's webView, which the Tumblr and Instagram logouts use.
        fragment.webView = view;
        return fragment;
    }

    @Override protected boolean requiresSession() {
        return false;
    }

    // creation
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        requestId = BundleUtils.getStringOrDefault(savedInstanceState, REMOVE_REQUEST_ID_KEY, requestId);

        return new View(getActivity());
    }

    // state
    @Override
    public void onSaveInstanceState(Bundle outState) {
        BundleUtils.putString(outState, REMOVE_REQUEST_ID_KEY, requestId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Cancels any outstanding removal so its answer is not handled after the fragment is gone.
        cancelPendingRequest();
        super.onDestroy();
    }

    // Social handlers
    @Override protected void onTwitterLoginSucceeded() {
       // no-op
    }



    @Override protected void onVkUserLoaded(VKApiUserFull user) {
        // no-op
    }

    @Override
    protected void onAccountLoaded(SocialNetwork account) {
        // no-op
    }

    @Override
    protected void onLoginFailed() {
        // A failed login is reported to the listener as a cancellation.
        if (listener != null){
            listener.onCancelled();
        }
    }

    @Override protected void onTumblrAccount(StoryService.TumblrAuth account) {
        // NO-OP
    }

    @Override protected void onFacebookAccount(StoryService.FacebookAuth account) {
        // NO-OP
    }

    /**
     * Facebook, Twitter, VK and any unlisted type fall through to an immediate startRemoval.
     * Tumblr and Instagram return early and start removal only from their logout callback.
     */
    public void removeFromNetwork(final SocialNetwork account) {
        switch (SocialNetwork.parseType(account.type)){

            case facebook:
                break;
            case twitter:
                break;
            case tumblr:
                new TumblrLogout(getActivity(), new TumblrLogout.LogoutListener() {
                    @Override
                    public void onLogout() {
                        startRemoval(account);
                    }
                }).logout(webView);
                return;

            case instagram:
                new InstagramLogout(getActivity(), new InstagramLogout.LogoutListener() {
                    @Override
                    public void onLogout() {
                        startRemoval(account);
                    }
                }).logout(webView);
                return;

            case vkontakte:
                break;
        }
        startRemoval(account);
    }

    public void startRemoval(SocialNetwork account) {
        // Any earlier request is cancelled first, so only the newest request id is ever tracked.
        cancelPendingRequest();
        requestId = getSocialService().removeSocialAccount(getHostActivity(), account, new Listener() {
            @Override
            public void onSocialNetworkUnlinked(String requestId, SocialNetwork socialNetwork, String error) {
                // Answers whose id is not the current one, such as one from a request that was
                // since replaced, are ignored.
                if (requestId.equals(RemoveSocialFragment.this.requestId)) {
                    // Clears requestId now that this request has been answered.
                    cancelPendingRequest();

                    hideProgress();

                    FragmentActivity activity = getHostActivity();
                    if (error != null) {
                        // The service's error text is appended directly after the localized
                        // failure message.
                        Toast.makeText(activity, getResources().getString(R.string.unable_to_remove_social_account) + error, Toast.LENGTH_LONG).show();
                    } else {
                        // Only after the server removal succeeds is the network logged out locally
                        // and the listener told.
                        BaseFragmentSocial.logout(activity, SocialNetwork.parseType(socialNetwork.type));
                        if (listener != null) {
                            listener.onRemoved();
                        }
                    }
                }
            }
        });
    }

    /**
     * Does nothing when no request is pending; otherwise it cancels the request at the service and
     * clears the id.
     */
    private void cancelPendingRequest(){
        if (requestId != null){
            getSocialService().cancel(requestId);
            requestId = null;
        }
    }
}
