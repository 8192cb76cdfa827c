/*
 * Starts the crop activity with the extras the editor sends and checks its save and cancel paths.
 * cropIntent builds those extras and leaves out image-path when given null. One test writes a 200
 * by 100 blue PNG to a temporary file, presses accept, waits for the background save to finish the
 * activity, then reads back the result intent and the rewritten file. The other checks that a
 * missing path or a missing file finishes the activity during setup with RESULT_CANCELED.
 */
package com.zaldaro.crop.eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The crop screen as the editor starts it: "image-path", "scale", "aspectX"/"aspectY" 0.
 */
@RunWith(RobolectricTestRunner.class)
public class CropImageActivityTest {

    /**
     * Each test gets its own files, and JUnit deletes them afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Intent cropIntent(String path) {
        Intent intent = new Intent();
        if (path != null)
            intent.putExtra("image-path", path);
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 0);
        intent.putExtra("aspectY", 0);
        return intent;
    }

    @Test
    public void saveWritesTheCroppedImageToImagePath() throws Exception {
        // The same path is both the crop's input and, as the result shows, its output.
        File photo = folder.newFile("CROP_1.JPG");
        Bitmap source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(photo);
        source.compress(Bitmap.CompressFormat.PNG, 90, out);
        out.close();

        CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class,
                cropIntent(photo.getPath())).setup().get();
        activity.findViewById(R.id.accept_button).performClick();

        // the save runs on its own thread and closes the screen through the main looper
        long deadline = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds in 20 ms steps, idling the main looper each time so the
        // finish posted from the save thread can run; without the idle, isFinishing would stay
        // false.
        while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(photo.getPath(), shadow.getResultIntent().getStringExtra("image-path"));
        // Four fifths of the 200 by 100 source gives the 160 by 80 checked below.
        Bitmap cropped = BitmapFactory.decodeFile(photo.getPath());
        // the crop starts as the middle four fifths
        assertEquals(160, cropped.getWidth());
        assertEquals(80, cropped.getHeight());
    }

    @Test
    public void noImagePathOrUnreadableFileCancels() {
        CropImageActivity noPath = Robolectric.buildActivity(CropImageActivity.class,
                cropIntent(null)).setup().get();
        // Without image-path, setup alone leaves the activity finishing with a cancelled result.
        assertTrue(noPath.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noPath).getResultCode());

        // A path to a file that was never created cancels the same way.
        CropImageActivity unreadable = Robolectric.buildActivity(CropImageActivity.class,
                cropIntent(new File(folder.getRoot(), "missing.JPG").getPath())).setup().get();
        assertTrue(unreadable.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unreadable).getResultCode());
    }
}
