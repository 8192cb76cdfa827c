/*
 * Lays out a flat array as rows with a fixed number of columns in a list. The base ArrayAdapter
 * holds one label per row, the row number as text, and builds each row from R.layout.matrix.
 * getView then fills that row's cells from child index 1 onward, inflating any that are missing
 * and handing each one to the subclass's bindItem.
 */
package org.obdarix.util.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.zaldaro.R;

public abstract class MatrixAdapter<T> extends ArrayAdapter<String> {
	
    private static final String[] createIndexLabels(int columns, int totalItemCount) {
        // Ceiling division: 7 items in 3 columns give 3 rows.
        int countOfIndexes = (totalItemCount + columns - 1) / columns;
        String[] result = new String[countOfIndexes];
        for (int i = 0; i < result.length; i++) {
            result[i] = String.valueOf(i);
        }
        return result;
    }

	private final int itemLayoutRes;
	private final T[] items;
	private final int columns;

	public MatrixAdapter(Context context, int itemLayoutRes, int columns, T[] items) {
		super(context, R.layout.matrix, R.id.matrix_text, createIndexLabels(columns, items.length));
		this.itemLayoutRes = itemLayoutRes;
		this.items = items;
		this.columns = columns;
	}

	@Override
	public int getCount() {
		return (items.length + columns - 1) / columns;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout ll = (LinearLayout) super.getView(position, convertView, parent);
		int colOff = columns * position;
		for (int col = 0; col < columns; col++) {
			int i = colOff + col;
			View v;
			// Child 0 of the row is left to the base adapter, so the cell for column col is child
			// col + 1; recycled rows keep the cells already inflated.
			if (ll.getChildCount() > col + 1)
				v = ll.getChildAt(col + 1);
			else {
				LayoutInflater inflater = (LayoutInflater) getContext()
				    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(itemLayoutRes, ll, false);
				ll.addView(v);
			}
			if (i < items.length) {
				v.setVisibility(View.VISIBLE);
				bindItem(v, items[i]);
			} else {
				// Cells past the last item become INVISIBLE rather than GONE, so they still take
				// their space; for example, 7 items in 3 columns leave two empty cells in row 2.
				v.setVisibility(View.INVISIBLE);				
			}
		}
		return ll;
	}

    public T getItemAt(int i) {
        // Indices past the end return null.
        return items.length <= i ? null : items[i];
    }
    
    public int getItemCount() {
        return (items != null) ? items.length : 0;
    }
    
    protected abstract void bindItem(View v, T item);
}
