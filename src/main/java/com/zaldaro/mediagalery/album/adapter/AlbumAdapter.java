/*
 * Feeds albums to a grid, binding each one to an AlbumGridItem inflated from the album grid
 * layout.
 */
package com.zaldaro.mediagalery.album.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zaldaro.R;

import java.util.List;

import unnamed.Album;

public class AlbumAdapter extends ArrayAdapter<Album> {

	private Context context;

	public AlbumAdapter(Context context, List<? extends Album> albums) {
		super(context, R.layout.album_grid_item, (List<Album>) albums);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AlbumGridItem root;

		// A recycled view is rebound instead of inflated again; the cast needs the layout root to
		// be an AlbumGridItem, and setAlbum cancels any cover load left over from the view's
		// previous album.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			root = (AlbumGridItem) inflater.inflate(R.layout.album_grid_item, parent,
			                                        false);
		} else
			root = (AlbumGridItem) convertView;

		root.setAlbum(getItem(position));

		return root;
	}
}
