/*
 * Stand-in for the GCM client library's GCMRegistrar (not served by any registry). With no GCM
 * service on the machine, it gives this installation a token of its own (kept, as GCM keeps a
 * registration) and hands it to the app's service that takes GCM registration intents.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    public static void register(Context context, String... senderIds) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String registrationId = preferences.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            registrationId = UUID.randomUUID().toString();
            preferences.edit().putString(PROPERTY_REG_ID, registrationId).apply();
        }
        context.startService(new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK)
                .setPackage(context.getPackageName())
                .putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, registrationId));
    }
}
