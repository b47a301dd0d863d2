// Stand-in for play-services-maps (not served before AndroidX): only what the app calls. It draws no map;
// it keeps the camera and markers it is given and calls back as the real map does.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
