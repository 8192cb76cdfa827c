/*
 * Base activity for photo pickers fed by a subclass. The subclass supplies the layout and calls
 * loadAlbums with a Callable. loadAlbums runs the Callable on an AsyncTask, then setAlbums shows
 * the albums in the list. A tap on an album calls showAlbum, which swaps the list for a grid of
 * its photos. Taps in the grid toggle photos in the picked list, which is shared across all albums
 * and capped at maxPhotos. The Done menu item returns the picked photos' full URLs, and back from
 * a grid returns to the album list.
 */
package org.obdarix.photopicker;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import com.zaldaro.R;

import unnamed.AnalyticsHelper;
import unnamed.ImageLoader;

/**
 * Lists the albums a subclass loads (setAlbums), shows an album's photos in a grid and returns the
 * full-size URLs of the picked photos as the "photos" string array. The caller limits the pick with
 * the max_photos extra.
 */
public abstract class PhotoPickerActivity extends AppCompatActivity {

    /**
     * Tag under which loadAlbums logs load failures.
     */
    protected static final String TAG = "PhotoPicker";
    /**
     * Intent extra with the pick limit; when absent, the limit is Integer.MAX_VALUE.
     */
    public static final String EXTRA_MAX_PHOTOS = "org.obdarix.photopicker.max_photos";
    public static final String EXTRA_PHOTOS = "photos";

    protected View progressOverlay;
    protected ListView albumList;
    protected GridView photoGrid;

    /**
     * Read once in onCreate from EXTRA_MAX_PHOTOS.
     */
    private int maxPhotos;
    /**
     * Photos in pick order, kept across album switches. Photo keeps Object's equals, so contains
     * and remove match by instance: the same URL loaded twice counts as two photos.
     */
    private final ArrayList<Photo> picked = new ArrayList<Photo>();

    /** The layout; it holds progress_overlay, album_list and photo_grid. */
    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the three views are looked up below.
        setContentView(getLayoutId());
        maxPhotos = getIntent().getIntExtra(EXTRA_MAX_PHOTOS, Integer.MAX_VALUE);
        progressOverlay = findViewById(R.id.progress_overlay);
        albumList = (ListView) findViewById(R.id.album_list);
        photoGrid = (GridView) findViewById(R.id.photo_grid);
        albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's item is the Album held by AlbumArrayAdapter.
                showAlbum((Album) parent.getItemAtPosition(position));
            }
        });
    }

    /** Shows the albums; null clears the list. */
    protected void setAlbums(ArrayList<Album> albums) {
        // Hides the grid and shows the list.
        photoGrid.setVisibility(View.GONE);
        albumList.setVisibility(View.VISIBLE);
        // A null list gets a null adapter, which is what onBackPressed checks for.
        albumList.setAdapter(albums == null ? null
                : new AlbumArrayAdapter(this, R.layout.view_album_list_item, albums));
    }

    /**
     * Runs load off the main thread with the progress overlay shown, then shows its albums; a
     * failed load is logged and clears the list.
     */
    protected void loadAlbums(final Callable<ArrayList<Album>> load) {
        // The overlay is shown on the main thread before the task starts, and hidden again in
        // onPostExecute.
        progressOverlay.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, ArrayList<Album>>() {
            @Override
            protected ArrayList<Album> doInBackground(Void... params) {
                try {
                    // Any exception from load is logged and turned into null, so the list is
                    // cleared rather than the task failing.
                    return load.call();
                } catch (Exception e) {
                    AnalyticsHelper.logError(TAG, e.getMessage(), e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ArrayList<Album> albums) {
                progressOverlay.setVisibility(View.GONE);
                // Runs on the main thread with the albums or null.
                setAlbums(albums);
            }
        }.execute();
    }

    protected void showAlbum(Album album) {
        albumList.setVisibility(View.GONE);
        photoGrid.setVisibility(View.VISIBLE);
        // The resource id 0 is never inflated, because getView is overridden and builds plain
        // ImageViews.
        photoGrid.setAdapter(new ArrayAdapter<Photo>(this, 0, album.getPhotos()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled ImageView is reused; otherwise a new one is made.
                ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
                Photo photo = getItem(position);
                ImageLoader.load(view, photo.getThumbnailUrl());
                // Half alpha marks a picked photo, and the same rule is applied on click.
                view.setAlpha(picked.contains(photo) ? 0.5f : 1f);
                return view;
            }
        });
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Photo photo = (Photo) parent.getItemAtPosition(position);
                // If the photo was picked it is removed; otherwise it is added only while under
                // the limit. For example, with maxPhotos 2 and picked [a, b], a tap on c changes
                // nothing and a tap on a removes it.
                if (!picked.remove(photo) && picked.size() < maxPhotos) {
                    picked.add(photo);
                }
                // The tapped view is updated directly, without notifying the adapter.
                view.setAlpha(picked.contains(photo) ? 0.5f : 1f);
            }
        });
    }

    /**
     * Subclasses can override this hook to set the action flags another way.
     */
    protected void setShowAsAction(MenuItem item, int actionEnum) {
        MenuItemCompat.setShowAsAction(item, actionEnum);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // One Done item, always shown as an action.
        MenuItem done = menu.add(R.string.done);
        setShowAsAction(done, MenuItem.SHOW_AS_ACTION_ALWAYS);
        done.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                returnPicked();
                // Returning true consumes the click.
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    protected void returnPicked() {
        // URLs are taken in pick order.
        String[] urls = new String[picked.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = picked.get(i).getFullUrl();
        }
        // RESULT_OK is set even when nothing was picked, giving an empty array.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_PHOTOS, urls));
        finish();
    }

    /**
     * With no album list adapter (a load that failed), back leaves the activity even from the
     * grid.
     */
    @Override
    public void onBackPressed() {
        // From an album's grid, back returns to the album list.
        if (photoGrid.getVisibility() == View.VISIBLE && albumList.getAdapter() != null) {
            photoGrid.setVisibility(View.GONE);
            albumList.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }
}
