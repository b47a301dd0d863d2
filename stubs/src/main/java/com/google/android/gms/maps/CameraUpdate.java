// Stand-in for play-services-maps (not served before AndroidX): only what the app calls. It draws no map;
// it keeps the camera and markers it is given and calls back as the real map does.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A move of the camera: to a target, and to a zoom unless it is null. */
public final class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
