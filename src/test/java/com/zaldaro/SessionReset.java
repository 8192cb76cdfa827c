package com.zaldaro;

import android.content.Context;
import android.preference.PreferenceManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import unnamed.StoryService;

/**
 * Test support: StoryService is a process-wide singleton that reads the stored session once, so
 * each test starts from a fresh instance over the preferences it sets up.
 */
public final class SessionReset {

    private SessionReset() {
    }

    /** Clears the stored preferences and replaces the StoryService singleton by a fresh one. */
    public static void reset(Context context) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        Constructor<StoryService> constructor = StoryService.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = StoryService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
    }

    /** Stores a signed-in session as StoryService.saveSession writes it. */
    public static void storeSession(Context context, String accessToken, String username) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("com.zaldaro.ACCESS_TOKEN", accessToken)
                .putString("com.zaldaro.USER", "{\"username\":\"" + username + "\",\"social_networks\":[]}")
                .commit();
    }
}
