/*
 * Stand-in for the VK Android SDK 1.x access token (see VKSdk for why there is a stand-in). It is
 * stored in the default shared preferences as a URL-encoded parameter string, as the SDK does.
 */
package com.vk.sdk;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

public class VKAccessToken {

    public static final String ACCESS_TOKEN = "access_token";
    public static final String EXPIRES_IN = "expires_in";
    public static final String USER_ID = "user_id";
    public static final String SECRET = "secret";

    public String accessToken;
    public int expiresIn;
    public String userId;
    public String secret;

    public static VKAccessToken tokenFromParameters(Map<String, String> parameters) {
        if (parameters == null || parameters.get(ACCESS_TOKEN) == null) {
            return null;
        }
        VKAccessToken token = new VKAccessToken();
        token.accessToken = parameters.get(ACCESS_TOKEN);
        token.userId = parameters.get(USER_ID);
        token.secret = parameters.get(SECRET);
        String expires = parameters.get(EXPIRES_IN);
        token.expiresIn = expires == null ? 0 : Integer.parseInt(expires);
        return token;
    }

    public static VKAccessToken tokenFromSharedPreferences(Context context, String key) {
        String stored = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        if (stored == null) {
            return null;
        }
        Uri uri = Uri.parse("vk://token?" + stored);
        Map<String, String> parameters = new HashMap<String, String>();
        for (String name : uri.getQueryParameterNames()) {
            parameters.put(name, uri.getQueryParameter(name));
        }
        return tokenFromParameters(parameters);
    }

    public void saveTokenToSharedPreferences(Context context, String key) {
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter(ACCESS_TOKEN, accessToken);
        builder.appendQueryParameter(EXPIRES_IN, String.valueOf(expiresIn));
        if (userId != null) builder.appendQueryParameter(USER_ID, userId);
        if (secret != null) builder.appendQueryParameter(SECRET, secret);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(key, builder.build().getEncodedQuery()).commit();
    }
}
