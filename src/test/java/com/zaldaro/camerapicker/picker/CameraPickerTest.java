/*
 * Runs the camera picker inside a small AppCompat host under Robolectric and checks that each
 * dialog choice ends in a camera intent started for a result. Host builds its CameraPicker with
 * request code 1 for photos and 2 for video, and routes the dialog listener's callbacks to
 * takePhoto or recordVideo. The choose helper opens the dialog, clicks one button and idles the
 * main looper after each step so fragment transactions and click handlers run. The test then acts
 * as the camera: it writes bytes into the output file, asks the picker for the captured Uri, and
 * checks the media scanner broadcast that follows.
 */
package com.zaldaro.camerapicker.picker;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;

import com.zaldaro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera picker as the editor uses it: the Photo/Video dialog, then the host's camera reached
 * by intent.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPickerTest {

    /** Drives the picker the way StoryEditActivity does (request codes 1 and 2). */
    public static class Host extends AppCompatActivity implements PhotoVideoDialogFragment.Listener {
        /**
         * Created in onCreate and read both by the listener callbacks and by the test, so it
         * exists before the dialog can be shown.
         */
        CameraPicker cameraPicker;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so that AppCompat and the dialog fragment
            // inflate with it.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            // 1 and 2 are the request codes the test later reads back from the started intents.
            cameraPicker = new CameraPicker(this, 1, 2);
        }

        @Override
        public void onPhotoRequested() {
            cameraPicker.takePhoto();
        }

        @Override
        public void onVideoRequested() {
            cameraPicker.recordVideo();
        }
    }

    private static void choose(Host host, int buttonId) {
        host.cameraPicker.showPicker();
        // Idling runs the pending fragment transaction so the dialog is attached and can be found
        // by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        PhotoVideoDialogFragment dialog = (PhotoVideoDialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag(CameraPicker.PHOTO_VIDEO_DIALOG_TAG);
        dialog.getDialog().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the click the dialog must be on its way out, either still being removed or already
        // detached.
        assertTrue(dialog.isRemoving() || !dialog.isAdded());
    }

    @Test
    public void photoGoesToTheCameraWithAnOutputFileAndComesBackAsItsUri() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ShadowActivity shadow = shadowOf(host);

        choose(host, R.id.photo_button);
        ShadowActivity.IntentForResult photo = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.intent.getAction());
        assertEquals(1, photo.requestCode);
        // EXTRA_OUTPUT holds a file Uri, so getPath gives the path the camera is meant to write.
        Uri output = photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File captured = new File(output.getPath());
        assertTrue(captured.getName().startsWith("IMG_") && captured.getName().endsWith(".jpg"));

        // the host's camera writes the photo, then the editor asks for it
        FileOutputStream out = new FileOutputStream(captured);
        out.write(new byte[]{1, 2, 3});
        out.close();
        // The file is filled before the Uri is asked for, and the lines after this check that the
        // call also sent a scan broadcast for the same Uri.
        assertEquals(Uri.fromFile(captured), host.cameraPicker.getCapturedUri());
        List<Intent> broadcasts = shadowOf((Application) host.getApplicationContext()).getBroadcastIntents();
        // The last broadcast is taken because others may have been sent earlier in the run.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(captured), scan.getData());
        captured.delete();

        choose(host, R.id.video_button);
        ShadowActivity.IntentForResult video = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.intent.getAction());
        assertEquals(2, video.requestCode);
        // Unlike the photo, the video intent carries no output file.
        assertFalse(video.intent.hasExtra(MediaStore.EXTRA_OUTPUT));
    }
}
