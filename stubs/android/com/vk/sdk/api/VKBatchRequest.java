/*
 * Stand-in for the VK Android SDK 1.x batch request (see com.vk.sdk.VKSdk for why there is a
 * stand-in). The VK service can't be reached, so the batch ends in onError on the main thread.
 */
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

public class VKBatchRequest {

    public VKBatchRequest(VKRequest... requests) {
    }

    public void executeWithListener(final VKBatchRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(VKError.unreachable());
                }
            }
        });
    }

    public static abstract class VKBatchRequestListener {

        public void onComplete(VKResponse[] responses) {
        }

        public void onError(VKError error) {
        }
    }
}
