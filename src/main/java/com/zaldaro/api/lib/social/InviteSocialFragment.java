/*
 * Posts an invite message for the current user to Twitter, Tumblr, VK or Facebook and reports the
 * outcome to an InviteListener. inviteWith picks the network. Twitter, VK and Tumblr log in only
 * when not already logged in, while Facebook always goes through loginFacebook. The base class
 * then calls onTwitterLoginSucceeded, onFacebookAccount, onVkUserLoaded or onTumblrAccount, and
 * those callbacks make the actual post. The Facebook and VK callbacks post only while their
 * pending flag is set. Every outcome ends in notifySuccess, notifyError or notifyCancelled, and
 * the invite text and URL are built from the StoryService user's username.
 */
package com.zaldaro.api.lib.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUserFull;
import com.zaldaro.api.lib.base.BaseFragmentSocial;
import com.zaldaro.api.lib.domain.SocialNetwork;
import com.zaldaro.api.lib.domain.ZaldaroUser;

import java.util.List;

import org.obdarix.util.gui.AlertDialogFragment;
import org.obdarix.util.gui.ProgressTask;

import unnamed.AlertValidation;
import unnamed.AnalyticsHelper;
import unnamed.BundleUtils;
import unnamed.OAuthAccessToken;
import unnamed.R;
import unnamed.StoryService;
import unnamed.TumblrBlog;
import unnamed.TumblrLinkPost;
import unnamed.TumblrOAuthDialog;
import unnamed.TwitterHelper;

public class InviteSocialFragment extends BaseFragmentSocial {

    /**
     * Bundle keys under which the three invite texts are saved in onSaveInstanceState and restored
     * in createContentView.
     */
    private static final String FACEBOOK_TEXT_KEY = "com.zaldaro.FACEBOOK_TEXT";
    private static final String TWITTER_TEXT_KEY = "com.zaldaro.TWITTER_TEXT";
    private static final String TUMBLR_TEXT_KEY = "com.zaldaro.TUMBLR_TEXT";

    // fields
    private TumblrOAuthDialog tumblrPoster;

    /**
     * twitterText is set by inviteTwitter and posted again by onTwitterLoginSucceeded once a
     * Twitter login finishes; the other two texts are only saved and restored in this class.
     */
    protected String facebookText = "";
    protected String twitterText = "";
    protected String tumblrText = "";
    /**
     * Set by inviteVkontakte and inviteFacebook and cleared in the matching account callback, so
     * an account or user load that an invite did not start posts nothing, and each invite posts at
     * most once.
     */
    private boolean vkPending = false;
    private boolean facebookPending = false;

    /**
     * May be null; the notify methods check it before each call.
     */
    private InviteListener listener;

    public interface InviteListener {
        void onSuccess();
        void onError(String error);
        void onCancelled();
    }

    /**
     * The WebView and listener are set directly on the instance rather than passed through
     * fragment arguments.
     */
    public static InviteSocialFragment newInstance(WebView view, InviteListener listener) {
        InviteSocialFragment fragment = new InviteSocialFragment();
        fragment.setWebView(view);
        fragment.setListener(listener);
        return fragment;
    }

    public void setListener(InviteListener listener) {
        this.listener = listener;
    }

