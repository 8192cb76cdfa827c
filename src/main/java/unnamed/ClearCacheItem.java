/*
 * Drawer row that writes a preformatted cache-size string into the clear cache layout and tags the
 * row view with a caller-given string. Its view type is the CLEAR_CACHE_ITEM ordinal.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldaro.R;
import com.zaldaro.drawer.DrawerListAdapter;

public class ClearCacheItem implements DrawerItem {

    String cacheSize;
    String tag;

    public ClearCacheItem(String cacheSize,String tag) {
        this.cacheSize = cacheSize;
        this.tag = tag;
    }

    @Override
    public int getViewType() {
        return DrawerListAdapter.RowType.CLEAR_CACHE_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        // A non-null convertView is reused without checking its layout, so it must come from a row
        // of the same view type.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.drawer_item_cell_clear_cache, parent, false);

        ((TextView) convertView.findViewById(R.id.cache_size_text_view)).setText(cacheSize);
        convertView.setTag(tag);
        return convertView;
    }

}
