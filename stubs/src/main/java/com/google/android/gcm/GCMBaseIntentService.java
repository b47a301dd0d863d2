/*
 * Stand-in for the GCM client library's GCMBaseIntentService (not served by any registry): the
 * intents that GCMRegistrar (registration) and the device's push channel (messages) hand to the
 * app's service reach onRegistered, onUnregistered, onError and onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Routes push intents to onMessage and registration intents to onError, onUnregistered or
 * onRegistered; unlike the GCM library, it ignores the sender ids, stores no registration id,
 * retries nothing, and hands onUnregistered the extra's value rather than the old id.
 */
public abstract class GCMBaseIntentService extends IntentService {
    public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (INTENT_FROM_GCM_MESSAGE.equals(intent.getAction())) {
            onMessage(context, intent);
        } else if (INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(intent.getAction())) {
            if (intent.getStringExtra(EXTRA_ERROR) != null) {
                onError(context, intent.getStringExtra(EXTRA_ERROR));
            } else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
                onUnregistered(context, intent.getStringExtra(EXTRA_UNREGISTERED));
            } else {
                onRegistered(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
            }
        }
    }
}
