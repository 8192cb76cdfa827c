package com.zaldaro.mystories;

import android.os.Bundle;

import com.zaldaro.R;
import com.zaldaro.api.lib.base.BaseActivity;

/**
 * The signed-in user's stories; for now an empty list.
 */
public class MyStoriesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_stories);
    }
}
