// Stand-in for play-services-maps (not served before AndroidX): only what the app calls. It draws no map;
// it keeps the camera and markers it is given and calls back as the real map does.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final ViewGroup mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private OnMapClickListener onMapClickListener;

    /** A tap on the map view is a tap on the map at the camera's target. */
    GoogleMap(ViewGroup mapView) {
        this.mapView = mapView;
        mapView.setOnClickListener(v -> {
            if (onMapClickListener != null) {
                onMapClickListener.onMapClick(cameraPosition.target);
            }
        });
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = new CameraPosition(update.target, update.zoom != null ? update.zoom : cameraPosition.zoom);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Shows the my-location button, which the real map gives the view id 2. */
    public void setMyLocationEnabled(boolean enabled) {
        View button = mapView.findViewById(2);
        if (enabled && button == null) {
            button = new Button(mapView.getContext());
            button.setId(2);
            mapView.addView(button);
        } else if (!enabled && button != null) {
            mapView.removeView(button);
        }
    }
}