    @Override protected boolean requiresSession() {
        return false;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // restore state
        facebookText = BundleUtils.getStringOrDefault(savedInstanceState, FACEBOOK_TEXT_KEY, facebookText);
        twitterText = BundleUtils.getStringOrDefault(savedInstanceState, TWITTER_TEXT_KEY, twitterText);
        tumblrText = BundleUtils.getStringOrDefault(savedInstanceState, TUMBLR_TEXT_KEY, tumblrText);

        // An empty View is returned because this fragment shows nothing itself; it only drives
        // login, progress dialogs and posting.
        return new View(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save state
        BundleUtils.putString(outState, FACEBOOK_TEXT_KEY, facebookText);
        BundleUtils.putString(outState, TWITTER_TEXT_KEY, twitterText);
        BundleUtils.putString(outState, TUMBLR_TEXT_KEY, tumblrText);
        super.onSaveInstanceState(outState);
    }

    /**
     * context is forwarded only to inviteTwitter. Any other network type matches no case, so
     * nothing is posted and the listener is never called.
     */
    public void inviteWith(final Context context, SocialNetwork.Type type) {
        switch (type) {
            case twitter:
                inviteTwitter(context);
                break;

            case tumblr:
                inviteTumblr();
                break;

            case vkontakte:
                inviteVkontakte();
                break;

            case facebook:
                inviteFacebook();
                break;
        }
    }


    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A 0 from handleActivityResult counts as cancellation and finishes the host activity with
        // RESULT_CANCELED; super.onActivityResult runs in both cases.
        boolean cancelled = (0 == handleActivityResult(getHostActivity(), requestCode, resultCode, data));
        if (cancelled){
            getHostActivity().setResult(Activity.RESULT_CANCELED);
            getHostActivity().finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }


    /**
     * This posts the stored twitterText, not any text given to postTwitterStatus, so twitterText
     * must be set before loginTwitter is reached.
     */
    @Override protected void onTwitterLoginSucceeded() {
        runTwitterTask(twitterText);
    }

    /**
     * The flag must be set before login, because onFacebookAccount checks it to decide whether to
     * post.
     */
    protected void inviteFacebook() {
        facebookPending = true;
        loginFacebook();
    }

    @Override
    protected void onFacebookAccount(final StoryService.FacebookAuth account) {
        // Clearing the flag first means a later account callback will not post the feed a second
        // time.
        if (facebookPending){
            facebookPending = false;
            postFacebookFeed();
        }
    }

    private String getBannerUrl() {
        return "https://social-app.example/Content/images/video-banner.png";
    }

    private void postFacebookFeed() {
        // progressDialog is used after this showProgress call. Cancelling that dialog cancels the
        // async Graph request and reports onCancelled.
        showProgress(R.string.inviting, R.string.post_facebook, true);
        GraphObject graphObject = GraphObject.Factory.create();
        graphObject.setProperty("name", getString(R.string.zaldaro));
        graphObject.setProperty("caption", getString(R.string.your_story_your_voice));
        graphObject.setProperty("description", getString(R.string.zaldaro_description));
        graphObject.setProperty("message", buildInviteMessage());
        graphObject.setProperty("picture", getBannerUrl());
        graphObject.setProperty("link", getInviteUrl());

        // Posts to the "me/feed" edge of the active Facebook session. The callback hides progress,
        // and onFacebookResult then decides between success and error.
        final RequestAsyncTask requestAsyncTask = Request.newPostRequest(Session.getActiveSession(), "me/feed", graphObject,
                new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        hideProgress();
                        onFacebookResult(response.getGraphObject(), response.getError());
                    }
                }).executeAsync();
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                requestAsyncTask.cancel(true);
                notifyCancelled();
            }
        });
    }

    /**
     * getUsername returns "" when there is no user, so the message still formats, just with an
     * empty name.
     */
    private String buildInviteMessage(){
        return getString(R.string.join_username, getUsername());
    }

    /**
     * Success is judged only by the absence of an error; the returned graph object is not
     * inspected.
     */
    private void onFacebookResult(GraphObject object, FacebookRequestError error) {
        if (error == null) {
            notifySuccess();
        } else {
            notifyError(error.getErrorMessage());
        }
    }

    /**
     * The flag is set before either branch so onVkUserLoaded posts whether the user is loaded
     * directly or after a fresh login.
     */
    public void inviteVkontakte(){
        vkPending = true;
        if (isVKLoggedIn()){
            loadVKUser();
        } else {
            loginVK();
        }
    }

    @Override protected void onVkUserLoaded(VKApiUserFull user) {
        if (vkPending) {
            showProgress(R.string.inviting, R.string.post_vk, true);
            vkPending = false;
            // The wall post message is the same username-plus-URL text used for Twitter, with a
            // fixed welcome link as attachment.
            final VKRequest vkReq = new VKRequest("wall.post", VKParameters.from("message", buildInviteText(), "attachments", "https://social-app.example/Welcome"));
            vkReq.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    notifySuccess();
                }

                @Override
                public void onError(VKError error) {
                    super.onError(error);
                    notifyError(error.errorMessage);
                }
            });
            // Cancelling the progress dialog cancels the VK request and reports onCancelled
            // instead of waiting for its result.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    vkReq.cancel();
                    notifyCancelled();
                }
            });
        }
    }

    @Override
    protected void onLoginFailed() {
        notifyCancelled();
    }

    @Override
    protected void onTumblrAccount(StoryService.TumblrAuth account) {
        postToTumblr();
    }

    @Override
    protected void onAccountLoaded(SocialNetwork account) {
    }

    /**
     * Each notify method goes through runOnUiThread, so hideProgress and the listener run on the
     * UI thread whichever thread the SDK callback used.
     */
    private void notifySuccess() {
        getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        });
    }

    private void notifyError(final String error) {
        getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    private void notifyCancelled() {
        getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        });
    }

    /**
     * When not logged in, loginTumblr leads to onTumblrAccount, which calls postToTumblr.
     */
    public void inviteTumblr(){
        if (isTumblrLoggedIn()){
            postToTumblr();
        } else {
            loginTumblr();
        }
    }

    /**
     * tumblrPoster is kept in a field because postToTumblrBlog reuses it after a blog is picked.
     * The handler returns a (status, message) pair: "error" with a message, "ok" after a
     * single-blog post, or (null, null) when the choice is left to the blog selector.
     */
    private void postToTumblr() {
        tumblrPoster = new TumblrOAuthDialog(getHostActivity());
        tumblrPoster.execute(new TumblrOAuthDialog.TumblrOAuthHandler<Void, String>() {
            @Override
            public Pair<String, String> handle(Void o, OAuthAccessToken token) {
                final List<TumblrBlog> blogs = token.getUser().getBlogs();

                // Zero blogs, or a null list, is an error. Exactly one blog is posted to at once.
                // Two or more open the selector, for example three blogs give a list of three
                // rows.
                if (blogs == null || blogs.size() == 0) {
                    return new Pair<String, String>("error", getString(R.string.no_blogs));
                } else if (1 == blogs.size()) {
                    // send directly
                    TumblrBlog blog = blogs.get(0);
                    try {
                        sendToBlog(blog);
                    } catch (Exception ex) {
                        AnalyticsHelper.logError("tumblr", ex.getMessage(), ex);
                        return new Pair<String, String>("error", ex.getMessage());
                    }
                } else {
                    // show selector
                    getHostActivity().runOnUiThread(new Runnable() {
                        @Override public void run() {
                            showBlogSelector(blogs);
                        }
                    });
                    return new Pair<String, String>(null, null);
                }

                // Reached only when the single-blog post succeeded.
                return new Pair<String, String>("ok", null);
            }
        }, null, new TumblrOAuthDialog.TumblrOAuthCallback<String>() {
            @Override
            public void onResult(String result) {
                // A null result triggers no notification here.
                if (result != null) {
                    notifySuccess();
                }
            }
        }, new TumblrOAuthDialog.TumblrOAuthCallback<String>() {
            @Override
            public void onResult(String result) {
                notifyError(result);
            }
        }, R.string.inviting, R.string.post_tumblr);
    }

    /**
     * A null string becomes "". Otherwise angle brackets are escaped and newlines become line
     * breaks, so "a<b\nc" becomes "a&lt;b<br/>c".
     */
    private String escapeHtml(String str) {
        return str == null ? "" : str.replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\n", "<br/>");
    }

    /**
     * A dialog listing the blogs by name. It has no positive button (resource 0) and its validator
     * always passes, so choosing a row is the only way to post.
     */
    protected void showBlogSelector(final List<TumblrBlog> blogs) {
        new AlertDialogFragment(){

            @Override protected int getTitleResId() {
                return R.string.blog_select_dialog;
            }

            @Override
            protected AlertValidation.Validator createValidator(Context context) {
                return new AlertValidation.Validator() {
                    @Override
                    public boolean validate(DialogInterface dialog) {
                        return true;
                    }
                };
            }

            @Override protected int getPositiveButtonResId() {
                return 0;
            }

            @Override protected int getLayoutResId() {
                return R.layout.list_selector;
            }

            @Override protected void onDialogCreated(View content, AlertDialog dialog) {
                ListView filterList = (ListView) content.findViewById(android.R.id.list);
                // getView is overridden so each row shows the blog's getName() rather than the
                // adapter's default text.
                filterList.setAdapter(new ArrayAdapter<TumblrBlog>(InviteSocialFragment.this.getHostActivity(), R.layout.item_blog, android.R.id.text1, blogs) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);

                        ((TextView) v.findViewById(android.R.id.text1)).setText(blogs.get(position).getName());

                        return v;
                    }
                });

                filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The selector is dismissed before the post starts, so it is gone by the
                        // time the progress dialog appears.
                        getDialog().dismiss();
                        postToTumblrBlog(blogs.get(position));
                    }
                });
            }
        }.show(getChildFragmentManager(), "select_blog");
    }

    /**
     * Relies on tumblrPoster having been created by postToTumblr. If the exception has no message,
     * ex.toString() is used so the error callback still gets text.
     */
    private void postToTumblrBlog(final TumblrBlog blog) {
        tumblrPoster.execute(new TumblrOAuthDialog.TumblrOAuthHandler<Void, String>() {
            @Override
            public Pair<String, String> handle(Void o, OAuthAccessToken token) {
                try {
                    sendToBlog(blog);
                } catch (Exception ex) {
                    String error = ex.getMessage();
                    AnalyticsHelper.logError("tumblr", error, ex);
                    return new Pair<String, String>("error", error == null ? ex.toString() : error);
                }
                return new Pair<String, String>("ok", null);
            }
        }, null, new TumblrOAuthDialog.TumblrOAuthCallback<String>() {
            @Override
            public void onResult(String result) {
                if (result != null) {
                    notifySuccess();
                }
            }
        }, new TumblrOAuthDialog.TumblrOAuthCallback<String>() {
            @Override
            public void onResult(String result) {
                AnalyticsHelper.logError("TUMBLR", "Error: " + result);
                notifyError(result);
            }
        }, R.string.inviting, R.string.post_tumblr_blog);
    }

    /**
     * Builds a Tumblr link post from the invite URL, a title and the invite message, then saves
     * it. Any exception reaches the caller's handler, which turns it into an "error" pair.
     */
    protected void sendToBlog(TumblrBlog blog) throws Exception {
        TumblrLinkPost post = blog.newPost(TumblrLinkPost.class);
        post.setUrl(getInviteUrl());
        post.setTitle(getString(R.string.zaldaro_your_story_your_voice));
        post.setDescription(buildInviteMessage());
        post.save();
    }

    /**
     * When Twitter is not logged in, text is not kept; after login onTwitterLoginSucceeded posts
     * twitterText instead.
     */
    public void postTwitterStatus(String text) {
        if (isTwitterLoggedIn()){
            runTwitterTask(text);
        } else {
            loginTwitter();
        }
    }

    private void runTwitterTask(String text) {
        new TwitterInviteTask().execute(new String[]{text});
    }

    /**
     * For username "ann" this gives ".../u/ann"; an empty or null username gives the site root.
     */
    public String getInviteUrl(){
        String username = getUsername();
        return !(username == null || username.isEmpty()) ? "https://social-app.example/u/" + username : "https://social-app.example";
    }

    public void inviteTwitter(Context context){
        twitterText = buildInviteText();
        postTwitterStatus(twitterText);
    }

    /**
     * The join_username_url string is formatted with the username and invite URL; the same text is
     * used for Twitter and VK.
     */
    private String buildInviteText() {
        return getString(R.string.join_username_url, getUsername(), getInviteUrl());
    }

    private String getUsername() {
        ZaldaroUser user = StoryService.getInstance(getHostActivity()).getUser();
        // Returns "" when StoryService has no user or the user has no username.
        return user != null && user.username != null ? user.username : "";
    }

    /**
     * Posts a tweet in the background. doInBackground records the outcome in succeeded and
     * errorMessage, and onPostExecute reads those fields to choose the listener call.
     */
    final class TwitterInviteTask extends ProgressTask {
        private String errorMessage;
        boolean succeeded = false;

        public TwitterInviteTask() {
            super(InviteSocialFragment.this.getHostActivity(), R.string.inviting, R.string.post_twitter);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return postTweet((String[]) params);
        }

        /**
         * Only status[0] is posted. The return value is always "", so success is carried by the
         * fields, not by the result.
         */
        protected String postTweet(String... status){
            try {
                TwitterHelper.postTweet(InviteSocialFragment.this.getHostActivity(), status[0]);
                succeeded = true;
            } catch (Exception ex) {
                AnalyticsHelper.logError("SL", "Twitter: ", ex);
                errorMessage = ex.getLocalizedMessage();
            }
            return "";
        }

        @Override
        protected void onPostExecute(Object s) {
            onTweetPosted((String) s);
        }

        /**
         * super.onPostExecute is called before the listener is notified. A failure passes the
         * exception's localized message, which may be null.
         */
        protected void onTweetPosted(String s){
            super.onPostExecute(s);
            if (succeeded) {
                notifySuccess();
            } else {
                notifyError(errorMessage);
            }
        }
    }
}
