/*
 * Registers circular geofences with Google Play services for notification entries whose type is
 * geofence. connectGeoFence stores the entries and (re)connects a GoogleApiClient. onConnected
 * then removes previously registered fences, both the in-memory ids and the ids persisted in
 * defaults, and registers the new set if fine-location permission is granted. Entering a fence is
 * delivered to YLGeoFenceIntentService, with the entries passed as JSON. One shared instance holds
 * the client, entries and ids.
 */
package li.yapp.sdk.model;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.config.YLDefaultManager;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.fragmented.YLNotifyNotificationJSON;
import li.yapp.sdk.service.YLGeoFenceIntentService;
import li.yapp.sdk.util.YLGsonUtil;

public class YLGeoFence implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /** Debug */
    @SuppressWarnings("unused")
    private static final String TAG = YLGeoFence.class.getSimpleName();

    /**
     * The constructor also assigns this field, so constructing directly replaces the shared
     * instance.
     */
    private static YLGeoFence instance = null;

    /** The context */
    private Context context;

    /**
     * Key under which registered ids are persisted, so that fences from an earlier run can be
     * removed after a restart.
     */
    private static final String DEFAULTS_GEOFENCE_REQUEST_IDS = "DEFAULTS_GEOFENCE_REQUEST_IDS";

    /** The last loaded notification entries. */
    private List<YLNotifyNotificationJSON.Entry> entries;

    /** The last known geofence request IDs. */
    private List<String> requestIds = new ArrayList<String>();

    /** The location API client */
    private GoogleApiClient locationClient;

    public YLGeoFence(Context context) {
        this.context = context;
        instance = this;
    }

    /**
     * Replaces the stored context on every call, so later calls use the most recent caller's
     * context.
     */
    public static YLGeoFence getInstance(Context context) {
        if (instance == null) instance = new YLGeoFence(context);
        instance.context = context;

        return instance;
    }

    /**
     * An existing client is disconnected and reconnected so that onConnected runs again with the
     * new entries.
     */
    public void connectGeoFence(List<YLNotifyNotificationJSON.Entry> entries) {
        this.entries = entries;
        if (locationClient == null) {
            locationClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks)this)
                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener)this).build();
            locationClient.connect();
        } else {
            locationClient.disconnect();
            locationClient.connect();
        }
    }

    public void resume() {
        if (locationClient != null) {
            locationClient.connect();
        }
    }

    public void pause() {
        if (locationClient != null) {
            locationClient.disconnect();
        }
    }

    /**
     * Does nothing with Play services when there is no client, but always clears the in-memory
     * ids. The persisted list is only replaced later by updateDefaultRequestIds.
     */
    public void removeOldGeofence() {
        if (locationClient != null) {
            if (requestIds.size() > 0) LocationServices.GeofencingApi.removeGeofences(locationClient,
                    requestIds);
            List<String> stringArray = YLDefaultManager
                    .getInstance(context)
                    .getStringArray(DEFAULTS_GEOFENCE_REQUEST_IDS);
            if (stringArray.size() > 0) LocationServices.GeofencingApi.removeGeofences(locationClient,
                    stringArray);
        }
        requestIds.clear();
    }

    private void addRequestIds(String requestId) {
        requestIds.add(requestId);
    }

    private void updateDefaultRequestIds() {
        YLDefaultManager.getInstance(context).setStringArray(requestIds,
                DEFAULTS_GEOFENCE_REQUEST_IDS);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    /*
     * Callback called by Location Services if the connection is suspended.
     */
    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Old fences are removed first; with no entries the method stops there, and the persisted ids
     * are left unchanged.
     */
    @Override
    public void onConnected(Bundle bundle) {
        removeOldGeofence();
        if (entries.size() > 0) {
            requestUpdate();
        }
    }

    /**
     * Without fine-location permission it returns before recording ids, so the persisted ids stay
     * as they were even though those fences were just removed.
     */
    private void requestUpdate() {
        int permissionCheck = ContextCompat
                .checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        List<Geofence> list = new ArrayList<Geofence>();
        for (YLNotifyNotificationJSON.Entry entry : entries) {
            String type = "";
            String geo = "";
            for (YLCategory category : entry.category) {
                if (category._scheme.endsWith("/ns/notification?type")) {
                    type = category._term;
                } else if (category._scheme.endsWith("/ns/geofence?region")) {
                    geo = category._term;
                }
            }
            // Records ids for every entry, not only geofence ones, and they are all removed on the
            // next connection.
            addRequestIds(entry.id);
            if (type.equals("geofence")) {
                // Parses terms such as "geo:35.0,139.0;u=100": the first split gives
                // "35.0,139.0;u=100", the second gives "35.0,139.0" and "100", which yield
                // latitude 35.0, longitude 139.0 and radius 100.
                String[] geo_u = geo.split("geo:");
                String[] area = geo_u[1].split(";u=");
                String[] lat_lon = area[0].split(",");
                float radius = Float.parseFloat(area[1]);
                int responsiveness = context.getResources().getInteger(R.integer.geofence_notification_responsiveness);
                Geofence.Builder builder = new Geofence.Builder();
                builder.setRequestId(entry.id);
                // 1 is Geofence.GEOFENCE_TRANSITION_ENTER, so only entering a region triggers the
                // service.
                builder.setTransitionTypes(1);
                Geofence.Builder regionBuilder = builder.setCircularRegion(Float.parseFloat(lat_lon[0]),
                                Float.parseFloat(lat_lon[1]), radius).setExpirationDuration(Geofence.NEVER_EXPIRE);
                regionBuilder.setNotificationResponsiveness(responsiveness);
                list.add(regionBuilder.build());
            }
        }
        updateDefaultRequestIds();
        if (list.size() > 0) {
            Intent intent = new Intent(context, YLGeoFenceIntentService.class);
            intent.putExtra("entries", YLGsonUtil.gson().toJson(entries));
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // entries extra on each registration.
            PendingIntent pIntent = PendingIntent.getService(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            GeofencingRequest request = new GeofencingRequest.Builder().addGeofences(list)
                    .build();
            LocationServices.GeofencingApi.addGeofences(locationClient, request,pIntent);
        }
    }

    /**
     * Returns true on the first notification-type category whose term is "geofence", without
     * parsing any region.
     */
    public static boolean hasGeofence(YLNotifyNotificationJSON data) {
        for (YLNotifyNotificationJSON.Entry entry : data.feed.entry) {
            for (YLCategory category : entry.category) {
                if (category._scheme.endsWith("/ns/notification?type")) {
                    if (category._term.equals("geofence")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
