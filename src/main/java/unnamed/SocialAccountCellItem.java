/*
 * Drawer row for one social account. It shows the username and network icon and tags the row view
 * with the SocialNetwork value itself rather than a string, so code reading the tag gets the
 * network object. Its view type is the SOCIAL_ACCOUNT_CELL_ITEM ordinal.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldaro.R;
import com.zaldaro.api.lib.domain.SocialNetwork;
import com.zaldaro.drawer.DrawerListAdapter;

public class SocialAccountCellItem implements DrawerItem {

    String username;
    Drawable icon;
    SocialNetwork network;

    public SocialAccountCellItem(String username, Drawable icon,SocialNetwork network) {
        this.username = username;
        this.icon = icon;
        this.network = network;
    }

    @Override
    public int getViewType() {
        return DrawerListAdapter.RowType.SOCIAL_ACCOUNT_CELL_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        // A non-null convertView is reused without checking its layout, so it must come from a row
        // of the same view type. Both the text and the icon are rebound on every call.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.drawer_item_cell_social_account, parent, false);

        ((TextView) convertView.findViewById(R.id.username_text_view)).setText(username);
        ((ImageView) convertView.findViewById(R.id.social_icon)).setImageDrawable(icon);
        convertView.setTag(network);
        return convertView;
    }
}
