/*
 * Stand-in for the VK Android SDK 1.x activity helper (see VKSdk for why there is a stand-in). No
 * SDK activity is ever started, so there is no activity to track and no result to handle.
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {

    public static void onCreate(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
