/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory: play-services-maps is not served for this code (versions below 17 are not to be had, 17+ needs AndroidX).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
