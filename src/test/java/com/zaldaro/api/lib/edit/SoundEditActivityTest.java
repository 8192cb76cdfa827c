/*
 * Tests the narration screen only through its views and its result: each test builds a slide with
 * EditFixture (an ffmpeg-made video in a temp folder), opens SoundEditActivity with that slide
 * serialized into the start intent, clicks buttons, and checks visibilities, labels and the extras
 * of the intent set on accept. The fixture rule has to run first, because make and videoSlide use
 * its folder and the server property it sets.
 */
package com.zaldaro.api.lib.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.zaldaro.R;
import com.zaldaro.api.lib.data.VideoTranscodingParameters;
import com.zaldaro.api.lib.domain.MediaType;
import com.zaldaro.api.lib.domain.Slide;

import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.BundleUtils;
import unnamed.SlideUtils;

/** The narration screen as the editor starts it: "com.zaldaro.SLIDE" holds the serialized slide. */
@RunWith(RobolectricTestRunner.class)
public class SoundEditActivityTest {

    /**
     * Before each test this starts the temp folder and the stub server; after it, it waits for
     * slide view threads and drains the main looper before deleting both.
     */
    @Rule
    public EditFixture fixture = new EditFixture();

    /**
     * setup() takes the activity through create, start and resume, so its views are laid out
     * before any click; a null slide leaves the SLIDE extra out of the intent.
     */
    private SoundEditActivity open(Slide slide) {
        return Robolectric.buildActivity(SoundEditActivity.class,
                EditFixture.editorIntent(SoundEditActivity.class, slide)).setup().get();
    }

    /**
     * Fails unless the accept button is visible and the click sets RESULT_OK, so every caller also
     * proves that the screen allowed accepting.
     */
    private static Intent accept(SoundEditActivity activity) {
        View accept = activity.findViewById(R.id.accept_button);
        assertEquals(View.VISIBLE, accept.getVisibility());
        accept.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void recordingNarrationReturnsItsPath() throws Exception {
        // Index 3 is the value that must come back as slide_position 3L.
        SoundEditActivity activity = open(fixture.videoSlide(fixture.makeVideo(), 3));
        Button record = activity.findViewById(R.id.audio_record);
        // The first click starts recording, which switches the label to the stop text and shows
        // the recording message.
        record.performClick();
        assertEquals(activity.getString(R.string.record_stop), record.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.record_message_text_view).getVisibility());

        record.performClick();
        // The second click stops recording; the 600 ms of looper time lets delayed posts run
        // before the label is expected back at the record text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(activity.getString(R.string.record_record), record.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.narration_remove).getVisibility());

        Intent result = accept(activity);
        assertEquals(3L, result.getLongExtra("com.zaldaro.slide_position", -1));
        assertTrue(result.getBooleanExtra("com.zaldaro.audio_added", false));
        assertFalse(result.getBooleanExtra("com.zaldaro.audio_removed", true));
        String path = result.getStringExtra("com.zaldaro.AUDIO_PATH");
        // A new recording must be a .3gp file in a folder named audio.
        assertTrue(path, path.endsWith(".3gp") && new File(path).getParentFile().getName().equals("audio"));
        // The default is 0, so reading -1 proves the screen sets -1 as the media id of a fresh
        // recording.
        assertEquals(-1L, result.getLongExtra("com.zaldaro.audio_media_id", 0));
    }

    /** A video slide with a narration of its own, narration.m4a. */
    private Slide narratedSlide() throws Exception {
        Slide slide = fixture.videoSlide(fixture.makeVideo(), 1);
        // A one-second 300 Hz tone becomes the slide's audio ticket, so the screen opens with a
        // narration already present.
        String tone = fixture.make("narration.m4a", "-f", "lavfi", "-i", "sine=frequency=300", "-t", "1");
        slide.audio = SlideUtils.createTicket(slide, "m4a", MediaType.Audio, tone, null);
        return slide;
    }

    @Test
    public void removingNarrationIsReported() throws Exception {
        SoundEditActivity activity = open(narratedSlide());

        View remove = activity.findViewById(R.id.narration_remove);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        // Removal hides the button as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, remove.getVisibility());

        Intent result = accept(activity);
        assertTrue(result.getBooleanExtra("com.zaldaro.audio_removed", false));
        assertFalse(result.getBooleanExtra("com.zaldaro.audio_added", true));
    }

    @Test
    public void recordingOverNarrationWritesANewFile() throws Exception {
        Slide slide = narratedSlide();
        SoundEditActivity activity = open(slide);
        Button record = activity.findViewById(R.id.audio_record);
        record.performClick();
        record.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        String path = accept(activity).getStringExtra("com.zaldaro.AUDIO_PATH");
        // Recording over an existing narration yields a new path instead of reusing narration.m4a.
        assertTrue(path, path.endsWith(".3gp") && !path.endsWith("narration.m4a"));

        // stopped, then left before the recording is saved
        ActivityController<SoundEditActivity> controller = Robolectric.buildActivity(SoundEditActivity.class,
                EditFixture.editorIntent(SoundEditActivity.class, slide)).setup();
        record = controller.get().findViewById(R.id.audio_record);
        record.performClick();
        record.performClick();
        // Pausing right after stop leaves the screen before the recording is saved; there is no
        // assertion here, so the test only requires that nothing throws.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void mutingTheVideoKeepsItsTrimRange() throws Exception {
        Slide slide = fixture.videoSlide(fixture.makeVideo(), 0);
        VideoTranscodingParameters params = slide.video.getVideoParameters();
        // Width 1000 and height 3000 are expected back as trim_start 1000 and trim_end 3000.
        params.width = 1000;
        params.height = 3000;
        slide.video.transcodingData = BundleUtils.toByteArray(params);
        SoundEditActivity activity = open(slide);

        Button mute = activity.findViewById(R.id.remove_audio);
        assertEquals(View.VISIBLE, mute.getVisibility());
        mute.performClick();
        assertEquals(activity.getString(R.string.unmute), mute.getText().toString());

        Intent result = accept(activity);
        assertTrue(result.getBooleanExtra("com.zaldaro.remove_audio_changed", false));
        assertTrue(result.getBooleanExtra("com.zaldaro.remove_audio", false));
        assertEquals(1000, result.getIntExtra("com.zaldaro.trim_start", -1));
        assertEquals(3000, result.getIntExtra("com.zaldaro.trim_end", -1));
    }

    @Test
    public void unreadableVideoOrNoSlideOffersNoMute() {
        // The codec path names a file that is never created. Both this slide and a null slide must
        // hide the mute and narration-remove buttons, and cancel must still give RESULT_CANCELED.
        Slide missing = fixture.videoSlide(new File(fixture.dir.getRoot(), "missing.mp4").getPath(), 0);
        for (Slide slide : new Slide[] {missing, null}) {
            SoundEditActivity activity = open(slide);
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.remove_audio).getVisibility());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.narration_remove).getVisibility());
            activity.findViewById(R.id.cancel_button).performClick();
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        }
    }
}
