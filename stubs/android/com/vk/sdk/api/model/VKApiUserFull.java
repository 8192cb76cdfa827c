/*
 * Stand-in for the VK Android SDK 1.x user model (see com.vk.sdk.VKSdk for why there is a stand-in).
 */
package com.vk.sdk.api.model;

public class VKApiUserFull {

    public int id;
    public String first_name;
    public String last_name;
    public String photo_50;
    public String screen_name;
}
