/*
 * Lets the user pick photos and, unless the photos-only extra is set, videos from device albums,
 * and returns the picks to the caller. An albums fragment is shown first, and tapping an album
 * stacks a content fragment on top of it. Taps in either grid arrive in onItemClick, which tells
 * the grids apart by their tags. Picks collect in selectedContent, capped by the limit passed in
 * the intent. On Done the list goes back as a parcelable extra, and the open album is saved so the
 * next launch can reopen it.
 */
package com.zaldaro.mediagalery.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldaro.R;
import com.zaldaro.mediagalery.content.Content;
import com.zaldaro.mediagalery.content.adapter.ContentGridItem;
import com.zaldaro.mediagalery.fragments.AlbumsFragment;
import com.zaldaro.mediagalery.fragments.ContentFragment;

import java.util.ArrayList;
import java.util.List;

import unnamed.Album;
import unnamed.AlbumProvider;
import unnamed.AnalyticsHelper;
import unnamed.MediaAlbumProvider;

public class MediaGalleryActivity extends AppCompatActivity
		implements AdapterView.OnItemClickListener {

	public static final String EXTRA_MAX_SLIDES = "MAX_SLIDES";
	public static final String EXTRA_PHOTOS_ONLY = "PHOTOS_ONLY";
	public static final int REQUEST_CODE = 1005;
	public static final String EXTRA_CONTENT = "CONTENT";
	private static final String TAG_ALBUMS_FRAGMENT = "ALBUMS_FRAGMENT_TAG";
	private static final String TAG_CONTENT_FRAGMENT = "CONTENT_FRAGMENT_TAG";
	private static final String TITLE_ALBUMS = "Albums";
	private static final String PREF_LAST_ALBUM_BUCKET_ID = "LAST_ALBUM_BUCKET_ID";
	private static final String PREF_LAST_ALBUM_NAME = "LAST_ALBUM_NAME";
	private static final String STATE_TITLE = "TITLE";
	/**
	 * Cap on selections; it is 0 when the extra is absent, and then onItemClick refuses every new
	 * pick because the empty list's size already equals it.
	 */
	private int maxSlides;
	public List<Content> selectedContent;
	View counterPanel;
	View callToActionPanel;
	TextView possibleToAddCountText;
	TextView selectedCountText;
	AlbumProvider albumSource;
	boolean photosOnly;
	Album selectedAlbum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_gallery);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		Intent intent = getIntent();
		maxSlides = intent.getIntExtra(EXTRA_MAX_SLIDES, 0);
		photosOnly = intent.getBooleanExtra(EXTRA_PHOTOS_ONLY, false);

		callToActionPanel = findViewById(R.id.call_to_action_panel);
		counterPanel = findViewById(R.id.counter_panel);
		possibleToAddCountText = (TextView) findViewById(R.id.possible_to_add_count_text_view);
		selectedCountText = (TextView) findViewById(R.id.selected_count_text_view);

		counterPanel.setVisibility(View.GONE);
		callToActionPanel.setVisibility(View.VISIBLE);
		selectedContent = new ArrayList<>();

		albumSource = new MediaAlbumProvider(this, photosOnly);
		// On a fresh start the albums fragment goes in without a back-stack entry, so it stays as
		// the bottom screen; after recreation the fragment manager restores the fragments itself,
		// and only the picks and the title are put back here.
		if (savedInstanceState == null) {
			showFragment(AlbumsFragment.newInstance(albumSource), TAG_ALBUMS_FRAGMENT, false);
			setActionBarTitle(TITLE_ALBUMS);
		} else {
			ArrayList<Content> restored = savedInstanceState.getParcelableArrayList(EXTRA_CONTENT);
			if (restored != null)
				selectedContent = restored;
			getSupportActionBar().setTitle(savedInstanceState.getCharSequence(STATE_TITLE));
		}

		updateCounters();

		// The last album is reopened only on a fresh start; after recreation its content fragment
		// is already restored, and selectedAlbum stays null until another album is tapped.
		selectedAlbum = savedInstanceState == null ? restoreLastAlbum() : null;
		if (selectedAlbum != null) {
			showFragment(ContentFragment.newInstance(selectedAlbum), TAG_CONTENT_FRAGMENT,
			             true);
			setActionBarTitle(selectedAlbum.getName());
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList(EXTRA_CONTENT, (ArrayList) selectedContent);
		outState.putCharSequence(STATE_TITLE, getSupportActionBar().getTitle());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.media_gallery, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up arrow behaves like Back, so it pops the content fragment, or finishes the
		// activity when only the albums list is shown.
		if (null != item && item.getItemId() == R.id.action_done)
			finishWithResult();
		else if (null != item && item.getItemId() == android.R.id.home)
			onBackPressed();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Remembers the open album, then returns the picks with RESULT_OK under EXTRA_CONTENT.
	 */
	private void finishWithResult() {
		saveLastAlbum();

		ArrayList<Content> selected = (ArrayList) selectedContent;
		Intent intent = new Intent();
		intent.putParcelableArrayListExtra(EXTRA_CONTENT, selected);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		if (adapterView.getTag().equals("ALBUMS_GRID_VIEW_TAG")) {
			Album album = albumSource.getAlbums().get(i);
			showFragment(ContentFragment.newInstance(album), TAG_CONTENT_FRAGMENT, true);
			selectedAlbum = album;
			setActionBarTitle(album.getName());
		} else if (adapterView.getTag().equals("CONTENT_GRID_VIEW_TAG")) {
			ContentGridItem contentGridItem = (ContentGridItem) view;
			Content content = contentGridItem.content;
			// A tap is accepted when it deselects an item or the limit is not yet reached; with
			// maxSlides 3 and three picks, tapping a fourth item shows the toast, while tapping a
			// picked one still frees a slot.
			if (content.selected || selectedContent.size() != maxSlides) {
				content.selected = !content.selected;
				contentGridItem.updateSelectionState();

				// Content equality is by id, so contains and remove find the matching entry even
				// when the tapped object is a different instance.
				if (content.selected)
					selectedContent.add(content);
				else if (selectedContent.contains(content))
					selectedContent.remove(content);

				updateCounters();

			} else {
				Toast.makeText(this, "No more slides available!", Toast.LENGTH_SHORT)
				     .show();
			}
		}
	}

	/**
	 * The counter panel replaces the call-to-action panel once anything is picked or a positive
	 * limit was given; with maxSlides 5 and two picks it shows 3 still possible and 2 selected.
	 */
	void updateCounters() {
		if (selectedContent.size() <= 0 && maxSlides <= 0) {
			counterPanel.setVisibility(View.GONE);
			callToActionPanel.setVisibility(View.VISIBLE);
		} else {
			counterPanel.setVisibility(View.VISIBLE);
			callToActionPanel.setVisibility(View.GONE);
			possibleToAddCountText.setText(maxSlides - selectedContent.size() + "");
			selectedCountText.setText(selectedContent.size() + "");
		}
	}

	/**
	 * Back either returns to the albums list or leaves the activity, so the album and title are
	 * reset every time.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		selectedAlbum = null;
		setActionBarTitle(TITLE_ALBUMS);
	}

	/**
	 * Adds rather than replaces, so a content fragment sits over the albums fragment in the same
	 * container, and popping the back stack reveals the albums again.
	 */
	void showFragment(Fragment fragment, String tag, boolean addToBackStack) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.container, fragment, tag);

		if (addToBackStack)
			transaction.addToBackStack(tag);

		transaction.commit();
	}

	void setActionBarTitle(String title) {
		getSupportActionBar().setTitle(title);
	}

	/**
	 * Writes to this activity's private preferences only when an album is open; apply saves in the
	 * background.
	 */
	private void saveLastAlbum() {
		if (selectedAlbum != null) {
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(PREF_LAST_ALBUM_BUCKET_ID, selectedAlbum.getBucketId());
			editor.putString(PREF_LAST_ALBUM_NAME, selectedAlbum.getName());
			editor.apply();
		}
	}

	/**
	 * Rebuilds the album from the stored bucket id and name, and returns it only when the id is
	 * non-empty and the media store still holds photos or videos in that bucket.
	 */
	private Album restoreLastAlbum() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		String bucketId = preferences.getString(PREF_LAST_ALBUM_BUCKET_ID, "");
		String name = preferences.getString(PREF_LAST_ALBUM_NAME, "");

		if (bucketId.length() > 0) {
			Album album = new Album(this);
			album.setBucketId(bucketId);
			album.setName(name);

			if (hasAlbumContent(album))
				return album;
			else
				return null;
		} else
			return null;
	}

	private boolean hasAlbumContent(Album album) {
		AnalyticsHelper.logInfo("", "album = " + album);

		return countMedia(album.getBucketId(), Content.ContentType.PHOTO) +
				countMedia(album.getBucketId(), Content.ContentType.VIDEO) > 0;
	}

	/**
	 * Counts rows in the image or video table whose bucket column matches; the number is read from
	 * the first column of the first row, and a null or empty cursor yields 0.
	 */
	private int countMedia(String bucketId, Content.ContentType type) {
		int result = 0;
		String bucket_id = null;
		Uri uri = null;

		switch (type) {
			case PHOTO:
				bucket_id = MediaStore.Images.Media.BUCKET_ID;
				uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				break;
			case VIDEO:
				bucket_id = MediaStore.Video.Media.BUCKET_ID;
				uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				break;
		}

		String[] projection = {" COUNT(*) "};
		String selection = bucket_id + "=?";
		String[] selectionArgs = {bucketId};
		Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs,
		                                           null);

		if (cursor != null) {
			if (cursor.moveToNext())
				result = cursor.getInt(0);

			cursor.close();
		}

		return result;
	}
}
