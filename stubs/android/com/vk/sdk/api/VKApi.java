/*
 * Stand-in for the VK Android SDK 1.x method groups (see com.vk.sdk.VKSdk for why there is a stand-in).
 */
package com.vk.sdk.api;

import com.vk.sdk.api.methods.VKApiUsers;

public class VKApi {

    public static VKApiUsers users() {
        return new VKApiUsers();
    }
}
