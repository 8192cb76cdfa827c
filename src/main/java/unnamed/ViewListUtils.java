/*
 * Small helpers for reordering items in a list and for finding the midpoint of a view's size.
 */
package unnamed;

import android.view.View;

import java.util.ArrayList;

public class ViewListUtils {


    /**
     * The insert index counts in the list after removal: moving index 0 to 2 in [a,b,c] gives
     * [b,c,a].
     */
    public static void moveItem(final ArrayList array, int oldIndex, final int newIndex) {
        array.add(newIndex, array.remove(oldIndex));
    }

    public static void swapItems(final ArrayList array, int oldIndex, int newIndex) {
        Object oldItem = array.get(oldIndex);
        array.set(oldIndex, array.get(newIndex));
        array.set(newIndex, oldItem);
    }

    /**
     * Half the width measured from the view's own left edge, not a position in the parent; integer
     * division happens first, so a width of 5 gives 2.0.
     */
    public static float getCenterX(View item) {
        return Math.abs((item.getRight() - item.getLeft()) / 2);
    }

    public static float getCenterY(View item) {
        return Math.abs((item.getBottom() - item.getTop()) / 2);
    }

}
