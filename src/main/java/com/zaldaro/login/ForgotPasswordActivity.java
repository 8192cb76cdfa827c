/*
 * Only inflates activity_forgot_password after BaseActivity's setup; all of the screen's behaviour
 * comes from what that layout holds.
 */
package com.zaldaro.login;

import android.os.Bundle;

import com.zaldaro.R;
import com.zaldaro.api.lib.base.BaseActivity;

/**
 * Hosts the ForgotPasswordPanelFragment started from the login screen.
 */
public class ForgotPasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);
    }
}
