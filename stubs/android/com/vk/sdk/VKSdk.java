/*
 * Stand-in for the VK Android SDK 1.x (com.vk.sdk), which is not served in the form the app calls.
 * Only the members the app calls. It answers as a VK service that can't be reached: authorization
 * ends in onAccessDenied and every API request in onError; stored tokens are kept as the SDK keeps them.
 */
package com.vk.sdk;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.VKError;

public class VKSdk {

    /** Request code of the SDK's authorization activity. */
    public static final int VK_SDK_REQUEST_CODE = 0xf228;

    private static VKSdkListener listener;
    private static String appId;
    private static VKAccessToken accessToken;

    public static void initialize(VKSdkListener sdkListener, String vkAppId, VKAccessToken token) {
        listener = sdkListener;
        appId = vkAppId;
        accessToken = token;
    }

    public static VKAccessToken getAccessToken() {
        return accessToken;
    }

    public static void authorize(String... scope) {
        authorize(scope, false, false);
    }

    /** The VK service can't be reached: the listener is told that access was denied. */
    public static void authorize(String[] scope, boolean revokeAccess, boolean forceOAuth) {
        final VKSdkListener current = listener;
        if (current == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                current.onAccessDenied(VKError.unreachable());
            }
        });
    }

    public static void logout() {
        accessToken = null;
    }
}
