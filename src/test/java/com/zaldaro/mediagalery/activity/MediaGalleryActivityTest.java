/*
 * Opens the media gallery over a MediaStore answered by a registered provider, and checks album
 * listing, picking, the slide limit and the result handed back. setUpMediaStore registers the
 * provider under the media authority and, before each test, inserts two small JPEG rows in one
 * bucket, keeping the ids the inserts return. The helpers idle the main looper before views are
 * read, find a grid by its tag inside the container, and lay a grid out at 480 by 800 before
 * clicking a cell. A grid has no child views to click until it has been measured and laid out.
 */
package com.zaldaro.mediagalery.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.zaldaro.R;
import com.zaldaro.mediagalery.content.Content;
import com.zaldaro.mediagalery.content.PhotoContent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import stubhost.MediaStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gallery as the editor (MAX_SLIDES) and the drawer (MAX_SLIDES 1, PHOTOS_ONLY) open it, over
 * photos the host's MediaStore holds.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaGalleryActivityTest {

    /**
     * Holds the image files, which are removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Ids in insert order, taken from the last path segment of each returned Uri.
     */
    private final ArrayList<Long> photoIds = new ArrayList<>();

    @Before
    public void setUpMediaStore() throws Exception {
        // Registered for the media authority so that ContentResolver queries and inserts for
        // MediaStore reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        for (int i = 0; i < 2; i++) {
            File photo = folder.newFile("IMG_" + i + ".jpg");
            FileOutputStream out = new FileOutputStream(photo);
            // A real 40 by 30 JPEG is written so the file decodes if the gallery loads it.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.ImageColumns.DATA, photo.getPath());
            // Both rows share bucket 101, so together they form one album.
            row.put(MediaStore.Images.ImageColumns.BUCKET_ID, "101");
            row.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, "Camera");
            // DATE_ADDED is 1000 and 1001, so the second row is the newer one.
            row.put(MediaStore.Images.ImageColumns.DATE_ADDED, 1000 + i);
            Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
            photoIds.add(Long.parseLong(uri.getLastPathSegment()));
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GridView grid(Activity activity, String tag) {
        idle();
        // Albums and contents are separate grids told apart by tag; idling first puts the fragment
        // that shows the grid in place.
        return (GridView) activity.findViewById(R.id.container).findViewWithTag(tag);
    }

    /** Clicks a grid cell as a touch would, after the grid has laid out its cells. */
    private static void clickCell(GridView gridView, int position) {
        gridView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        gridView.layout(0, 0, 480, 800);
        // Child views are indexed from the first visible position, so the adapter position is
        // turned into a child index.
        View cell = gridView.getChildAt(position - gridView.getFirstVisiblePosition());
        // performItemClick calls the grid's item click listener as a tap would.
        gridView.performItemClick(cell, position, gridView.getItemIdAtPosition(position));
        idle();
    }

    private static MediaGalleryActivity open(Intent intent) {
        // setClass gives the intent its component, because callers pass intents that hold only
        // extras.
        intent.setClass(RuntimeEnvironment.getApplication(), MediaGalleryActivity.class);
        MediaGalleryActivity activity = Robolectric.buildActivity(MediaGalleryActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void returnsThePickedPhotos() {
        // A limit of 30, far above the two photos on offer.
        MediaGalleryActivity activity = open(new Intent().putExtra("MAX_SLIDES", 30));

        GridView albums = grid(activity, "ALBUMS_GRID_VIEW_TAG");
        // One bucket, one album.
        assertEquals(1, albums.getAdapter().getCount());
        clickCell(albums, 0);
        GridView contents = grid(activity, "CONTENT_GRID_VIEW_TAG");
        assertEquals(2, contents.getAdapter().getCount());
        clickCell(contents, 1);

        shadowOf(activity).clickMenuItem(R.id.action_done);

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The picks come back as a parcelable list under CONTENT.
        ArrayList<Content> picked = shadow.getResultIntent().getParcelableArrayListExtra("CONTENT");
        assertEquals(1, picked.size());
        // rows come newest first: position 1 is the first row inserted
        assertTrue(picked.get(0) instanceof PhotoContent);
        assertEquals(photoIds.get(0), picked.get(0).id);
        // getData gives the file path stored in the DATA column.
        assertEquals(new File(folder.getRoot(), "IMG_0.jpg").getPath(), picked.get(0).getData());
    }

    @Test
    public void picksAPhotoAndAVideoFromTwoAlbums() throws Exception {
        ContentValues row = new ContentValues();
        // A video row in bucket 102 makes a second album beside the photos' bucket 101.
        row.put(MediaStore.Video.VideoColumns.DATA, folder.newFile("VID_0.mp4").getPath());
        row.put(MediaStore.Video.VideoColumns.BUCKET_ID, "102");
        row.put(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME, "Movies");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        MediaGalleryActivity activity = open(new Intent().putExtra("MAX_SLIDES", 30));
        GridView albums = grid(activity, "ALBUMS_GRID_VIEW_TAG");
        // For each album: open it, pick its last cell, then go back to the albums.
        for (int i = 0; i < 2; i++) {
            clickCell(albums, i);
            GridView contents = grid(activity, "CONTENT_GRID_VIEW_TAG");
            clickCell(contents, contents.getAdapter().getCount() - 1);
            // Back leaves the album so the next pass can open the other one.
            activity.onBackPressed();
            idle();
        }
        // One pick from each album, the photo and the video, are both still held, so the selection
        // spans albums.
        assertEquals(2, activity.selectedContent.size());
    }

    @Test
    public void refusesMoreThanMaxSlidesAndReopensTheLastAlbum() {
        // The drawer's extras: a limit of one slide, photos only.
        Intent drawerIntent = new Intent().putExtra("MAX_SLIDES", 1).putExtra("PHOTOS_ONLY", true);
        MediaGalleryActivity activity = open(drawerIntent);
        clickCell(grid(activity, "ALBUMS_GRID_VIEW_TAG"), 0);
        GridView contents = grid(activity, "CONTENT_GRID_VIEW_TAG");
        clickCell(contents, 0);
        // The second click goes over the limit of one; it is refused with a toast and the first
        // pick stays.
        clickCell(contents, 1);

        assertEquals("No more slides available!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.selectedContent.size());
        // Position 0 is the newest row, so the kept pick has the second inserted id.
        assertEquals(photoIds.get(1), activity.selectedContent.get(0).id);
        shadowOf(activity).clickMenuItem(R.id.action_done);

        // the next visit opens the album picked from last time, with nothing selected
        MediaGalleryActivity again = open(drawerIntent);
        GridView reopened = grid(again, "CONTENT_GRID_VIEW_TAG");
        assertEquals(2, reopened.getAdapter().getCount());
        // Item 0 is the one picked last time, and it comes back unselected.
        assertFalse(((Content) reopened.getAdapter().getItem(0)).selected);
    }
}
