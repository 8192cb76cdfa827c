/*
 * Stand-in for the VK Android SDK 1.x request (see com.vk.sdk.VKSdk for why there is a stand-in).
 * The VK service can't be reached, so every request ends in onError on the main thread.
 */
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

public class VKRequest {

    private boolean cancelled;

    public VKRequest(String method, VKParameters parameters) {
    }

    public void executeWithListener(final VKRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled && listener != null) {
                    listener.onError(VKError.unreachable());
                }
            }
        });
    }

    public void cancel() {
        cancelled = true;
    }

    public static abstract class VKRequestListener {

        public void onComplete(VKResponse response) {
        }

        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        }

        public void onError(VKError error) {
        }
    }
}
