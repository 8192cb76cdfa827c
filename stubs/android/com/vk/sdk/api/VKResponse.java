/*
 * Stand-in for the VK Android SDK 1.x response (see com.vk.sdk.VKSdk for why there is a stand-in).
 */
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {

    public JSONObject json;
    public Object parsedModel;
}
