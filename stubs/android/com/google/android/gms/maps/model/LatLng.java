/*
 * Stand-in for com.google.android.gms.maps.model.LatLng: play-services-maps is not served for this code (versions below 17 are not to be had, 17+ needs AndroidX).
 */
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
