/*
 * Shows a list row's context menu as a ContextMenuRow instead of the platform's floating menu,
 * keeping at most one open at a time in activeMenuRow. showContextMenu builds the menu through the
 * fragment's onCreateContextMenu and hands it to a new row. Item clicks from the row are passed on
 * to onContextItemSelected. The row is dismissed on an item click, on its own dismissal and when
 * the fragment is destroyed.
 */
package org.obdarix.util.gui;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.lang.reflect.Method;

import unnamed.AnalyticsHelper;

public abstract class RailListFragment extends ListFragment implements ContextMenuRow.OnRailItemClickListener {

	private ContextMenuRow activeMenuRow = null;
	
	@Override
	public void onRailDismissed(ContextMenuRow sender, ContextMenu.ContextMenuInfo menuInfo) {
		if (activeMenuRow == sender){
			dismissActiveMenu();
		}
	}

	/**
	 * Expects activeMenuRow to be set. Clearing the field first means that if dismiss reports back
	 * through onRailDismissed, the sender no longer matches and this method is not entered again.
	 */
	protected void dismissActiveMenu(){
		ContextMenuRow menuRow = activeMenuRow;
		activeMenuRow = null;
		menuRow.dismiss();
	}

	@Override
	public void onRailItemClick(ContextMenuRow sender, ContextMenu.ContextMenuInfo menuInfo, MenuItem item) {
		if (activeMenuRow == sender){
			dismissActiveMenu();
		}
		// forward to this fragment's onContextItemSelected
		onContextItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (activeMenuRow != null){
			dismissActiveMenu();
		}
	}

	protected boolean showContextMenu(View view, final View anchor, int position) {
		boolean result = false;
		if (!getListView().isEnabled() || (activeMenuRow != null)){
			return false;
		}
		ContextMenu menu = null;
		try {
			Class<?>[] cArgs = new Class[1];
			cArgs[0] = Context.class;
			Object[] objCArgs = new Object[1];
			objCArgs[0] = getActivity();
			// The menu builder is an internal platform class, so it is created by reflection with
			// the activity as its context.
			menu = (ContextMenu)Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
					.getConstructor(cArgs).newInstance(objCArgs);
			
			// The id passed is always 0, so only the view and the position identify the row.
			AdapterView.AdapterContextMenuInfo mi = new AdapterView.AdapterContextMenuInfo(view, position, 0);
			onCreateContextMenu(menu, anchor, mi);
			// A menu with no visible items still counts as handled, although no row is shown.
			result = true;
			if (menu.hasVisibleItems()){
				try {
					//need to inject the menuinfo
		            Class<?>[] types = {ContextMenu.ContextMenuInfo.class};
		            // Each item gets the menu info, so onContextItemSelected can read the row
		            // position through item.getMenuInfo() just as it would with a platform context
		            // menu.
		            Method m = Class.forName("com.android.internal.view.menu.MenuItemImpl").getDeclaredMethod("setMenuInfo", types);
		            m.setAccessible(true);
		            Object[] objParams = {mi};
		            int count = menu.size();
		            for (int i = 0; i < count; i += 1)
		            {
		                Object item = menu.getItem(i);
		                m.invoke(item, objParams);
		            }
					// create menurow
					activeMenuRow = new ContextMenuRow(getActivity(), this);
					Rect rect = new Rect();
					view.getGlobalVisibleRect(rect);
					activeMenuRow.show(menu, mi, rect);
				} catch (Exception ex){
					activeMenuRow = null;
					AnalyticsHelper.logError("RAIL", "Exception", ex);
					result = false;
				}
			}
		} catch (Exception ex){
			AnalyticsHelper.logError("RAIL", "Exception", ex);
			result = false;
		} finally {
			if (menu != null){
				menu.clear();
			}
		}
		return result;
	}
	
}
