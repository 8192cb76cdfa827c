package com.zaldaro.api.lib.base;

import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

import unnamed.StoryService;

/**
 * Base of the app's screens: an AppCompatActivity with the screen size and the story service.
 */
public class BaseActivity extends AppCompatActivity {

    /** Looks up and sets up the views of the content set; called by subclasses after setContentView. */
    protected void initViews() {
    }

    public int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    private DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public StoryService getStoryService() {
        return StoryService.getInstance(this);
    }
}
