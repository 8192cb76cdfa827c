/*
 * Contract for a drawer row: an adapter view type number and a method that builds or refreshes the
 * row view.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface DrawerItem {

    public int getViewType();

    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent);

}
