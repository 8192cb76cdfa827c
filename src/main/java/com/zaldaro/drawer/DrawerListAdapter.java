/*
 * Feeds a list of DrawerItem objects to a list view. Each item reports its own view type and
 * builds or rebinds its own row view, and the adapter only passes along one shared LayoutInflater.
 */
package com.zaldaro.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import unnamed.DrawerItem;

/**
 * Custom Navigation Drawer List Adapter.
 */
public class DrawerListAdapter extends ArrayAdapter<DrawerItem> {

  public enum RowType {
    SIMPLE_CELL_ITEM,
    SOCIAL_ACCOUNT_CELL_ITEM,
    CLEAR_CACHE_ITEM,
    SIMPLE_HEADER_ITEM,
    ABOUT_HEADER_ITEM,
    PROFILE_HEADER_ITEM,
    SOCIAL_NETWORKS_HEADER_ITEM
  }

  private LayoutInflater inflater;

  public DrawerListAdapter(Context context, List<DrawerItem> drawerItems) {
    // The layout resource is 0 because getView is overridden and ArrayAdapter's default row
    // inflation is never used.
    super(context, 0, drawerItems);
    inflater = LayoutInflater.from(context);
  }

  @Override
  public int getViewTypeCount() {
    // Seven types, one per RowType constant; each item's getViewType must fall in 0 to 6 for list
    // view recycling to work.
    return RowType.values().length;
  }

  @Override
  public int getItemViewType(int position) {
    return getItem(position).getViewType();
  }

  @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // The list view only passes a convertView of the same view type, so the item can reuse it
        // safely.
        return getItem(position).getView(inflater, convertView, parent);
	}
}
