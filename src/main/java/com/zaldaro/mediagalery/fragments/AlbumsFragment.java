package com.zaldaro.mediagalery.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zaldaro.R;
import com.zaldaro.mediagalery.album.adapter.AlbumAdapter;

import unnamed.AlbumProvider;

/**
 * The grid of albums. Clicks go to the host activity, which tells this grid apart by its tag
 * "ALBUMS_GRID_VIEW_TAG" and indexes the provider's albums by position.
 */
public class AlbumsFragment extends Fragment {

    private AlbumProvider albumProvider;

    public static AlbumsFragment newInstance(AlbumProvider albumProvider) {
        AlbumsFragment fragment = new AlbumsFragment();
        fragment.albumProvider = albumProvider;
        // the provider cannot go into the arguments, so the instance is kept across recreation
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView gridView = (GridView) inflater.inflate(R.layout.fragment_albums, container, false);
        gridView.setAdapter(new AlbumAdapter(getActivity(), albumProvider.getAlbums()));
        gridView.setOnItemClickListener((AdapterView.OnItemClickListener) getActivity());
        return gridView;
    }
}
