/*
 * Stand-in for the VK Android SDK 1.x error (see com.vk.sdk.VKSdk for why there is a stand-in).
 */
package com.vk.sdk.api;

public class VKError {

    public static final int VK_API_REQUEST_HTTP_FAILED = -105;

    public int errorCode;
    public String errorMessage;

    public VKError(int errorCode) {
        this.errorCode = errorCode;
    }

    /** The error every call gets: the VK service can't be reached. */
    public static VKError unreachable() {
        VKError error = new VKError(VK_API_REQUEST_HTTP_FAILED);
        error.errorMessage = "VK service can't be reached";
        return error;
    }
}
