/*
 * Stand-in for the VK Android SDK 1.x captcha dialog (see com.vk.sdk.VKSdk for why there is a
 * stand-in). The captcha image can't be loaded from the unreachable service, so the dialog shows
 * the error's message.
 */
package com.vk.sdk.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {

    private final VKError captchaError;

    public VKCaptchaDialog(VKError captchaError) {
        this.captchaError = captchaError;
    }

    public void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(captchaError.errorMessage)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
