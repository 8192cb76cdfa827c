/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate: play-services-maps is not served for this code (versions below 17 are not to be had, 17+ needs AndroidX).
 * The place and zoom level a camera move goes to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
