/*
 * Shows a shop list fetched from the tab's feed URL, with a search field above it and a Google map
 * above both, and keeps the list, the search text and the map markers in step. onResume starts the
 * feed request, and its success handler fills the adapter and connects the location client. Once
 * both the client is connected and the map is ready, refreshLocation places markers and passes the
 * current location to the adapter. Typing in the search field re-filters the loaded entries and
 * redraws the markers on each change. Scrolling the list pans the map north or south, and tapping
 * the map opens a full-screen map screen.
 */
package li.yapp.sdk.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.YLFullScreenMapActivity;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.YLRuntimePermission;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLShopJSON;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.view.YLCustomView;
import li.yapp.sdk.view.YLShopSearchAdapter;

public class YLShopFragment extends YLBaseFragment implements TextWatcher, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, YLSupportMapFragment.OnDisallowInterceptListener {

    private View rootView;
    private ListView listView;
    private YLShopSearchAdapter searchAdapter;
    RelativeLayout searchHeader;
    private EditText searchBar;
    /**
     * Entries from the last loaded feed, after the optional favorites filter; null until the first
     * successful response, which filteredEntries and refreshLocation check for.
     */
    private List<YLShopJSON.Entry> entries;
    private YLSupportMapFragment mapFragment;
    private GoogleApiClient apiClient;
    /**
     * Set only in onMapReady; until then the scroll handler, updateMap and refreshLocation leave
     * the map alone.
     */
    private GoogleMap googleMap;
    private Location currentLocation;
    private final int noValue = -2;
    /**
     * Set to true after a location update so the next focus on the search field clears its text,
     * which in turn re-runs the search with an empty query and shows every entry.
     */
    private Boolean clearSearchOnFocus = false;
    /**
     * Set when the map could not be obtained; after that onMap ignores further calls.
     */
    private boolean mapUnavailable = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_shop, container, false);
        YLCustomView.customFragmentView(this, rootView);
        //インスタンス作成
        apiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks)this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener)this)
                .build();
        searchAdapter = new YLShopSearchAdapter(this);
        // The search header is inflated without a parent and added to the list as a header view,
        // so it scrolls with the list and takes position 0 in click callbacks.
        searchHeader = (RelativeLayout) inflater.inflate(R.layout.cell_shop_search_header,null,false);
        YLCustomView.customBackgroundBorder(getActivity(),searchHeader);
        searchBar = (EditText) searchHeader.findViewById(R.id.search_bar);
        searchBar.setHint(getString(R.string.search_bar_hint_shop));
        searchBar.addTextChangedListener(this);
        searchBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only the first focus change after a location update clears the text, because the
                // flag is reset right away.
                if(clearSearchOnFocus) {
                    searchBar.setText("");
                    clearSearchOnFocus = false;
                }
            }
        });
        mapFragment = new YLSupportMapFragment();
        // The map is hosted as a child fragment in the map container; that fragment reports back
        // through onMap, onDisallow and onAllow.
        getChildFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();
        listView = (ListView) rootView.findViewById(R.id.list);
        listView.addHeaderView(searchHeader);
        listView.setAdapter(searchAdapter);
        listView.requestDisallowInterceptTouchEvent(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                YLShopJSON.Entry entry;
                // Click positions include the header, so one header view is subtracted: a tap on
                // the search header gives position -1 and is ignored, and position 1 maps to
                // adapter item 0.
                pos = pos - listView.getHeaderViewsCount();
                if (pos < 0) {
                    return;
                }
                entry = searchAdapter.getItem(pos);
                if (entry != null) {
                    YLRouter.redirectToActivity(YLShopFragment.this, entry);
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // The top of the first visible row from the last scroll event, in density-independent
            // units; the difference between calls sets how far the map is moved.
            float previousTop = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View topView = view.getChildAt(0);
                if (topView == null || googleMap == null) {
                    return;
                }

                CameraPosition cameraPosition = googleMap.getCameraPosition();
                float zoom = cameraPosition.zoom;
                // Pixels are divided by the screen density so the same finger movement gives the
                // same offset on every device.
                float top = topView.getTop() / YLApplication.getDensity(getActivity());

                // If the top row moves from 0 to -20 while scrolling down, diff is 20 and the map
                // target moves to a higher latitude.
                float diff = previousTop - top;
                previousTop = top;
                // Scale the scrolled distance to a latitude offset for the current zoom level
                diff *= 0.00005f / Math.pow(2, (int) (zoom - 13));
                double lat = cameraPosition.target.latitude + diff;
                LatLng latLng = new LatLng(lat, cameraPosition.target.longitude);
                CameraPosition.Builder b = new CameraPosition.Builder();
                b.target(latLng);
                b.zoom(zoom);
                // The zoom is kept and only the latitude changes, so scrolling never alters the
                // map's scale or longitude.
                CameraPosition cp = b.build();
                CameraUpdate cu = CameraUpdateFactory.newCameraPosition(cp);
                googleMap.moveCamera(cu);
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The feed is requested again on every resume, so returning to the screen refreshes the
        // list, markers and location.
        reloadData();
    }

    @Override
    public void onStop() {
        // Disconnecting here means the next reloadData or onMapReady connects again and, through
        // onConnected, refreshes the location.
        apiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // The request code given to YLRuntimePermission in refreshLocation. It re-runs
            // regardless of the result, because refreshLocation checks the permission again.
            case YLRuntimePermission.TYPE_FINE_LOCATION:
                refreshLocation();
                break;
            default:
                /* no op */
        }
    }

    @Override
    public void reloadData() {
        // Runs on each successful feed response and decides whether to open the single shop
        // directly or show the list and start location updates.
        Consumer onNext = new Consumer<YLShopJSON>() {
            @Override
            public void accept(YLShopJSON shopJSON) throws Exception {
                //アプリ側でお気に入りのフィルタリング
                String favoriteShopOnly = shopJSON.feed.options != null ? shopJSON.feed.options.get("favorite-shops-only") : null;
                // Only the exact option value "1" turns on filtering; a missing options map or key
                // means no filtering.
                boolean isFilterRequired = favoriteShopOnly != null ? favoriteShopOnly.equals("1") : false;
                entries = isFilterRequired ?  YLShopSearchAdapter.filterWIthFavorite(getActivity(), shopJSON.feed.entry)
                        : shopJSON.feed.entry;

                // With exactly one entry the fragment opens that entry's screen directly, built
                // with skipBackstack, and the list and location are not set up.
                if (entries.size() == 1) {
                    YLShopJSON.Entry entry = entries.get(0);
                    YLRouter.redirectToActivity(
                            YLRedirectConfig.from(YLShopFragment.this)
                                            .entry(entry)
                                            .skipBackstack()
                                            .build());
                } else {
                    searchAdapter.setIconUrl(shopJSON.feed.icon);
                    // When the favorites filter leaves nothing, the list shows the whole
                    // unfiltered feed, while entries stays empty, so searching and markers then
                    // work on the empty list.
                    if (entries.size() == 0) {
                        searchAdapter.setListItems(shopJSON.feed.entry);
                    } else {
                        searchAdapter.setListItems(entries);
                    }
                    searchAdapter.notifyDataSetChanged();
                    // Connecting triggers onConnected and then refreshLocation; when already
                    // connected, the location is refreshed straight away.
                    if (!apiClient.isConnected()) {
                        apiClient.connect();
                    } else {
                        refreshLocation();
                    }
                }
                // Screen tracking
                if (!getArguments().getBoolean("SCROLL_MENU", false)) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        YLAnalytics.sendScreenTrackingForShopMaster(activity, shopJSON.feed.title, shopJSON.feed.id);
                    }
                }
            }
        };

        Consumer onError = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                // On a failed request the list keeps its previous contents and the user only sees
                // a toast.
                Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
            }
        };

        // The request is handed to the base class with both handlers; the feed is read from the
        // tab link's href as a YLShopJSON.
        setRequestObservable(new RequestObservable(tabbarLink._href, YLShopJSON.class, onNext, onError));
    }

    /**
     * Returns the entries whose title, summary or first category label contain the text, ignoring
     * case; a query of "Cafe" matches a title such as "Corner CAFE".
     */
    public List<YLShopJSON.Entry> filteredEntries(String text) {
        // Before the feed has loaded there is nothing to filter.
        if (entries == null) {
            return new ArrayList<>();
        }
        if (text == null || text.isEmpty()) {
            // An empty query returns the stored list itself rather than a copy.
            return entries;
        }

        List<YLShopJSON.Entry> filtered = new ArrayList<>();
        // フィードを検索して条件に当てはまるものを絞り込み
        text = text.toLowerCase();
        for (YLShopJSON.Entry entry : entries) {
            String title = entry.title.toLowerCase();
            String summary = entry.summary.toLowerCase();
            String category = "";
            // Only the first category is searched; entries without categories match on title and
            // summary alone.
            if (entry.category.size() > 0) {
                category = entry.category.get(0)._label.toLowerCase();
            }
            if (title.contains(text) || summary.contains(text) || category.contains(text)) {
                filtered.add(entry);
            }
        }

        return filtered;
    }

    public void updateMap(List<YLShopJSON.Entry> entryList, GoogleMap googleMap) {
        if (entryList == null || googleMap == null) {
            return;
        }
        // All markers are removed first, so each call leaves exactly the markers for the given
        // list.
        googleMap.clear();
        // With a known location the camera centres on it at zoom 13; otherwise the camera stays
        // where it was.
        if (currentLocation != null) {
            LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            CameraPosition.Builder b = new CameraPosition.Builder();
            b.target(latLng);
            b.zoom(13.0f);
            CameraUpdate cu = CameraUpdateFactory.newCameraPosition(b.build());
            googleMap.moveCamera(cu);
        }
        for (YLShopJSON.Entry entry : entryList) {
            for (YLLink link : entry.link) {
                // Only links of the form geo:lat,lng give markers; for example "geo:35.1, 139.2"
                // splits into "35.1" and " 139.2" and places one marker.
                String[] coord = link._href.split(":", 2);
                if (coord.length != 2 || !coord[0].equals("geo")) {
                    continue;
                }
                String[] latlng = coord[1].split(",", 2);
                if (latlng.length == 2 && !latlng[0].trim().equals("") && !latlng[1].trim().equals("")) {
                    googleMap.addMarker(new MarkerOptions().position(new LatLng(
                            Double.parseDouble(latlng[0]),
                            Double.parseDouble(latlng[1])))
                    );
                }
                // The loop stops at the first geo link, whether or not it held usable coordinates,
                // so each entry gives at most one marker.
                break;
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Called on every keystroke and on the clear done by the focus handler, so markers and
        // list always match the current search text.
        List<YLShopJSON.Entry> filteredEntries = filteredEntries(charSequence.toString());
        updateMap(filteredEntries, googleMap);
        searchAdapter.setListItems(filteredEntries, currentLocation);
        searchAdapter.notifyDataSetChanged();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }
    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * Called by the map fragment so that touches on the map are not taken by the list as scroll
     * gestures.
     */
    @Override
    public void onDisallow() {

        if (listView != null)
            listView.requestDisallowInterceptTouchEvent( true );
    }

    /**
     * Lets the list intercept touches again, reversing onDisallow.
     */
    @Override
    public void onAllow() {

        if (listView != null)
            listView.requestDisallowInterceptTouchEvent( false );
    }

    /**
     * Called by the map fragment; only the fragment created in onCreateView is used, and nothing
     * is done after the map was marked unavailable.
     */
    @Override
    public void onMap(YLSupportMapFragment fragment) {
        if (mapUnavailable) return;
        if (fragment == mapFragment) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public final void onMapReady(GoogleMap googleMap) {
                    YLShopFragment.this.googleMap = googleMap;
                    YLShopFragment.this.googleMap.getUiSettings().setZoomControlsEnabled(true);
                    YLShopFragment.this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(35.68949890136719, 139.69200134277344)));
                    if (YLShopFragment.this.googleMap == null) {
                        // 地図取得失敗時の呼び出し
                        Context context = YLShopFragment.this.getActivity();
                        Toast.makeText(context, context.getString(R.string.no_map_error), Toast.LENGTH_LONG).show();
                        YLShopFragment.this.mapUnavailable = true;
                        YLShopFragment.this.rootView.findViewById(R.id.map_layout).setVisibility(View.GONE);
                    } else {
                        // A tap anywhere on the map opens the full-screen map for the same feed,
                        // asking it to centre on the current location at the current zoom.
                        YLShopFragment.this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override
                            public final void onMapClick(LatLng latLng) {
                                // マップをタップしたときの処理
                                Intent intent = new Intent(YLShopFragment.this.getActivity(), YLFullScreenMapActivity.class);
                                intent.putExtra("link_href", YLShopFragment.this.tabbarLink._href);
                                intent.putExtra("currentLocationOption", YLFullScreenMapFragment.UseCurrentLocationAsCenterLocation);
                                intent.putExtra("zoomSize", YLShopFragment.this.googleMap.getCameraPosition().zoom);
                                YLShopFragment.this.startActivity(intent);
                            }
                        });
                        // This is the second path to a location refresh, so markers appear whether
                        // the map or the location client is ready first.
                        if (!YLShopFragment.this.apiClient.isConnected()) {
                            YLShopFragment.this.apiClient.connect();
                        } else {
                            YLShopFragment.this.refreshLocation();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        refreshLocation();
    }

    @SuppressWarnings("MissingPermission")
    private void refreshLocation() {
        FragmentActivity activity = getActivity();
        if (!apiClient.isConnected() || activity == null) {
            return;
        }

        // Runtime permission
        YLRuntimePermission runtimePermission = new YLRuntimePermission(activity, YLRuntimePermission.TYPE_FINE_LOCATION);
        // When the permission dialog is shown the method stops here; onRequestPermissionsResult
        // calls it again later.
        if (runtimePermission.showPermissionDialog()) {
            return;
        }

        // A result of 0 means the fine location permission is granted; if it is not, the method
        // does nothing more and the progress dialog stays up.
        if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == 0) {
            currentLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            // The list and markers are updated only when both the feed and a last known location
            // are present; a location that arrives before the feed is stored and used by later
            // calls.
            if (entries != null && currentLocation != null) {
                //map contain entries
                if (googleMap != null) {
                    googleMap.setMyLocationEnabled(true);
                    updateMap(entries, googleMap);
                }
                //entries for search adapter
                searchAdapter.setListItems(entries, currentLocation);
                //notify update
                searchAdapter.notifyDataSetChanged();
                clearSearchOnFocus = true;
            } else if (currentLocation == null) {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getString(R.string.error));
                builder.setMessage(getString(R.string.location_error));
                final AlertDialog.OnClickListener listener = new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                };
                builder.setPositiveButton(getString(R.string.close), listener);
                AlertDialog dialog = builder.show();
            }
            // Reached whenever the permission is granted, whether or not a location was found.
            hideProgressDialog();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }
}
