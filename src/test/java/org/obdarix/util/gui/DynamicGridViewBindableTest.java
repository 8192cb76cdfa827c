package org.obdarix.util.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Reordering slides by drag: the grid the story editor uses, as the editor drives it. */
@RunWith(RobolectricTestRunner.class)
public class DynamicGridViewBindableTest {

    private void touch(View view, int action, View cell) {
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void dragInEditModeMovesTheItemAndReportsTheDrop() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final DynamicGridViewBindable grid = new DynamicGridViewBindable(activity, null);
        grid.setNumColumns(3);
        grid.setAdapter(new BaseDynamicGridAdapter(activity, Arrays.asList("a", "b", "c", "d"), 3) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = new TextView(getContext());
                view.setText((String) getItem(position));
                view.setLayoutParams(new AbsListView.LayoutParams(100, 100));
                return view;
            }
        });
        final int[] drops = {0};
        grid.setWobbleInEditMode(true);
        grid.setOnDropListener(() -> {
            drops[0]++;
            grid.stopEditMode();
        });
        grid.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        grid.layout(0, 0, 300, 200);

        grid.startEditMode();
        assertTrue(grid.isChecked());
        touch(grid, MotionEvent.ACTION_DOWN, grid.getChildAt(0));
        touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(1));
        touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(2));
        touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(2));

        List<?> items = ((BaseDynamicGridAdapter) grid.getAdapter()).getItems();
        assertEquals(Arrays.asList("b", "c", "a", "d"), items);
        assertEquals(1, drops[0]);
        assertFalse(grid.isChecked());
    }
}
