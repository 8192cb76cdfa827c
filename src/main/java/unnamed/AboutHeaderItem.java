/*
 * Drawer row that shows a version string on a button in the about header layout and tags the row
 * view with a caller-given string. Its view type is the ABOUT_HEADER_ITEM ordinal.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zaldaro.R;
import com.zaldaro.drawer.DrawerListAdapter;

public class AboutHeaderItem implements DrawerItem {

    String versionText;
    String tag;

    public AboutHeaderItem(String versionText,String tag) {
        this.versionText = versionText;
        this.tag = tag;
    }

    @Override
    public int getViewType() {
        return DrawerListAdapter.RowType.ABOUT_HEADER_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        // A non-null convertView is reused without checking its layout, so it must come from a row
        // of the same view type.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.drawer_item_header_about, parent, false);

        ((Button) convertView.findViewById(R.id.version_button)).setText(versionText);
        convertView.setTag(tag);
        return convertView;
    }

}
