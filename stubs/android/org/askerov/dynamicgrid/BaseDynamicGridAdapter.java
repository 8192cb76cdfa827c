/*
 * Stand-in for org.askerov.dynamicgrid.BaseDynamicGridAdapter of the DynamicGrid library, which no
 * registry here serves. Written from the app's callers: an adapter over its own copy of the items
 * that DynamicGridView reorders when an item is dragged; subclasses make the views.
 */
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDynamicGridAdapter extends BaseAdapter {

    private final Context context;
    private final List<Object> items = new ArrayList<Object>();

    /** columnCount: the grid's own numColumns lays the cells out. */
    protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
        this.context = context;
        this.items.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The items in their current order. */
    public List<Object> getItems() {
        return items;
    }

    public Context getContext() {
        return context;
    }

    /** Moves the item at originalPosition to newPosition. */
    public void reorderItems(int originalPosition, int newPosition) {
        items.add(newPosition, items.remove(originalPosition));
        notifyDataSetChanged();
    }
}
