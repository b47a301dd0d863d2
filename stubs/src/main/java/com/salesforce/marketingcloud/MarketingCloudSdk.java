/*
 * Stand-in for the Marketing Cloud SDK (not served). It contacts no server: init makes the SDK's
 * components (the ET analytics manager and the cloud page manager) over in-memory storage, its
 * alarm scheduler and its request manager, starts them, and reports the status.
 */
package com.salesforce.marketingcloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.salesforce.marketingcloud.alarms.AlarmScheduler;
import com.salesforce.marketingcloud.analytics.AnalyticsManager;
import com.salesforce.marketingcloud.analytics.etanalytics.EtAnalyticsManager;
import com.salesforce.marketingcloud.behaviors.BehaviorManager;
import com.salesforce.marketingcloud.http.RequestManager;
import com.salesforce.marketingcloud.messages.cloudpage.CloudPageMessageManager;
import com.salesforce.marketingcloud.messages.cloudpage.CloudPageMessageManagerImpl;
import com.salesforce.marketingcloud.registration.RegistrationManager;
import com.salesforce.marketingcloud.storage.Storage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MarketingCloudSdk {
    /** The features the stand-in offers: cloud pages (the config still decides). */
    static final int FEATURES = 128;

    public interface InitializationListener {
        void complete(InitializationStatus status);
    }

    public interface WhenReadyListener {
        void ready(MarketingCloudSdk sdk);
    }

    private static MarketingCloudSdk instance;
    private static final List<WhenReadyListener> waiting = new ArrayList<>();

    private final MarketingCloudConfig config;
    private final EtAnalyticsManager analyticsManager;
    private final CloudPageMessageManagerImpl cloudPageMessageManager;
    private final RegistrationManager registrationManager = new RegistrationManager();

    private MarketingCloudSdk(MarketingCloudConfig config, EtAnalyticsManager analyticsManager,
                              CloudPageMessageManagerImpl cloudPageMessageManager) {
        this.config = config;
        this.analyticsManager = analyticsManager;
        this.cloudPageMessageManager = cloudPageMessageManager;
    }

    public static void init(Context context, MarketingCloudConfig config, InitializationListener listener) {
        String deviceId = deviceId(context.getApplicationContext());
        Storage storage = new Storage();
        AlarmScheduler alarmScheduler = new AlarmScheduler();
        RequestManager requestManager = new RequestManager();
        EtAnalyticsManager analytics =
                new EtAnalyticsManager(config, deviceId, storage, alarmScheduler, requestManager);
        CloudPageMessageManagerImpl cloudPages = new CloudPageMessageManagerImpl(config, storage, deviceId,
                new BehaviorManager(), alarmScheduler, requestManager, analytics::recordCloudPageDownloaded);
        InitializationStatus.Builder status = new InitializationStatus.Builder();
        cloudPages.init(status, FEATURES);

        MarketingCloudSdk sdk = new MarketingCloudSdk(config, analytics, cloudPages);
        List<WhenReadyListener> ready;
        synchronized (MarketingCloudSdk.class) {
            instance = sdk;
            ready = new ArrayList<>(waiting);
            waiting.clear();
        }
        // The listener and any waiting requestSdk callers run at once on the thread that called
        // init, unlike the real SDK, whose init completes asynchronously.
        if (listener != null) listener.complete(status.build());
        for (WhenReadyListener whenReady : ready) whenReady.ready(sdk);
    }

    /** Hands the SDK to the listener now when it is initialised, else once init is done. */
    public static void requestSdk(WhenReadyListener listener) {
        MarketingCloudSdk sdk;
        synchronized (MarketingCloudSdk.class) {
            sdk = instance;
            if (sdk == null) waiting.add(listener);
        }
        if (sdk != null) listener.ready(sdk);
    }

    private static String deviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("marketingcloud", Context.MODE_PRIVATE);
        String deviceId = preferences.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
    }

    public MarketingCloudConfig getMarketingCloudConfig() {
        return config;
    }

    public AnalyticsManager getAnalyticsManager() {
        return analyticsManager;
    }

    public CloudPageMessageManager getCloudPageMessageManager() {
        return cloudPageMessageManager;
    }

    public RegistrationManager getRegistrationManager() {
        return registrationManager;
    }
}
