/*
 * Turns a list of Selectable entries into rows of two kinds. Entries whose isSelectable() is true
 * are drawn as single-label section rows with click and long-click turned off. All other entries
 * are drawn as title/subtitle rows. Both layouts come from the constructor, with list_item_section
 * and list_item_entry as the defaults, and getView picks one per position.
 */
package org.obdarix.util.gui.sectionlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaldaro.R;

import java.util.ArrayList;

import unnamed.LabelItem;
import unnamed.PairItem;
import unnamed.Selectable;

public class EntryAdapter
        extends ArrayAdapter<Selectable> {

    private final int sectionLayoutRes;
    private final int entryLayoutRes;
    /**
     * Same list passed to the superclass; getView reads positions straight from it.
     */
    private ArrayList<Selectable> entries;
    private LayoutInflater inflater;
    private Context context;

    public EntryAdapter(Context context, ArrayList<Selectable> items) {
        this(context, R.layout.list_item_section, R.layout.list_item_entry, items);
    }

    public EntryAdapter(Context context,
            int sectionLayoutRes,
            int entryLayoutRes,
            ArrayList<Selectable> items) {
        super(context, 0, items);
        this.context = context;
        this.entries = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.sectionLayoutRes = sectionLayoutRes;
        this.entryLayoutRes = entryLayoutRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A null entry skips both branches, so getView returns convertView unchanged, which may
        // itself be null.
        final Selectable i = entries.get(position);

        if (i != null) {
            // check if it is a section header or an item

            if (i.isSelectable()) {
                // Entries whose isSelectable() is true must be LabelItem instances or this cast
                // throws ClassCastException; the else branch likewise requires a PairItem.
                LabelItem section = (LabelItem) i;
                // Every non-null entry gets a newly inflated view; convertView is not reused.
                v = inflater.inflate(sectionLayoutRes, null);
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);

                final TextView sectionView = TextView.class
                        .cast(v.findViewById(R.id.list_item_section_text));
                sectionView.setText(section.getLabel());
            } else {
                PairItem item = (PairItem) i;
                v = inflater.inflate(entryLayoutRes, null);

                final TextView title = TextView.class.cast(v.findViewById(R.id.list_item_entry_title));
                final TextView subtitle = TextView.class.cast(
                        v.findViewById(R.id.list_item_entry_subtitle));

                // A missing view id or a null field leaves the inflated layout's own text in
                // place.
                if ((title != null) && (item.first != null)) {
                    title.setText(item.first);
                }
                if ((subtitle != null) && (item.second != null)) {
                    subtitle.setText(item.second);
                }
            }
        }
        return v;
    }

}
