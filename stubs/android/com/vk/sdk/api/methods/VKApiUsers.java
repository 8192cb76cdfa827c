/*
 * Stand-in for the VK Android SDK 1.x users methods (see com.vk.sdk.VKSdk for why there is a stand-in).
 */
package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

public class VKApiUsers {

    public VKRequest get(VKParameters params) {
        return new VKRequest("users.get", params);
    }
}
