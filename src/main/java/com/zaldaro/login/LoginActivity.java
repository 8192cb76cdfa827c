/*
 * Hosts the login layout and hands that layout's WebView to its login-panel fragment. Activity
 * results are forwarded to the fragment before the base class handles them, so the fragment's
 * social sign-in handling receives them.
 */
package com.zaldaro.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.zaldaro.R;
import com.zaldaro.api.lib.base.BaseActivity;

public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // The fragment is declared in the layout, so it can only be looked up after
        // setContentView.
        Fragment mainFragment = getSupportFragmentManager()
                .findFragmentById(R.id.fragment_login_panel);
        if (mainFragment != null && mainFragment instanceof LoginPanelFragment) {
            WebView webView = (WebView) findViewById(R.id.webview);
            ((LoginPanelFragment) mainFragment).setWebView(webView);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment mainFragment = getSupportFragmentManager()
                .findFragmentById(R.id.fragment_login_panel);
        if (mainFragment != null && mainFragment instanceof LoginPanelFragment) {
            // Forwarded by hand so the fragment's onActivityResult runs with the same request
            // code, result code and intent.
            mainFragment.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
