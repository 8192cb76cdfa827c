/*
 * Drives RangeSeekBar with touch events built by hand on a bar laid out 1000 px wide, and logs
 * every listener call in order. With notify-while-dragging on, each move reports the current
 * range. The log checks that a drag is bracketed by start and stop, and that the end thumb stops
 * at the start thumb.
 */
package org.obdarix.util.gui;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The range bar as TrimActivity sets it up: 0..9500 ms, notify while dragging, a stored start.
 */
@RunWith(RobolectricTestRunner.class)
public class RangeSeekBarTest {

    private final List<String> events = new ArrayList<>();

    /**
     * The event goes at height/2 on the given x and straight to onTouchEvent, and is recycled
     * afterwards because obtain takes it from a pool.
     */
    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void draggingTheEndThumbReportsTheRangeWhileDraggingAndOnRelease() {
        // An Integer range of 0 to 9500, which TrimActivity treats as milliseconds.
        RangeSeekBar<Integer> bar = new RangeSeekBar<Integer>(0, 9500, RuntimeEnvironment.getApplication());
        bar.setNotifyWhileDragging(true);
        // The start thumb sits at 1900 before any touch.
        bar.setSelectedMinValue(1900);
        bar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                events.add(minValue + "-" + maxValue);
            }

            @Override
            public void onStartTrackingTouch() {
                events.add("start");
            }

            @Override
            public void onStopTrackingTouch() {
                events.add("stop");
            }
        });
        bar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The layout sets the width that pixels are mapped to values against.
        bar.layout(0, 0, 1000, bar.getMeasuredHeight());
        // the thumbs sit thumbRadius in from each end, so the track runs from r to 1000 - r
        float r = 12 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        float track = 1000 - 2 * r;

        // Pressing at 1000 - r lands on the end thumb, which is at 9500.
        touch(bar, MotionEvent.ACTION_DOWN, 1000 - r);
        // The middle of the track maps to 9500 / 2 = 4750.
        touch(bar, MotionEvent.ACTION_MOVE, r + track / 2);
        // the end thumb cannot pass the start thumb
        touch(bar, MotionEvent.ACTION_UP, r);

        // The down event logs only "start"; the move reports 1900-4750, and the release at value 0
        // is held at the start thumb, so it reports 1900-1900.
        assertEquals("[start, 1900-4750, 1900-1900, stop]", events.toString());
    }
}
