/*
 * Feeds PhotoPickerActivity a single album built from the user's recent Instagram media. onCreate
 * uses the token stored in default preferences if there is one. Otherwise it runs
 * InstagramLoginController in the WebView. A received token goes to loadPhotos, and a failed login
 * is logged and ends the activity as cancelled. loadPhotos hands loadAlbums a Callable that
 * downloads and parses the media list off the main thread.
 */
package org.obdarix.photopicker;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

import com.zaldaro.R;

import unnamed.AnalyticsHelper;
import unnamed.InstagramLoginController;

/**
 * Lists the user's recent Instagram photos as one album. Without a stored token it signs in first
 * in the layout's WebView.
 */
public class InstagramPickerActivity extends PhotoPickerActivity {

    /**
     * Preference key that saveToken writes and onCreate reads.
     */
    public static final String TOKEN_KEY = "INSTAGRAMTOKEN";

    /** Stores the token where InstagramLoginController and the pickers read it. */
    public static void saveToken(Context context, String token) {
        // commit() writes before it returns, so a read right after sees the new token.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(TOKEN_KEY, token).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null default lets a missing token send the user to login.
        String token = PreferenceManager.getDefaultSharedPreferences(this).getString(TOKEN_KEY, null);
        if (token != null) {
            loadPhotos(token);
        } else {
            new InstagramLoginController(this, (WebView) findViewById(R.id.webview), new InstagramLoginController.LoginListener() {
                @Override
                public void onTokenReceived(String token) {
                    loadPhotos(token);
                }

                @Override
                public void onLoginFailed(String error) {
                    AnalyticsHelper.logError("INSTAGRAM", "error: " + error);
                    // The caller receives RESULT_CANCELED with no photos extra.
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }).startLogin();
        }
    }

    private void loadPhotos(final String token) {
        loadAlbums(new Callable<ArrayList<Album>>() {
            @Override
            public ArrayList<Album> call() throws Exception {
                // Runs on loadAlbums' background thread, so any network or JSON exception here is
                // logged there and the album list is cleared.
                InputStream in = new URL("https://api.instagram.com/v1/users/self/media/recent?access_token=" + token).openStream();
                String body;
                try {
                    // "\\A" matches only at the start of input, so next() returns the whole body
                    // as one token; an empty body throws, and that also lands in loadAlbums'
                    // catch.
                    body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                } finally {
                    in.close();
                }
                JSONArray items = new JSONObject(body).getJSONArray("data");
                Album album = new Album();
                album.setTitle("Instagram");
                for (int i = 0; i < items.length(); i++) {
                    // Each media item must have images with thumbnail and standard_resolution
                    // URLs; a missing key throws and fails the whole load.
                    JSONObject images = items.getJSONObject(i).getJSONObject("images");
                    Photo p = new Photo();
                    p.setThumbnailUrl(images.getJSONObject("thumbnail").getString("url"));
                    p.setFullUrl(images.getJSONObject("standard_resolution").getString("url"));
                    album.getPhotos().add(p);
                }
                // The cover is the first photo's thumbnail; an empty album keeps no cover but is
                // still listed with a count of 0.
                if (!album.getPhotos().isEmpty()) album.setCoverUrl(album.getPhotos().get(0).getThumbnailUrl());
                album.setPhotoCount(album.getPhotos().size());
                // Always exactly one album, titled "Instagram".
                ArrayList<Album> albums = new ArrayList<Album>();
                albums.add(album);
                return albums;
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.instagram_activity_main;
    }
}
