/*
 * Shares one story to Facebook, VK, Tumblr, Twitter, email or SMS from a fragment that shows only
 * an empty view. Public share_* methods check each network's login state and either post at once
 * or start a login. The base class's hooks (onFacebookAccount, onVkUserLoaded, onTumblrAccount,
 * onTwitterLoginSucceeded) then resume the post. Network results pass through notifySuccess,
 * notifyError or notifyCancel, which move to the UI thread, dismiss the progress dialog and call
 * the callback. State that must outlive recreation (story id and edited texts) goes through the
 * bundle; the callback and the VK pending flag do not.
 */
package com.zaldaro.api.lib.sharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.tumblr.jumblr.types.Photo;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUserFull;
import com.zaldaro.api.lib.base.BaseFragmentSocial;
import com.zaldaro.api.lib.domain.Slide;
import com.zaldaro.api.lib.domain.SocialNetwork;
import com.zaldaro.api.lib.domain.Story;
import com.zaldaro.api.lib.domain.UploadTicket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.obdarix.util.gui.AlertDialogFragment;
import org.obdarix.util.gui.ProgressTask;

import unnamed.AnalyticsHelper;
import unnamed.BundleUtils;
import unnamed.AlertValidation;
import unnamed.InputCallback;
import unnamed.InputDialogs;
import unnamed.OAuthAccessToken;
import unnamed.R;
import unnamed.RestClient;
import unnamed.ServerConfig;
import unnamed.SlideUtils;
import unnamed.StoryService;
import unnamed.StoryService2;
import unnamed.StringUtils;
import unnamed.TumblrBlog;
import unnamed.TumblrOAuthDialog;
import unnamed.TumblrPost;
import unnamed.TwitterHelper;

/**
 * Headless fragment that runs the share flows. It keeps only the story id, reloads the story from
 * StoryService2, and reports every outcome through ShareCallback.
 */
public class ShareSocialFragment extends BaseFragmentSocial {
    /**
     * onActivityResult treats this code as the return from the Facebook flow; every other code
     * goes to handleActivityResult.
     */
    public static final int FACEBOOK_REQUEST_CODE = 7771;
    /**
     * These bundle keys must match between onSaveInstanceState, which writes them, and
     * createContentView, which reads them back.
     */
    private static final String FACEBOOK_TEXT_KEY = "com.zaldaro.FACEBOOK_TEXT";
    private static final String TWITTER_TEXT_KEY = "com.zaldaro.TWITTER_TEXT";
    private static final String TUMBLR_TEXT_KEY = "com.zaldaro.TUMBLR_TEXT";
    private static final String STORY_ID_KEY = "story_id";
    /**
     * Null until setStory accepts a story or saved state restores it; while null, getStory returns
     * null, so the Facebook and VK paths stop and getShareUrl yields an empty string.
     */
    private Long storyId;
    /**
     * Not written to the bundle, so after recreation it stays null until the host calls
     * setCallback; the notify methods skip it while null.
     */
    private ShareCallback callback;

    /**
     * The callback is set on the instance, not in fragment arguments, so a system-recreated
     * fragment starts without it; a story without a url leaves storyId unset.
     */
    public static ShareSocialFragment newInstance(ShareCallback callback, Story story) {
        ShareSocialFragment fragment = new ShareSocialFragment();
        fragment.callback = callback;
        fragment.setStory(story);
        return fragment;
    }

    public void setCallback(ShareCallback callback) {
        this.callback = callback;
    }

    /**
     * Sharing starts without the app's own login; each share method checks its network's login
     * instead.
     */
    @Override
    protected boolean requiresLogin() {
        return false;
    }

