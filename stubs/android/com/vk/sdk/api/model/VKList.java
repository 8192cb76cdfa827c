/*
 * Stand-in for the VK Android SDK 1.x model list (see com.vk.sdk.VKSdk for why there is a stand-in).
 */
package com.vk.sdk.api.model;

import java.util.ArrayList;

public class VKList<T> extends ArrayList<T> {
}
