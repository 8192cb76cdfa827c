package com.zaldaro.mystories;

import android.os.Bundle;

import com.zaldaro.R;
import com.zaldaro.BaseDrawerActivity;

/**
 * The signed-in user's stories; for now an empty list.
 */
public class MyStoriesActivity extends BaseDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_stories);
    }
}
