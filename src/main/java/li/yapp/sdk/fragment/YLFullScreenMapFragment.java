/*
 * Shows a full-screen Google map with one marker per geo link found in a shop feed fetched on
 * every resume, and can also center on or show the device's last known location. Three
 * asynchronous sources meet here: the map-ready callback, the feed response and the
 * GoogleApiClient connection. Each path checks the state the others fill in (googleMap, shopJson,
 * isConnected), so the map is drawn once its inputs exist, whichever arrives last. The arguments
 * bundle supplies link_href, zoomSize, the currentLocationOption bit flags and optional
 * centerLocationLat/Lng.
 */
package li.yapp.sdk.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import io.reactivex.disposables.Disposable;

import javax.inject.Inject;

import li.yapp.sdk.R;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLShopJSON;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.rx.request.RequestObservable;

import okhttp3.OkHttpClient;

public class YLFullScreenMapFragment extends YLSupportMapFragment implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Bit flags combined in the currentLocationOption argument; for example the value 3 sets both,
     * so both booleans below become true.
     */
    public static int UseCurrentLocationAsCenterLocation = 1 << 0;
    public static int ShowCurrentLocationWithoutButton = 1 << 1;
    /**
     * When true, updateMap centers the camera on lastLocation, ignoring argument and feed
     * coordinates, and the map is drawn only through updateCurrentLocation.
     */
    private boolean useCurrentLocationAsCenter;
    /**
     * When true, drawing waits for the location path instead of calling updateMap directly, and
     * updateMap hides the view with id 2.
     */
    private boolean showCurrentLocation;

    private String linkHref;
    /**
     * Zoom used by both centering branches of updateMap; it is 13 when the argument is absent.
     */
    private float zoomSize;
    @Inject
    OkHttpClient okHttpClient;

    @Inject
    RequestCacheObservable requestCacheObservable;
    Disposable requestDisposable;
    /**
     * Latest feed response; it is null until the first request returns, and updateMap ignores
     * null, so earlier draw attempts do nothing.
     */
    YLShopJSON shopJson;

    /**
     * Assigned in onMapReady; while it is null, updateMap draws nothing and updateCurrentLocation
     * skips the redraw.
     */
    GoogleMap googleMap;
    private GoogleApiClient googleApiClient;
    /**
     * Written only by updateCurrentLocation, after a null check, and read by updateMap when
     * useCurrentLocationAsCenter is set.
     */
    private Location lastLocation;
    /**
     * Explicit center, which takes precedence over the first feed coordinate; it comes from the
     * arguments or, with useCurrentLocationAsCenter, from lastLocation.
     */
    private LatLng centerLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Bundle b = getArguments();
        // getArguments() must not be null here, so the fragment has to be created with an
        // arguments bundle.
        linkHref = b.getString("link_href");

        // The client is only built here. The map-ready and response callbacks below call connect() when
        // the client is not connected, and onConnected then calls updateCurrentLocation.
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks)this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener)this)
                .build();
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                // Starting camera position, shown until updateMap moves the camera using feed or
                // location data.
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(35.68949890136719, 139.69200134277344)));
                // When the client is not connected, it connects and the location update is left to onConnected.
                // Otherwise the update runs now.
                if (!googleApiClient.isConnected()) {
                    googleApiClient.connect();
                } else {
                    updateCurrentLocation();
                }
                // With neither location flag set, drawing happens here in case the feed arrived
                // before the map; if shopJson is still null, updateMap returns and the response
                // callback draws later.
                if (!useCurrentLocationAsCenter && !showCurrentLocation) {
                    updateMap(shopJson);
                }
            }
        });

        zoomSize = b.getFloat("zoomSize", 13);
        int option = b.getInt("currentLocationOption", 0);
        // A result above zero means the bit is set; for example option 2 gives
        // useCurrentLocationAsCenter false and showCurrentLocation true.
        useCurrentLocationAsCenter = (option & UseCurrentLocationAsCenterLocation) > 0;
        showCurrentLocation = (option & ShowCurrentLocationWithoutButton) > 0;

        ((YLApplication)getActivity().getApplication()).getApplicationComponent().inject(this);
        ((YLApplication)getActivity().getApplication()).getApplicationComponent().inject(requestCacheObservable);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // This runs on every stop. The next onResume's response callback connects again if it is not
        // connected.
        googleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Disposing stops a pending feed request from delivering to its callbacks after the
        // fragment is destroyed.
        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
        }
        // The client is built only in onCreateView, so it can be null if the fragment is destroyed
        // before its view was created.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A request still in flight from an earlier resume is dropped, so only the latest response
        // sets shopJson.
        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
        }
        requestDisposable = new RequestObservable<>(
                linkHref,
                YLShopJSON.class,
                (res) -> {
                    shopJson = res;
                    // Current-location centering always goes through updateCurrentLocation, which
                    // needs a connected client and calls updateMap itself.
                    if (useCurrentLocationAsCenter) {
                        if (!googleApiClient.isConnected()) {
                            googleApiClient.connect();
                        } else {
                            updateCurrentLocation();
                        }
                    } else {
                        Bundle b = getArguments();
                        // Both keys are required; if only one is present, centerLocation keeps its
                        // previous value, which starts as null.
                        if (b.containsKey("centerLocationLat") && b.containsKey("centerLocationLng")) {
                            double lat = b.getDouble("centerLocationLat");
                            double lng = b.getDouble("centerLocationLng");
                            centerLocation = new LatLng(lat, lng);
                        }
                        // Showing the current location also routes through the client; otherwise
                        // the map is drawn straight from the response.
                        if (showCurrentLocation) {
                            if (!googleApiClient.isConnected()) {
                                googleApiClient.connect();
                            } else {
                                updateCurrentLocation();
                            }
                        } else {
                            updateMap(res);
                        }
                    }
                },
                e -> {
                    // On failure shopJson keeps its previous value, so the map keeps whatever it
                    // last drew.
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
                }
        ).request(getActivity(), requestCacheObservable);
    }

    /**
     * Parses a "geo:lat,lon" link into a LatLng and returns null for anything else. For example,
     * "geo:35.1,139.2" splits into "geo" and "35.1,139.2", then into 35.1 and 139.2. Other
     * schemes, a missing colon or comma, or a blank part give null; non-numeric parts make
     * Double.parseDouble throw NumberFormatException.
     */
    public LatLng parseForGeo(String url) {
        LatLng geo = null;
        String[] array = url.split(":", 2);
        if(array.length != 2) {
            return null;
        }
        String scheme = array[0];
        if (!scheme.equals("geo")) {
            return null;
        }
        String position = array[1];

        String[] array2 = position.split(",", 2);
        if( array2.length != 2)
        {
            return null;
        }
        // Blank parts are rejected here because Double.parseDouble would throw on them.
        if( array2[0].trim().equals("")||array2[1].trim().equals(""))
        {
            return null;
        }

        double lat = Double.parseDouble( array2[0] );
        double lon = Double.parseDouble( array2[1] );

        geo = new LatLng(lat, lon);

        return geo;
    }

    /**
     * Redraws the whole map from the feed: it clears, adds markers, then moves the camera. Calling
     * it again replaces the markers instead of adding duplicates.
     */
    public void updateMap(YLShopJSON shopJson) {
        if (shopJson == null) {
            return;
        }
        if(googleMap != null) {
            googleMap.clear();
            // The my-location layer requires the fine-location permission, so it is turned on only
            // when that permission is already granted.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
            }

            if (showCurrentLocation) {
                // The view with id 2 is looked up in the fragment's view and hidden only if it
                // exists.
                View currentLocationButton = getView().findViewById(2);
                if(currentLocationButton != null) {
                    currentLocationButton.setVisibility(View.GONE);
                }
            }

            LatLng center = null;
            // Only the first geo link of the feed itself gets a marker, and it becomes the
            // fallback center.
            for (YLLink link : shopJson.feed.link) {
                LatLng geo = parseForGeo(link._href);
                if(geo != null) {
                    // 位置情報
                    googleMap.addMarker(new MarkerOptions().position(geo));
                    center = geo;
                    break;
                }
            }


            // Each entry contributes at most one marker, from its first geo link; the first such
            // entry supplies the center only when the feed had no geo link.
            for (YLShopJSON.Entry entry : shopJson.feed.entry) {
                for (YLLink link : entry.link) {
                    LatLng geo = parseForGeo(link._href);
                    if(geo != null) {
                        // 位置情報
                        if (center == null) {
                            center = geo;
                        }
                        googleMap.addMarker(new MarkerOptions().position(geo));
                        break;
                    }
                }
            }

            // With this flag set, updateMap is reached only from updateCurrentLocation, after
            // lastLocation was checked to be non-null.
            if (useCurrentLocationAsCenter) {
                centerLocation = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            }

            // Center priority is centerLocation, then the first geo link found; with neither, the
            // camera stays where it was.
            if (centerLocation != null) {
                CameraPosition cameraPosition = (new CameraPosition.Builder())
                        .target(centerLocation).zoom(zoomSize).build();
                CameraUpdate update = CameraUpdateFactory.newCameraPosition(cameraPosition);
                googleMap.moveCamera(update);
            } else if(center != null) {
                CameraPosition cameraPosition = (new CameraPosition.Builder())
                        .target(center).zoom(zoomSize).build();
                CameraUpdate update = CameraUpdateFactory.newCameraPosition(cameraPosition);
                googleMap.moveCamera(update);
            }
        }
    }

    /**
     * Returns silently when the client is not connected or fine-location permission is not granted. It does not
     * request the permission. With no last known location it shows an error dialog and leaves the
     * map as is. If shopJson is still null, updateMap ignores the call.
     */
    private void updateCurrentLocation() {
        if (!googleApiClient.isConnected()) {
            return;
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // getLastLocation returns the most recent known fix without requesting a new one, and it
        // can be null.
        lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (lastLocation == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.error));
            builder.setMessage(getString(R.string.location_error));
            builder.setPositiveButton(getString(R.string.close), (dialog, which) -> {
            });
            builder.show();
            return;
        }
        // If the map is not ready yet, onMapReady repeats this call later, because the client is
        // already connected by then.
        if (googleMap != null) {
            updateMap(shopJson);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Location becomes readable only once the client is connected, so every location redraw
        // that waited on connect() resumes here.
        updateCurrentLocation();
    }

    /**
     * Suspension and failure are ignored, so no location-based redraw happens until a later
     * connect() succeeds.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


}
