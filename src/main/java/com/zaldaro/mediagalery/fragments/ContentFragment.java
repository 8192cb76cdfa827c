package com.zaldaro.mediagalery.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zaldaro.R;
import com.zaldaro.mediagalery.activity.MediaGalleryActivity;
import com.zaldaro.mediagalery.content.Content;
import com.zaldaro.mediagalery.content.adapter.ContentAdapter;

import java.util.List;

import unnamed.Album;

/**
 * The grid of one album's photos and videos, read from MediaStore by the album's bucket id.
 * Clicks go to the host activity, which tells this grid apart by its tag "CONTENT_GRID_VIEW_TAG".
 */
public class ContentFragment extends Fragment {

    private static final String ARG_BUCKET_ID = "BUCKET_ID";
    private static final String ARG_NAME = "NAME";

    public static ContentFragment newInstance(Album album) {
        ContentFragment fragment = new ContentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BUCKET_ID, album.getBucketId());
        args.putString(ARG_NAME, album.getName());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Album album = new Album(getActivity());
        album.setBucketId(getArguments().getString(ARG_BUCKET_ID));
        album.setName(getArguments().getString(ARG_NAME));
        List<Content> contents = album.loadContents();

        // items picked before (in this album or on an earlier visit) show as selected
        MediaGalleryActivity activity = (MediaGalleryActivity) getActivity();
        for (Content content : contents)
            content.selected = activity.selectedContent.contains(content);

        GridView gridView = (GridView) inflater.inflate(R.layout.fragment_content, container, false);
        gridView.setAdapter(new ContentAdapter(activity, contents));
        gridView.setOnItemClickListener((AdapterView.OnItemClickListener) activity);
        return gridView;
    }
}
