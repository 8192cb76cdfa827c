/*
 * Shows the slides of one cached story in a list. It reads the story id from the launch intent,
 * looks the story up in a cache and hands it, with the list view, to UnfoldAdapter. The Up button
 * closes the screen.
 */
package com.zaldaro.unfold;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.zaldaro.R;
import com.zaldaro.api.lib.base.BaseActivity;
import com.zaldaro.api.lib.domain.Story;

import unnamed.AnalyticsHelper;
import unnamed.ClientRegistry;
import unnamed.StoryService2;

public class UnfoldActivity extends BaseActivity {

	public static final String EXTRA_STORY_ID = "com.zaldaro.STORY_ID";

	private ListViewBindable listView;
	private UnfoldAdapter adapter;
	private Story story;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_unfold);

		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
		}

		Intent intent = getIntent();
		// When the extra is absent, the default -1 skips the lookup, story stays null and the
		// adapter reports zero rows.
		Long storyId = intent.getLongExtra(EXTRA_STORY_ID, -1);
		if (-1 != storyId) {
			story = StoryService2.getCachedStory(storyId);
		}
		AnalyticsHelper.logError("", "" + story);

		// The layout must declare list_view as a ListViewBindable, or this cast fails.
		listView = (ListViewBindable) findViewById(R.id.list_view);
		adapter = new UnfoldAdapter(this, story, listView, new ClientRegistry());

		listView.setAdapter(adapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

}