    /**
     * Each BundleUtils read gets the current field as its default, so values from setStory and the
     * empty-string initialisers are what a missing entry falls back to.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        storyId = BundleUtils.getLongOrDefault(savedInstanceState, STORY_ID_KEY, storyId);
        facebookText = BundleUtils.getStringOrDefault(savedInstanceState, FACEBOOK_TEXT_KEY, facebookText);
        twitterText = BundleUtils.getStringOrDefault(savedInstanceState, TWITTER_TEXT_KEY, twitterText);
        tumblrText = BundleUtils.getStringOrDefault(savedInstanceState, TUMBLR_TEXT_KEY, tumblrText);
        // A bare View: the fragment takes part in layout but draws nothing.
        return new View(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // SharingActivity also calls this method directly with its own outState, so these keys end
        // up in the activity's bundle too.
        BundleUtils.putLong(outState, STORY_ID_KEY, storyId);
        BundleUtils.putString(outState, FACEBOOK_TEXT_KEY, facebookText);
        BundleUtils.putString(outState, TWITTER_TEXT_KEY, twitterText);
        BundleUtils.putString(outState, TUMBLR_TEXT_KEY, tumblrText);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A Facebook result posts only when the user accepted and the session now holds
        // publish_actions; otherwise no callback fires and the host stays open.
        if (FACEBOOK_REQUEST_CODE == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                final Story story = getStory();
                if (null == story) {
                    // This early return also skips the super call below.
                    return;
                }
                Session activeSession = Session.getActiveSession();
                if (activeSession.isPermissionGranted("publish_actions")) {
                    postToFacebook(story);
                }
            }
        } else if (0 == handleActivityResult(getHostActivity(), requestCode, resultCode, data)) {
            getHostActivity().setResult(Activity.RESULT_CANCELED);
            getHostActivity().finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onTwitterLoginSucceeded() {
        // twitterText holds the text last confirmed in the input dialog of share_twitter(Context),
        // which is posted once login completes.
        postToTwitter(twitterText);
    }

    @Override
    protected void onFacebookAccount(StoryService.FacebookAuth auth) {
        Story story = getStory();
        if (null == story) {
            return;
        }
        postToFacebook(story);
    }

    /**
     * Uses the fixed banner image unless the primary slide has an upload ticket with an id. For
     * ticket id 42 the url becomes getImageUrl() + "/" + toHashedPath("42.large.jpg").
     */
    private String buildPictureUrl(Story story) {
        String imageUrl = "https://app.example/Content/images/video-banner.png";
        Slide slide = SlideUtils.findPrimarySlide(story);
        if (null != slide) {
            UploadTicket ticket = SlideUtils.getSlideTicket(slide);
            if (null != ticket && null != ticket.ticketId) {
                imageUrl = ServerConfig.getImageUrl() + "/" + SlideUtils.toHashedPath(ticket.ticketId + ".large.jpg");
            }
        }
        return imageUrl;
    }

    /**
     * The player url carries its config address as an already encoded query value, so
     * buildKeyParam is called with encode true. For privacyKey abc this appends %3fkey%3dabc
     * inside that value rather than a second real query string.
     */
    private String buildVideoUrl(Story story) {
        return "https://app.example/swf/flowplayer.commercial-3.2.16-dev.swf?config=http%3a%2f%2fapp.example%2fv%2f"
                + story.uid + "%2fconfig.js" + buildKeyParam(story, true);
    }

