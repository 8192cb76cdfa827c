/*
 * Drawer header whose button runs the caller's addListener. The row view carries a caller-given
 * string tag and uses the SOCIAL_NETWORKS_HEADER_ITEM ordinal as its view type.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zaldaro.R;
import com.zaldaro.drawer.DrawerListAdapter;

public class SocialNetworksHeaderItem implements DrawerItem {

    View.OnClickListener addListener;
    String tag;

    public SocialNetworksHeaderItem(View.OnClickListener addListener,String tag) {
        this.addListener = addListener;
        this.tag = tag;
    }

    @Override
    public int getViewType() {
        return DrawerListAdapter.RowType.SOCIAL_NETWORKS_HEADER_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        // A non-null convertView is reused as is; the listener is set again on every call, so a
        // recycled view runs this item's listener.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.drawer_item_header_social_networks, parent, false);

        ((Button) convertView.findViewById(R.id.add_social_button)).setOnClickListener(addListener);
        convertView.setTag(tag);
        return convertView;
    }

}
