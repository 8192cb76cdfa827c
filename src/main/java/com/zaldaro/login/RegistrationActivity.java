package com.zaldaro.login;

import android.os.Bundle;

import com.zaldaro.R;
import com.zaldaro.api.lib.base.BaseActivity;

/**
 * Hosts the RegistrationPanelFragment started from the login screen.
 */
public class RegistrationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_registration);
    }
}
