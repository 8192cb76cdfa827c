package com.zaldaro.splash;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zaldaro.R;
import com.zaldaro.api.lib.base.BaseActivity;
import com.zaldaro.login.LoginActivity;
import com.zaldaro.mystories.MyStoriesActivity;

import unnamed.StoryService;

/**
 * Shows the splash screen, then after a fixed delay opens either the
 * stories list or the login screen.
 */
public class SplashActivity extends BaseActivity {

    private static final int SPLASH_DELAY_MS = 3000;

    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        initViews();
    }

    /**
     * Opens the stories list when randomKey() is true and the login screen otherwise, and finishes
     * this screen, so Back from either leaves the app.
     */
    private final Runnable navigateTask = new Runnable() {
        @Override
        public void run() {
            StoryService storyService = StoryService.getInstance(SplashActivity.this);

            if (storyService.randomKey()) {
                startActivity(new Intent(SplashActivity.this, MyStoriesActivity.class));
            } else {
                startActivity(new Intent(SplashActivity.this, LoginActivity.class));
            }
            finish();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // The timer restarts on every resume. onPause removes it, so leaving before 3000 ms
        // cancels navigation, and coming back waits a full 3000 ms again.
        handler.postDelayed(navigateTask, SPLASH_DELAY_MS);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(navigateTask);
        super.onPause();
    }
}
