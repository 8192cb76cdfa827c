/*
 * Drawer row showing one fixed string in the simple cell layout, with a caller-given tag on the
 * row view. The string is resolved from a resource once, when the item is constructed. Its view
 * type is the SIMPLE_CELL_ITEM ordinal.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldaro.R;
import com.zaldaro.drawer.DrawerListAdapter;

public class SimpleCellItem implements DrawerItem {

    String text;
    String tag;

    public SimpleCellItem(Context context, int textStringId,String tag) {
        text = context.getResources().getString(textStringId);
        this.tag = tag;
    }

    @Override
    public int getViewType() {
        return DrawerListAdapter.RowType.SIMPLE_CELL_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.drawer_item_cell_simple, parent, false);

        // The TextView is found by an id from com.vk.sdk.R, not the app's R, so the inflated
        // layout must contain a view with that id.
        final TextView title = (TextView) convertView.findViewById(com.vk.sdk.R.id.text);
        title.setText(text);
        convertView.setTag(tag);
        return convertView;
    }

}