    private void postToFacebook(final Story story) {
        Session activeSession = Session.getActiveSession();
        // Logs every granted permission, for debugging.
        for (String permission : activeSession.getPermissions()) {
            AnalyticsHelper.logDebug("FBPERM", permission);
        }
        // With publish_actions the feed post is sent asynchronously to me/feed. Without it the
        // session is reopened and the permission requested, and nothing is posted in this call.
        if (activeSession.isPermissionGranted("publish_actions")) {
            showProgressDialog(R.string.sharing, R.string.post_facebook, true);
            // Cancelling only reports onShareCancel; the request keeps running and its completion
            // still reaches onFacebookResult.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    notifyCancel();
                }
            });
            progressDialog.show();
            final GraphObject gobject = GraphObject.Factory.create();
            gobject.setProperty("name", story.title);
            gobject.setProperty("caption", getString(R.string.zaldaro_story_fb_caption));
            gobject.setProperty("description", story.description);
            gobject.setProperty("message", getString(R.string.zaldaro_story_fb_message, story.title));
            gobject.setProperty("picture", buildPictureUrl(story));
            // link is the share url, which for a private story ends in ?key= and the privacy key.
            gobject.setProperty("link", getShareUrl());
            gobject.setProperty("source", buildVideoUrl(story));
            Request.Callback callback = new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    dismissProgress();
                    onFacebookResult(response.getGraphObject(), response.getError());
                }
            };
            Request request = Request.newPostRequest(activeSession, "me/feed", gobject, callback);
            request.executeAsync();
        } else {
            // the publish permission is missing: reopen the session and ask for it
            activeSession.closeAndClearTokenInformation();
            // allowLoginUI is true, so a login screen may appear. The new session replaces the
            // cleared one before the publish permission is requested on it.
            Session session = Session.openActiveSession(getHostActivity(), this, true, statusCallback);
            Session.setActiveSession(session);
            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(getHostActivity(), "publish_actions");
            session.requestNewPublishPermissions(newPermissionsRequest);
        }
    }

    /**
     * Only the error decides the outcome; the returned graph object is ignored.
     */
    private void onFacebookResult(GraphObject gobject, FacebookRequestError error) {
        if (null == error) {
            notifySuccess();
        } else {
            notifyError(error.getErrorMessage());
        }
    }

    /**
     * Logs and returns null when no id is known; otherwise returns whatever
     * StoryService2.getCachedStory holds for the id.
     */
    private Story getStory() {
        if (null == storyId) {
            AnalyticsHelper.logError("StoryDetailsFragment", "null == storyId");
            return null;
        }
        return StoryService2.getCachedStory(storyId);
    }

    public void setStory(Story story) {
        // Only a story with a non-empty url sets the id. A null story or one with url "" leaves
        // the previous id, which is null on a fresh fragment.
        if (null != story && null != story.url && 0 < story.url.length()) {
            this.storyId = story.storyId;
        }
    }

    /**
     * The flag is set before either login or user loading, so the later onVkUserLoaded call knows
     * a post was requested.
     */
    public void share_vk() {
        vkSharePending = true;
        if (isVKLoggedIn()) {
            loadVKUser();
        } else {
            loginVK();
        }
    }

    @Override
    protected void onLoginFailed() {

    }

    @Override
    protected void onVkUserLoaded(VKApiUserFull vkApiUserFull) {
        // A user load that no share started finds the flag false and posts nothing. The flag is
        // cleared before posting, so a second load does not post twice.
        if (vkSharePending) {
            showProgressDialog(R.string.sharing, R.string.post_vk, true);
            vkSharePending = false;
            Story story = getStory();
            if (null == story) {
                dismissProgress();
                return;
            }
            // The wall post carries only story.url as its attachment.
            final VKRequest request = new VKRequest("wall.post", VKParameters.from("attachments", story.url));
            request.executeWithListener(new VKRequest.VKRequestListener() {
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
            // The cancel listener is attached after the request has started; cancelling stops the
            // VK request and reports a cancel.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    request.cancel();
                    notifyCancel();
                }
            });
        }
    }

    /**
     * Kept across recreation through the TEXT bundle keys; in this class only twitterText is ever
     * assigned, by the input dialog in share_twitter(Context).
     */
    protected String facebookText = "";
    protected String twitterText = "";
    protected String tumblrText = "";
    /**
     * Not saved in the bundle, so a recreation between share_vk and the user load drops the
     * pending share.
     */
    private boolean vkSharePending = false;

    @Override
    protected void onTumblrAccount(StoryService.TumblrAuth auth) {
        postToTumblr();
    }

    /**
     * runOnUiThread runs the block at once on the UI thread or posts it there, so the Facebook,
     * VK, Tumblr and Twitter completion paths can all report from any thread.
     */
    private void notifySuccess() {
        getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                if (null != callback) {
                    callback.onSuccess();
                }

            }
        });
    }

    /**
     * The message is passed through unchanged and may be null; the callback receives it as it is.
     */
    private void notifyError(final String message) {
        getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                if (null != callback) {
                    callback.onShareError(message);
                }

            }
        });
    }

    /**
     * Used by the Facebook and VK progress dialogs' cancel listeners.
     */
    private void notifyCancel() {
        getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                if (null != callback) {
                    callback.onShareCancel();
                }
            }
        });
    }

    @Override
    protected void onAccountLoaded(SocialNetwork snNetwork) {

    }

    public void share_tumblr() {
        if (isTumblrLoggedIn()) {
            postToTumblr();
        } else {
            loginTumblr();
        }
    }

    /**
     * postToTumblr creates this and postToTumblrBlog reuses it, so a blog can be picked only after
     * postToTumblr has run.
     */
    private TumblrOAuthDialog tumblrPoster;

    /**
     * The handler answers with a pair. It returns ("error", message) for no blogs or a failed
     * post, ("ok", null) after posting to the only blog, and (null, null) when several blogs hand
     * the choice to showBlogPicker. The result callback reports success only for a non-null
     * result.
     */
    private void postToTumblr() {
        this.tumblrPoster = new TumblrOAuthDialog(getHostActivity());
        this.tumblrPoster.execute(
                new TumblrOAuthDialog.TumblrOAuthHandler<Void, String>() {
                    @Override
                    public Pair<String, String> handle(Void param, OAuthAccessToken accessToken) {
                        final List<TumblrBlog> blogs = accessToken.getTumblrUser().getBlogs();
                        // A null list and an empty list both end with the no_blogs message.
                        if (null == blogs || 0 == blogs.size()) {
                            return new Pair<String, String>("error", getString(R.string.no_blogs));
                        } else if (1 == blogs.size()) {
                            TumblrBlog blog = blogs.get(0);
                            try {
                                createTumblrPost(blog);
                            } catch (Exception e) {
                                AnalyticsHelper.logError("tumblr", e.getMessage(), e);
                                return new Pair<String, String>("error", e.getMessage());
                            }
                            return new Pair<String, String>("ok", null);
                        }
                        // several blogs: let the user pick one
                        getHostActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showBlogPicker(blogs);
                            }
                        });
                        // Nothing is posted here; the picked blog is posted later by
                        // postToTumblrBlog.
                        return new Pair<String, String>(null, null);
                    }
                },
                null,
                new TumblrOAuthDialog.TumblrOAuthCallback<String>() {
                    @Override
                    public void onResult(String result) {
                        if (null != result) {
                            notifySuccess();
                        }
                    }
                }, new TumblrOAuthDialog.TumblrOAuthCallback<String>() {
                    @Override
                    public void onResult(String errorMessage) {
                        notifyError(errorMessage);
                    }
                }, R.string.sharing, R.string.post_tumblr
        );
    }

    private String escapeHtml(String text) {
        // For example, "a<b\nc" becomes "a&lt;b<br/>c", and null becomes "". Ampersands are left
        // as they are.
        return null == text ? "" : text.replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br/>");
    }

    /**
     * Lists the blogs in a dialog whose validator accepts every input. Tapping a row closes the
     * dialog and posts to that blog through the existing tumblrPoster.
     */
    protected void showBlogPicker(final List<TumblrBlog> blogs) {
        new AlertDialogFragment() {
            @Override
            protected int getTitleResId() {
                return R.string.blog_select_dialog;
            }

            @Override
            protected AlertValidation.Validator createValidator(Context context) {
                return new AlertValidation.Validator() {
                    @Override
                    public boolean validate(DialogInterface di) {
                        return true;
                    }
                };
            }

            @Override
            protected void onDialogCreated(View fragmentView, AlertDialog dialog) {
                ListView listView = (ListView) fragmentView.findViewById(android.R.id.list);
                listView.setAdapter(new ArrayAdapter<TumblrBlog>(getHostActivity(), R.layout.item_blog, android.R.id.text1, blogs) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // The adapter first fills the row with the blog's toString; the line below
                        // replaces that with getName().
                        convertView = super.getView(position, convertView, parent);
                        TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
                        text1.setText(blogs.get(position).getName());
                        return convertView;
                    }
                });
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The dialog is dismissed before the post starts, so the post's progress
                        // UI is not shown under it.
                        getDialog().dismiss();
                        postToTumblrBlog(blogs.get(position));
                    }
                });
            }

            @Override
            protected int getPositiveButtonResId() {
                return 0;
            }

            @Override
            protected int getLayoutResId() {
                return R.layout.list_selector;
            }

        }.show(getChildFragmentManager(), "select_blog");

    }

    /**
     * Follows the single-blog path with a blog already known. When an exception has no message,
     * e.toString() is used so the error text is not null.
     */
    private void postToTumblrBlog(final TumblrBlog blog) {
        this.tumblrPoster.execute(
                new TumblrOAuthDialog.TumblrOAuthHandler<Void, String>() {
                    @Override
                    public Pair<String, String> handle(Void param, OAuthAccessToken accessToken) {
                        try {
                            createTumblrPost(blog);
                        } catch (Exception e) {
                            String message = e.getMessage();
                            AnalyticsHelper.logError("tumblr", message, e);
                            return new Pair<String, String>("error", null == message ? e.toString() : message);
                        }
                        return new Pair<String, String>("ok", null);
                    }
                },
                null,
                new TumblrOAuthDialog.TumblrOAuthCallback<String>() {
                    @Override
                    public void onResult(String result) {
                        if (null != result) {
                            notifySuccess();
                        }
                    }
                }, new TumblrOAuthDialog.TumblrOAuthCallback<String>() {
                    @Override
                    public void onResult(String errorMessage) {
                        AnalyticsHelper.logError("TUMBLR", "Error: " + errorMessage);
                        notifyError(errorMessage);
                    }
                }, R.string.sharing, R.string.post_tumblr_blog
        );
    }

    /**
     * Builds an HTML body, downloads the story's large thumbnail, attaches it as a photo and
     * publishes. Any exception, whether from the download, the file or the publish, goes up to the
     * handler, which turns it into an error pair.
     */
    protected void createTumblrPost(TumblrBlog blog) throws Exception {
        Story story = getStory();
        TumblrPost post = blog.createPost(TumblrPost.class);
        // The body looks like "<b>Title</b><a href="url"> view more&gt;&gt;</a><br/>Description".
        // Only the title and description are escaped.
        post.setBody("<b>" + escapeHtml(story.title) + "</b>" +
                "<a href=\"" + story.url + "\"> " + getString(R.string.view_more) + "&gt;&gt;</a>" +
                "<br/>" + escapeHtml(story.description)
        );
        FragmentActivity activity = getHostActivity();
        // download the story thumbnail to attach it as the post's photo
        HttpGet request = new HttpGet(SlideUtils.getStoryLargeThumbUrl(story));
        InputStream in = RestClient.execute(activity, request, null).getInputStream();
        // Every call writes the same file name in the temp dir, replacing the previous download.
        File outFile = new File(ServerConfig.getTempDir(activity) + File.separatorChar + "1.jpg");
        // The nested finally blocks close the file first and then the network stream, even when
        // the copy throws.
        try {
            FileOutputStream out = new FileOutputStream(outFile);
            try {
                byte[] buf = new byte[4096];
                // read returns -1 at end of stream; writing only sz bytes means a last short read
                // of 1000 bytes writes 1000, not 4096.
                for (int sz = -1; -1 != (sz = in.read(buf)); ) {
                    out.write(buf, 0, sz);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        Photo photo = new Photo(outFile);
        post.addPhoto(photo);
        post.publish();
    }

    /**
     * When not logged in, statusTitle is not kept; onTwitterLoginSucceeded later posts twitterText
     * instead.
     */
    public void share_twitter(String statusTitle) {
        if (isTwitterLoggedIn()) {
            postToTwitter(statusTitle);
        } else {
            loginTwitter();
        }
    }

    private void postToTwitter(String statusTitle) {
        new TwitterPostTask().execute(statusTitle);
    }

    /**
     * doInBackground always returns an empty string, so success is carried by posted and the
     * failure text by errorMessage.
     */
    final class TwitterPostTask extends ProgressTask<String, Void, String> {
        private String errorMessage;
        boolean posted = false;

        public TwitterPostTask() {
            super(getHostActivity(), R.string.sharing, R.string.post_twitter);
        }

        @Override
        protected String doInBackground(String... param) {
            try {
                // param[0] is the single status passed by postToTwitter.
                TwitterHelper.postTweet(getHostActivity(), param[0]);
                posted = true;
            } catch (Exception e) {
                AnalyticsHelper.logError("SL", "Twitter: ", e);
                errorMessage = e.getLocalizedMessage();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            onTweetPosted(result);
        }

        protected void onTweetPosted(String result) {
            // ProgressTask's own onPostExecute runs before the outcome is reported.
            super.onPostExecute(result);
            if (posted) {
                notifySuccess();
            } else {
                notifyError(errorMessage);
            }
        }
    }

    /**
     * The body is the subject, a blank line, then email_post filled with the share, App Store and
     * Play Store links. A missing mail app is only logged, and nothing is reported to the
     * callback.
     */
    public void share_email(String userName) {
        String subject = getString(R.string.email_sharing_subject, userName);
        String body = StringUtils.urlEncode(subject + "\n\n" + getString(R.string.email_post, getShareUrl(), getAppStoreUrl(), getPlayStoreUrl()));
        // Encoding is done after the subject has been copied into the body, so the body is not
        // encoded twice.
        subject = StringUtils.urlEncode(subject);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Both parts are url-encoded so that spaces, & and newlines stay inside their query
        // values.
        intent.setData(Uri.parse("mailto:?subject=" + subject + "&body=" + body));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            AnalyticsHelper.logError("", "no mail application: " + ex);
        }
    }

    /**
     * For url u and privacyKey k this gives u?key=k; without a key it gives just u, and without a
     * story an empty string.
     */
    public String getShareUrl() {
        final Story story = getStory();
        if (null == story) {
            return "";
        }
        return story.url + buildKeyParam(story, false);
    }

    // the encoded form is used inside an already URL-encoded parameter
    public String buildKeyParam(final Story story, boolean encode) {
        // For key abc, encode true gives %3fkey%3dabc and false gives ?key=abc; a null key gives
        // "".
        return null == story.privacyKey ? "" : ((encode
                ? "%3fkey%3d" : "?key="
        ) + story.privacyKey);
    }

    public void share_sms(Context context) {
        // The message is prefilled through the sms_body extra and the mms-sms type. When no app
        // handles it, a toast is shown on the given context.
        String message = getString(R.string.sms_post, getShareUrl());
        Intent shareIntent = new Intent(Intent.ACTION_VIEW);
        shareIntent.putExtra("sms_body", message);
        shareIntent.setType("vnd.android-dir/mms-sms");
        try {
            startActivity(shareIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.no_sms_activity, Toast.LENGTH_LONG).show();
        }
    }

    private String getPlayStoreUrl() {
        return "https://play.google.com/store/apps/details?id=com.example.app";
    }

    private Object getAppStoreUrl() {
        return "https://itunes.apple.com/us/app/sample-app/id000000000?mt=8&uo=4";
    }

    /**
     * Shows an input dialog prefilled with twitter_post and the share url. A valid input is stored
     * in twitterText before posting, so a login started by share_twitter can post it afterwards.
     */
    public void share_twitter(final Context context) {
        String status = getString(R.string.twitter_post, getShareUrl());
        InputCallback call = new InputCallback() {
            // The limit toast shows once per dialog; later too-long inputs are rejected silently.
            boolean limitWarningPending = true;

            @Override
            public void onInput(String input) {
                twitterText = input;
                share_twitter(twitterText);
            }

            @Override
            public boolean isValid(String input) {
                // At most 140 characters pass: an input of 140 is accepted and one of 141 is
                // rejected.
                boolean result = 140 >= input.length();
                if (result) {
                    return true;
                } else {
                    if (limitWarningPending) {
                        limitWarningPending = false;
                        Toast.makeText(context, R.string.twitter_limit, Toast.LENGTH_LONG).show();
                    }
                    return false;
                }
            }
        };
        InputDialogs.InputOptions options = new InputDialogs.InputOptions();
        options.text = status;
        InputDialogs.showConfigurableInputDialog(context, R.string.twitter_share_title, R.string.twitter_share_prompt, options, call);
    }

    /**
     * Implemented by the host; the fragment calls these only from the notify methods, which run on
     * the UI thread.
     */
    public interface ShareCallback {
        void onShareError(String message);

        void onShareCancel();

        void onSuccess();
    }

}
