/*
 * Feeds PhotoPickerActivity one album per Tumblr blog of the signed-in user, made from that blog's
 * photo posts. onCreate loads at once when both an OAuth token and a secret are stored. Otherwise
 * it runs TumblrLoginDialog in the WebView, which either loads with the received pair or logs the
 * error and finishes as cancelled. loadPhotos hands loadAlbums a Callable that does all the Tumblr
 * calls off the main thread.
 */
package org.obdarix.photopicker;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.tumblr.jumblr.types.PhotoPost;
import com.tumblr.jumblr.types.Post;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.Collections;

import com.zaldaro.R;

import unnamed.AnalyticsHelper;
import unnamed.OAuthAccessToken;
import unnamed.TumblrBlog;
import unnamed.TumblrLoginDialog;

/**
 * Lists the photo posts of each of the user's Tumblr blogs, one album per blog. Without stored
 * tokens it signs in first in the layout's WebView.
 */
public class TumblrPickerActivity extends PhotoPickerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Token and secret are read under the keys TumblrLoginDialog defines.
        String token = prefs.getString(TumblrLoginDialog.TOKEN_KEY, null);
        String secret = prefs.getString(TumblrLoginDialog.SECRET_KEY, null);
        // Both values are needed; if either one is missing, the user goes through login.
        if (token != null && secret != null) {
            loadPhotos(token, secret);
        } else {
            new TumblrLoginDialog(this, (WebView) findViewById(R.id.webview), new TumblrLoginDialog.LoginListener() {
                @Override
                public void onTokenReceived(String tokenKey, String tokenSecret) {
                    loadPhotos(tokenKey, tokenSecret);
                }

                @Override
                public void onLoginFailed(String error) {
                    AnalyticsHelper.logError("TUMBLR", "error: " + error);
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }).startLogin();
        }
    }

    private void loadPhotos(final String token, final String secret) {
        loadAlbums(new Callable<ArrayList<Album>>() {
            @Override
            public ArrayList<Album> call() throws Exception {
                ArrayList<Album> albums = new ArrayList<Album>();
                // Runs on loadAlbums' background thread; an exception from any blog fails the
                // whole load, and the list is cleared.
                for (TumblrBlog blog : new OAuthAccessToken(token, secret).getUser().getBlogs()) {
                    Album album = new Album();
                    album.setTitle(blog.getName());
                    // Posts are requested with type "photo", and the instanceof check skips any
                    // post that is not a PhotoPost anyway.
                    for (Post post : blog.posts(Collections.singletonMap("type", "photo"))) {
                        if (!(post instanceof PhotoPost)) continue;
                        for (com.tumblr.jumblr.types.Photo photo : ((PhotoPost) post).getPhotos()) {
                            Photo p = new Photo();
                            // The picked URL is the original size.
                            p.setFullUrl(photo.getOriginalSize().getUrl());
                            // The thumbnail is the last entry of getSizes(); with no sizes, it
                            // falls back to the full URL.
                            p.setThumbnailUrl(photo.getSizes().isEmpty() ? p.getFullUrl()
                                    : photo.getSizes().get(photo.getSizes().size() - 1).getUrl());
                            album.getPhotos().add(p);
                        }
                    }
                    // The cover is the first photo's thumbnail, if there is one.
                    if (!album.getPhotos().isEmpty()) album.setCoverUrl(album.getPhotos().get(0).getThumbnailUrl());
                    album.setPhotoCount(album.getPhotos().size());
                    // A blog without photos is still listed, with count 0 and no cover.
                    albums.add(album);
                }
                return albums;
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.tumblr_activity_main;
    }
}
