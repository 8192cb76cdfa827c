/*
 * Drawer section header showing one fixed string in the simple header layout, with a caller-given
 * tag on the row view. The string is resolved from a resource once, in the constructor, so it does
 * not follow later resource changes. Its view type is the SIMPLE_HEADER_ITEM ordinal.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldaro.R;
import com.zaldaro.drawer.DrawerListAdapter;

public class SimpleHeaderItem implements DrawerItem {

    String text;
    String tag;

    public SimpleHeaderItem(Context context, int textStringId,String tag) {
        text = context.getResources().getString(textStringId);
        this.tag = tag;
    }

    @Override
    public int getViewType() {
        return DrawerListAdapter.RowType.SIMPLE_HEADER_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.drawer_item_header_simple, parent,
                    false);

        // Looked up by an id from com.vk.sdk.R, not the app's R, so the layout must contain a view
        // with that id.
        final TextView title = (TextView) convertView.findViewById(com.vk.sdk.R.id.text);
        title.setText(text);
        convertView.setTag(tag);
        return convertView;
    }

}
