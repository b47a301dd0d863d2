/*
 * Shows one shop's detail: title, subtitle, image, a map marked at the shop's geo link, entry
 * cells, and a favorite toggle in the host activity's right bar. reloadData fetches
 * YLShopDetailJSON from tabbarLink._href, stores it in detail and calls showDetail, which fills
 * cellContainer and parses location. The map fragment is added in onCreateView, but the GoogleMap
 * arrives asynchronously through onMap. updateMarker draws only when both googleMap and location
 * are set, so it is called from both showDetail and onMap. Dragging the scroll view shifts the map
 * camera's latitude to follow the scroll. onDisallow and onAllow let the map keep touches the
 * scroll view would otherwise take.
 */
package li.yapp.sdk.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import li.yapp.sdk.R;
import li.yapp.sdk.YLFullScreenMapActivity;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.database.YLFavorite;
import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLShopDetailJSON;
import li.yapp.sdk.model.gson.fragmented.YLShopJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.util.YLStringUtil;
import li.yapp.sdk.view.YLCustomImageView;
import li.yapp.sdk.view.YLCustomView;

/**
 * 店舗詳細Fragment
 */
public class YLShopDetailFragment extends YLBaseFragment implements YLSupportMapFragment.OnDisallowInterceptListener  {

    private View rootView;
    ScrollView scrollView;
    private LinearLayout cellContainer;
    /**
     * Last fetched response; read by showDetail and later by the favorite click listener.
     */
    YLShopDetailJSON detail;
    private YLSupportMapFragment mapFragment;
    private GoogleMap googleMap;
    /**
     * Set from the feed's geo link; read by updateMarker and at click time by the route button.
     */
    LatLng location;
    /**
     * Kept from onAttach so onDetach can still reach the host's right bar.
     */
    Activity hostActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hides the favorite toggle showDetail may have shown, so it does not stay in the activity
        // after this fragment goes.
        View favoriteContainer = hostActivity.findViewById(R.id.right_bar_favorite_container);
        if (favoriteContainer != null) {
            favoriteContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_shop_detail, container, false);
        YLCustomView.customFragmentView(this, rootView);

        scrollView = rootView.findViewById(R.id.scroll_view);
        YLCustomView.customListViewCell(getActivity(), scrollView);

        cellContainer = rootView.findViewById(R.id.cell_container);

        // A new view starts without a map; onMap must fetch one for the fragment created just
        // below.
        googleMap = null;

        mapFragment = new YLSupportMapFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();

