/*
 * Stand-in for com.google.android.gms.maps.model.Marker: play-services-maps is not served for this code (versions below 17 are not to be had, 17+ needs AndroidX).
 * A marker placed on the map, with whether its info window is open.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final MarkerOptions options;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public void showInfoWindow() {
        infoWindowShown = options.title != null;
    }
}
