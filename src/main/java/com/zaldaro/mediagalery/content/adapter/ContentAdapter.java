/*
 * Turns a list of Content into grid cells, reusing a recycled cell when the grid offers one and
 * rebinding it to the item at the position.
 */
package com.zaldaro.mediagalery.content.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zaldaro.R;
import com.zaldaro.mediagalery.content.Content;

import java.util.List;

/**
 * Binds photos and videos to reusable ContentGridItem cells.
 */
public class ContentAdapter extends ArrayAdapter<Content> {

    public ContentAdapter(Context context, List<Content> contents) {
        super(context, R.layout.content_grid_item, contents);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContentGridItem root;

        // The cast assumes content_grid_item inflates to a ContentGridItem.
        if (convertView == null)
            root = (ContentGridItem) LayoutInflater.from(getContext())
                    .inflate(R.layout.content_grid_item, parent, false);
        else
            root = (ContentGridItem) convertView;

        // setContent also cancels the cell's earlier thumbnail load, so a reused cell does not
        // show the previous item's image.
        root.setContent(getItem(position));

        return root;
    }
}
