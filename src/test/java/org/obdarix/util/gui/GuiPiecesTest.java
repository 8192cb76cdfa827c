/*
 * Builds a bare FragmentActivity and puts the library's GUI pieces into it, as a screen would.
 * Rail subclasses RailListFragment, fills a three-row list and opens its context rail on a long
 * press; the rail shows as a second window, and a tap comes back through onContextItemSelected
 * with the pressed row's position. MatrixAdapter is checked for how it splits items into rows of
 * fixed width. CircleProgress is checked for being laid out at the size it was given.
 */
package org.obdarix.util.gui;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaldaro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library's list pieces and progress view as a caller joins them into a screen. */
@RunWith(RobolectricTestRunner.class)
public class GuiPiecesTest {

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own activity.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    public static class Rail extends RailListFragment {
        /**
         * Records "title@position" for each item chosen from the rail.
         */
        final List<String> chosen = new ArrayList<>();

        @Override
        public void onActivityCreated(android.os.Bundle state) {
            super.onActivityCreated(state);
            setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new String[]{"a", "b", "c"}));
            // The row view and its position go to showContextMenu, and its return value becomes
            // the answer to the long click.
            getListView().setOnItemLongClickListener((parent, view, position, id) -> showContextMenu(view, view, position));
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
            menu.add("Edit");
            menu.add("Delete");
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            // The position comes from the menu info the rail attaches to the item, which is the
            // row that was long-pressed.
            chosen.add(item.getTitle() + "@" + ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
            return true;
        }
    }

    @Test
    public void longPressOpensTheRailAndTheChosenItemReachesTheFragmentWithItsRow() {
        Rail rail = new Rail();
        // commitNow attaches the fragment at once, and the idle below runs what onActivityCreated
        // queued.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, rail).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // The window manager's shadow lists every window added, so the rail shows up there as a
        // window of its own.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());

        // Long-presses row 1, the "b" row.
        assertTrue(rail.getListView().getChildAt(1).performLongClick());
        assertEquals(2, windows.getViews().size());
        ViewGroup items = windows.getViews().get(1).findViewById(R.id.context_rail);
        // grip, Edit, Delete, grip
        items.getChildAt(2).performClick();

        // Delete arrived carrying row 1, and the rail window closed afterwards.
        assertEquals("[Delete@1]", rail.chosen.toString());
        assertEquals(1, windows.getViews().size());
    }

    @Test
    public void matrixRowsShowTheirItemsAndTheLastRowHidesItsEmptyCells() {
        // Two items per row over three items gives two rows, and row 1 holds "c" plus one empty
        // cell.
        MatrixAdapter<String> adapter = new MatrixAdapter<String>(activity, android.R.layout.simple_list_item_1, 2, new String[]{"a", "b", "c"}) {
            @Override
            protected void bindItem(View v, String item) {
                ((TextView) v).setText(item);
            }
        };
        // A ListView as the parent gives the row list layout params.
        ViewGroup row = (ViewGroup) adapter.getView(1, null, new android.widget.ListView(activity));
        // The row is measured at exactly 400 px wide, with its height left open.
        row.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(2, adapter.getCount());
        // the row's own label (child 0) leaves the row to the items
        assertEquals(400, row.getChildAt(1).getMeasuredWidth());
        assertEquals("c", ((TextView) row.getChildAt(1)).getText().toString());
        // The cell with no item behind it is INVISIBLE.
        assertEquals(View.INVISIBLE, row.getChildAt(2).getVisibility());
    }

    @Test
    public void circleProgressIsLaidOutAndShown() {
        CircleProgress progress = new CircleProgress(activity);
        // The 100x100 layout params fix the size that is checked below, and the idle lets the
        // layout pass run.
        activity.setContentView(progress, new ViewGroup.LayoutParams(100, 100));
        progress.setValue(5);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(progress.isShown());
        assertEquals(100, progress.getWidth());
    }
}
