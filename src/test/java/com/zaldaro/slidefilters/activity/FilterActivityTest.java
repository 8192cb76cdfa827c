/*
 * Saves a solid-colour PNG into a temporary folder and opens the filter screen on that file's
 * path. It then applies the last of the strip's seven filters and checks that accepting returns a
 * new image file with inverted colours at the original size. The filter finishes off the main
 * thread, so the test alternates short sleeps with draining the main looper until the progress bar
 * hides.
 */
package com.zaldaro.slidefilters.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldaro.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The filter screen as the editor opens it (the slide's local path as the intent data).
 */
@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

    /**
     * Gives each test a fresh directory that JUnit deletes afterwards, so the slide file does not
     * outlive the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void appliedFilterComesBackAsTheResultImage() throws Exception {
        File photo = folder.newFile("slide.jpg");
        Bitmap source = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.rgb(10, 100, 200));
        FileOutputStream out = new FileOutputStream(photo);
        // PNG is lossless, so every pixel keeps rgb(10, 100, 200) exactly; the quality argument
        // has no effect for PNG.
        source.compress(Bitmap.CompressFormat.PNG, 90, out);
        out.close();

        // Parsing a bare path gives a URI with no scheme whose path is the file path itself.
        Intent intent = new Intent().setData(Uri.parse(photo.getPath()));
        FilterActivity activity = Robolectric.buildActivity(FilterActivity.class, intent).setup().get();
        ViewGroup strip = (ViewGroup) activity.findViewById(R.id.linear_layout);
        assertEquals(7, strip.getChildCount());
        // Index 6 is the last of the seven strip items.
        FilterItemView inverse = (FilterItemView) strip.getChildAt(6);
        assertEquals("Inverse", ((TextView) inverse.findViewById(R.id.filter_name)).getText().toString());

        inverse.performClick();
        // the filter runs on an AsyncTask; its result reaches the big picture through the main looper
        View progress = activity.findViewById(R.id.progress_bar);
        // Waits at most ten seconds; sleeping lets the background task run, and idling delivers
        // whatever it posted to the main thread.
        long deadline = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (progress.getVisibility() == View.VISIBLE && System.currentTimeMillis() < deadline);

        activity.findViewById(R.id.accept_button).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        File resultFile = new File(shadow.getResultIntent().getData().getPath());
        Bitmap result = BitmapFactory.decodeFile(resultFile.getPath());
        resultFile.delete();
        assertEquals(60, result.getWidth());
        // Each channel is inverted: 255-10=245, 255-100=155, 255-200=55. The centre pixel and the
        // unchanged width show the whole image was filtered without scaling.
        assertEquals(Color.rgb(245, 155, 55), result.getPixel(30, 20));
    }
}