        // pan the map along with the scroll view
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            // Last scroll position in dp, negated; the first move after view creation compares
            // against 0, so it counts the whole current scroll.
            float previousOffset = 0;
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                // Returns false in every case, so the scroll view still scrolls normally.
                switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_MOVE:
                        if ((scrollView==null) || (googleMap==null)) {
                            return false;
                        }
                        CameraPosition cameraPosition = googleMap.getCameraPosition();
                        float zoomLevel = cameraPosition.zoom;
                        // deltaOffset works out to (scrollY now - scrollY before) / density, so
                        // scrolling down gives a positive delta and moves the center north.
                        float currentOffset = ((float)-scrollView.getScrollY())/YLApplication.getDensity(getActivity());
                        float deltaOffset = previousOffset-currentOffset;
                        previousOffset = currentOffset;
                        // Halves the step for each whole zoom level above 13; (int) truncates,
                        // e.g. zoom 14.7 gives 1, so 0.000025 degrees per dp. Scrolling 100 dp at
                        // zoom 13 moves the center 0.005 degrees.
                        double distancePerDp = 0.00005f/Math.pow(2d, (int)(zoomLevel-13f));
                        float latOffset = (float)(deltaOffset * distancePerDp);
                        LatLng newCenter = new LatLng(cameraPosition.target.latitude+latOffset, cameraPosition.target.longitude);
                        CameraPosition.Builder builder = new CameraPosition.Builder();
                        builder.target(newCenter);
                        builder.zoom(zoomLevel);
                        CameraUpdate updates = CameraUpdateFactory.newCameraPosition(builder.build());
                        googleMap.moveCamera(updates);
                        break;
                }
                return false;
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading waits for onActivityCreated, because showDetail needs the activity and the cell
        // container from onCreateView.
        reloadData();
    }

    @Override
    public void reloadData() {
        RequestObservable request = new RequestObservable(tabbarLink._href, YLShopDetailJSON.class, o -> {
            YLShopDetailJSON shop = (YLShopDetailJSON) o;
            // Stored before showDetail, which reads the feed from this field, not from the
            // callback argument.
            YLShopDetailFragment.this.detail = shop;
            showDetail();

            Activity activity = getActivity();
            if (activity != null) {
                YLAnalytics.sendScreenTrackingForShopDetail(activity, shop.feed.title, shop.feed.id);
            }
        }, throwable -> {
            ((Throwable) throwable).printStackTrace();
            Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
        });

        setRequestObservable(request);
    }

    private void showDetail() {
        YLShopJSON.Feed feed = YLShopDetailFragment.this.detail.feed;

        // Skipped when the response has no feed or the view is not created yet.
        if ((feed == null) || (cellContainer == null)) {
            return;
        }
        View favoriteContainer = hostActivity.findViewById(R.id.right_bar_favorite_container);
        String shopTitle = feed.title;
        // The toggle needs the host layout's container and is shown only when the feed has an
        // icon; without an icon both are hidden.
        if (favoriteContainer != null) {
            String icon = detail.feed.icon;
            YLCustomImageView favorite = hostActivity.findViewById(R.id.right_bar_favorite);
            if (icon != null) {
                favorite.setVisibility(View.VISIBLE);
                favoriteContainer.setVisibility(View.VISIBLE);

                YLApplication app = (YLApplication)hostActivity.getApplication();
                // The icon is tinted with the configured back-item title color for both its
                // states.
                int tint_color = Color.parseColor(app.getConfig("navigationbar-back-item-title-color"));
                favorite.load(icon, tint_color, tint_color, null);
                YLFavorite favoriteDao = YLFavorite.getInstance(hostActivity, detail);
                // Starts selected when the favorites store already holds this shop.
                favorite.select(favoriteDao.has());
                favorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each click flips the state: a selected toggle deletes the stored
                        // favorite and deselects, otherwise it saves and selects; analytics is
                        // sent either way.
                        if (favorite.isSelect()) {
                            YLFavorite dao = YLFavorite.getInstance(hostActivity, detail);
                            dao.delete(requestCacheObservable);
                            favorite.select(false);
                        } else {
                            YLFavorite dao = YLFavorite.getInstance(hostActivity, detail);
                            dao.save(requestCacheObservable);
                            favorite.select(true);
                        }
                        FragmentActivity a = getActivity();
                        if (a != null) {
                            YLAnalytics.sendEventForShopDetailFavorite(a, shopTitle, detail.feed.id);
                        }
                    }
                });
            } else {
                favorite.setVisibility(View.GONE);
                favoriteContainer.setVisibility(View.GONE);
            }
        }

        final Activity activity = getActivity();
        // Uses the activity fetched here; the entry loop below also inflates through
        // LayoutInflater.from with the same activity.
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout entryContainer = cellContainer.findViewById(R.id.entry_container);

        String subtitle = feed.subtitle;
        ImageView image = cellContainer.findViewById(R.id.image);

        TextView title = cellContainer.findViewById(R.id.title);
        TextView textSubtitle = cellContainer.findViewById(R.id.subtitle);
        RelativeLayout subtitleBorder = cellContainer.findViewById(R.id.subtitle_border);
        Button button = cellContainer.findViewById(R.id.route_button);
        TextView mapTitle = cellContainer.findViewById(R.id.map_title);

        // set background for title, subtitle and map
        YLCustomView.customBackgroundBorder(getActivity(), cellContainer.findViewById(R.id.title_border));
        YLCustomView.customBackgroundBorder(getActivity(), cellContainer.findViewById(R.id.subtitle_border));
        YLCustomView.customBackgroundBorder(getActivity(), cellContainer.findViewById(R.id.map_border));

        // customize view
        YLCustomView.customListViewCellText(activity, title);
        YLCustomView.customListViewCellDetailText(activity, textSubtitle);
        YLCustomView.customListViewCellDetailText(activity, mapTitle);

        title.setText(shopTitle);
        // The subtitle and its border are hidden together when the subtitle is null or empty.
        if ((subtitle == null) || (subtitle.isEmpty())) {
            textSubtitle.setVisibility(View.GONE);
            subtitleBorder.setVisibility(View.GONE);
        } else {
            textSubtitle.setVisibility(View.VISIBLE);
            subtitleBorder.setVisibility(View.VISIBLE);
            textSubtitle.setText(YLStringUtil.stripCR(subtitle));
        }

        // Matches MIME types such as image/png; matches() needs the whole type to fit.
        Pattern p = Pattern.compile("^image/.*");
        // set image and route button
        for (YLLink link : feed.link) {
            // Every image link loads into the same ImageView.
            Matcher m = p.matcher(link._type);
            if (m.matches()) {
                GlideApp.with(YLShopDetailFragment.this).load(link._href)
                    .apply(new RequestOptions().fitCenter())
                    .into(image);
            }

            if (link._href.startsWith("geo:")) {
                // geo:<latitude>,<longitude>
                String[] array = link._href.split(":");
                if (array.length==2) {
                    String[] values = array[1].split(",");
                    if (values.length==2) {
                        location = new LatLng(Double.parseDouble(values[0]), Double.parseDouble(values[1]));
                        // Draws at once if the map is already held; otherwise the marker waits for
                        // a later onMap call.
                        updateMarker();
                    }
                }

                mapTitle.setText(link._title);
                YLCustomView.customWiredButtonWithIconUrl(activity, button, YLApplication.getIconPath("ico_map.png"));
                // The route button is shown for the geo link and routes to location as it is at
                // click time.
                button.setVisibility(View.VISIBLE);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        YLRouter.redirectToRoute(activity, location);
                    }
                });
            }
        }

        // Bio holders left from an earlier showDetail are detached and released before their views
        // are removed; plain entry cells carry no tag and are only removed.
        for (int i = 0; i < entryContainer.getChildCount(); i++) {
            Object oldHolder = entryContainer.getChildAt(i).getTag();
            if (oldHolder instanceof YLBioFragment.MultiTypeBioViewHolder) {
                ((YLBioFragment.MultiTypeBioViewHolder) oldHolder).onDetach();
                YLBioFragment.MyViewHolder.release((YLBioFragment.MultiTypeBioViewHolder) oldHolder);
            }
        }
        entryContainer.removeAllViews();
        // Categorized entries get a bio cell that routes to the entry on click. The others get a
        // plain cell whose button or body is wired from its links.
        for (YLShopJSON.Entry entry : feed.entry) {
            String entryTitle = entry.title;
            String entrySummary = entry.summary;
            if (!entry.category.isEmpty()) {
                View cell = LayoutInflater.from(activity).inflate(R.layout.cell_bio, entryContainer, false);
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getActivity() == null) {
                            return;
                        }

                        YLRouter.redirectToActivity(YLShopDetailFragment.this, entry);
                    }
                });
                YLBioFragment.MultiTypeBioViewHolder holder = new YLBioFragment.MultiTypeBioViewHolder(cell, getRequestCacheObservable());
                holder.bindElse(entry);
                cell.setTag(holder);
                entryContainer.addView(cell);
            } else {
                View cell = inflater.inflate(R.layout.cell_shop_detail_entry_cell, entryContainer, false);
                TextView cellTitle = cell.findViewById(R.id.title);
                TextView summary = cell.findViewById(R.id.summary);
                Button cellButton = cell.findViewById(R.id.button);

                entryContainer.addView(cell);

                cellTitle.setText(entryTitle);
                if (entrySummary.isEmpty()) {
                    summary.setVisibility(View.GONE);
                } else {
                    summary.setVisibility(View.VISIBLE);
                    summary.setText(entrySummary);
                }

                // customize view
                YLCustomView.customListViewCellText(activity, cellTitle);
                YLCustomView.customListViewCellDetailText(activity, summary);
                YLCustomView.customBackgroundBorder(getActivity(), cell.findViewById(R.id.cell_border));
                // An empty icon URL sets the button's starting look; an image link below replaces
                // the icon and shows the button.
                YLCustomView.customWiredButtonWithIconUrl(activity, cellButton, "");

                // set listener null
                cell.setOnClickListener(null);
                // Listeners are reset because the cell may gain a new one below, on either the
                // button or the body.
                cellButton.setOnClickListener(null);

                // Each qualifying link replaces the listener, so the last http, https, browser,
                // tel or mailto link decides the analytics action and title; every listener routes
                // to the whole entry, not to the link.
                View.OnClickListener listener = null;
                for (YLLink link : entry.link) {
                    String href = link._href;
                    // Stays 0 for a link of any other scheme, and no listener is made from it.
                    int actionName = 0;
                    boolean isFinishAdding = false;
                    Matcher m = p.matcher(link._type);
                    if (m.matches()) {
                        YLCustomView.customWiredButtonWithIconUrl(activity, cellButton, YLApplication.getIconPath(href));
                        cellButton.setVisibility(View.VISIBLE);
                        cellButton.setText(link._title);
                        cellButton.setAllCaps(false);
                    }
                    // Picks the analytics label by scheme, e.g. a "tel:" link logs the telephone
                    // action and a "mailto:" link the email action.
                    if ((href.startsWith("http:"))|| (href.startsWith("https:")) || href.startsWith("native:/action/browser")) {
                        actionName = R.string.analytics_action_button_uri;
                        isFinishAdding = true;
                    } else if (href.startsWith("tel:")) {
                        actionName = R.string.analytics_action_button_telephone;
                        isFinishAdding = true;
                    } else if (href.startsWith("mailto:")) {
                        actionName = R.string.analytics_action_button_email;
                        isFinishAdding = true;
                    }
                    if (isFinishAdding) {
                        final int actionResId = actionName;
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (href.isEmpty()) {
                                    return;
                                }
                                String action = YLShopDetailFragment.this.getString(actionResId);
                                FragmentActivity a = getActivity();
                                if (a != null) {
                                    YLAnalytics.sendEventForShopDetailButton(a, shopTitle, action, link._title);
                                }
                                YLRouter.redirectToActivity(YLShopDetailFragment.this, entry);
                            }
                        };
                    }
                }

                // Goes on the button when an image link made it visible, otherwise on the whole
                // cell.
                if (listener != null) {
                    if (cellButton.getVisibility() == View.VISIBLE) {
                        cellButton.setOnClickListener(listener);
                    } else {
                        cell.setOnClickListener(listener);
                    }
                }
            }
        }
    }

    /**
     * Set once the map fails to load; after that onMap and updateMarker return at once and the map
     * layout stays hidden.
     */
    private boolean mapUnavailable = false;

    /* implement YLSupportMapFragment.OnDisallowInterceptListener */
    @Override
    public void onDisallow() {
        // Keeps the scroll view from taking a gesture while the map is being touched; onAllow
        // gives it back.
        if (scrollView!=null) {
            scrollView.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public void onAllow() {
        if (scrollView!=null) {
            scrollView.requestDisallowInterceptTouchEvent(false);
        }
    }

    @Override
    public void onMap(YLSupportMapFragment mapFrag) {
        if (mapUnavailable) return;

        // The first call asks for the map asynchronously; once it is held, later calls just redraw
        // the marker.
        if (googleMap==null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap newGoogleMap) {
                    googleMap = newGoogleMap;
                    // A null map is treated as unavailable: toast, set the flag and hide the map
                    // layout.
                    if (googleMap == null) {
                        Context context = getActivity();
                        Toast.makeText(context, context.getString(R.string.no_map_error), Toast.LENGTH_LONG).show();
                        mapUnavailable = true;
                        View mapLayout = rootView.findViewById(R.id.map_layout);
                        mapLayout.setVisibility(View.GONE);
                    } else {
                        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng latLng) {
                                // Opens the full-screen map at the current camera center and zoom,
                                // passing the shop's href.
                                CameraPosition cameraPosition = googleMap.getCameraPosition();
                                Intent intent = new Intent(getActivity(), YLFullScreenMapActivity.class);
                                intent.putExtra("link_href", tabbarLink._href);
                                intent.putExtra("currentLocationOption", YLFullScreenMapFragment.ShowCurrentLocationWithoutButton);
                                intent.putExtra("centerLocationLat", cameraPosition.target.latitude);
                                intent.putExtra("centerLocationLng", cameraPosition.target.longitude);
                                intent.putExtra("zoomSize", cameraPosition.zoom);
                                startActivity(intent);
                            }
                        });
                    }
                }
            });
        } else {
            updateMarker();
        }
    }

    private void updateMarker() {
        if (mapUnavailable) return;

        if ((googleMap!=null) && (location!=null)) {
            // Clearing first keeps a single shop marker. The camera is reset to zoom 13, the base
            // level of the scroll-panning formula.
            googleMap.clear();
            MarkerOptions options = new MarkerOptions();
            options.position(location);
            googleMap.addMarker(options);
            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.target(location);
            builder.zoom(13f);
            CameraUpdate updates = CameraUpdateFactory.newCameraPosition(builder.build());
            googleMap.moveCamera(updates);
        }
    }
}
