/*
 * Drives the trim screen under Robolectric with slides made by the fixture rule. Each test starts
 * the activity from the editor intent and waits for the progress dialog to close. It then inspects
 * the range frame and the accept and cancel buttons. The drag helper sends one down, move and up
 * sequence to the range bar, so the selection changes without real touch input. The tests check
 * the result intent after accepting, that a pause and resume keeps a single range bar, and that a
 * null or missing video gives no range and cancels without a result intent.
 */
package com.zaldaro.api.lib.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zaldaro.R;
import com.zaldaro.api.lib.domain.Slide;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The trim screen as the editor starts it: "com.zaldaro.SLIDE" holds the serialized slide. */
@RunWith(RobolectricTestRunner.class)
public class TrimActivityTest {

    /**
     * JUnit builds a new test instance, and so a new fixture, for every test method, so slides and
     * videos from one test do not carry over to the next.
     */
    @Rule
    public EditFixture fixture = new EditFixture();

    /**
     * The gesture runs along the bar's vertical middle: with the 60 px layout used below, y is 60
     * / 2 = 30. The bar must be measured and laid out first, otherwise getHeight is 0 and the
     * touches land on its top edge.
     */
    private static void drag(View bar, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // The move and up events step 10 and 20 ms past the shared down time, so the sequence
        // reads as one continuous gesture.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void draggingTheRangeReturnsItWithTheFirstFrame() throws Exception {
        // The slide sits at position 2, and the result intent is expected to echo that position
        // back as a long.
        Slide slide = fixture.videoSlide(fixture.makeVideo(), 2);
        // setup runs the lifecycle through resume and makes the activity visible, so frame
        // extraction has already begun when the test goes on.
        ActivityController<TrimActivity> controller = Robolectric.buildActivity(TrimActivity.class,
                EditFixture.editorIntent(TrimActivity.class, slide)).setup();
        TrimActivity activity = controller.get();
        // the frames at the stored range are extracted first, under a progress dialog
        EditFixture.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        FrameLayout frame = activity.findViewById(R.id.trim_range_frame);
        assertEquals(1, frame.getChildCount());
        View bar = frame.getChildAt(0);
        // No layout pass reaches the bar here, so it is measured and laid out by hand at 400 by 60
        // px; drag coordinates are in that 400 px width.
        bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 400, 60);

        // The drag goes from x 0 to x 200, half of the width, which the asserts below expect to
        // move the start into the 1000 to 2500 ms window and leave the end at 3500.
        drag(bar, 0, 200);
        View accept = activity.findViewById(R.id.accept_button);
        // The accept button only turns visible once the drag is handled, so the test idles until
        // then instead of clicking at once.
        EditFixture.idleUntil(() -> accept.getVisibility() == View.VISIBLE);
        accept.performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals(2L, result.getLongExtra("com.zaldaro.slide_position", -1));
        assertTrue(result.getBooleanExtra("com.zaldaro.trimmed", false));
        int start = result.getIntExtra("com.zaldaro.trim_start", -1);
        // The start comes from a touch position mapped to time, so it is checked against a window
        // rather than an exact value.
        assertTrue("start " + start, start > 1000 && start < 2500);
        assertEquals(3500, result.getIntExtra("com.zaldaro.trim_end", -1));
        assertTrue(new File(result.getStringExtra("com.zaldaro.FIRST_IMAGE")).length() > 0);
    }

    @Test
    public void aPauseKeepsTheOneRangeBar() throws Exception {
        Slide slide = fixture.videoSlide(fixture.makeVideo(), 2);
        ActivityController<TrimActivity> controller = Robolectric.buildActivity(TrimActivity.class,
                EditFixture.editorIntent(TrimActivity.class, slide)).setup();
        EditFixture.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // A resume can bring the progress dialog back, so the test waits for it again before
        // counting children; a count of one means no second bar was added.
        controller.pause().resume();
        EditFixture.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        FrameLayout frame = controller.get().findViewById(R.id.trim_range_frame);
        assertEquals(1, frame.getChildCount());
    }

    @Test
    public void noSlideOrUnreadableVideoOffersNoRange() throws Exception {
        // The path is under the temporary root but never written, so the slide points at an
        // unreadable video.
        Slide missing = fixture.videoSlide(new File(fixture.dir.getRoot(), "missing.mp4").getPath(), 0);
        // A null slide and the missing file must both give an empty range frame, an INVISIBLE (not
        // GONE) accept button, and a cancel with no result intent at all.
        for (Slide slide : new Slide[] {null, missing}) {
            TrimActivity activity = Robolectric.buildActivity(TrimActivity.class,
                    EditFixture.editorIntent(TrimActivity.class, slide)).setup().get();
            assertEquals(0, ((FrameLayout) activity.findViewById(R.id.trim_range_frame)).getChildCount());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.accept_button).getVisibility());
            activity.findViewById(R.id.cancel_button).performClick();
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            assertFalse(shadowOf(activity).getResultIntent() != null);
        }
    }
}
