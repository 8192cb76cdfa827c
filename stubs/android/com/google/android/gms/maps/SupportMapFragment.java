/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment: play-services-maps is not served for this code (versions below 17 are not to be had, 17+ needs AndroidX).
 * Shows an empty view where the map would be drawn and hands out one GoogleMap that keeps what
 * the app sets on it.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public final GoogleMap getMap() {
        return map;
    }
}
