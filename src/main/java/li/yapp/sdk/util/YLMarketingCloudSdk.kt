/*
 * Configures and starts the Marketing Cloud SDK from string resources, then lets callers set a
 * contact key or attributes on its registration. initialize starts nothing unless both the app id
 * and the access token are non-empty. setContactKey and setAttributes hand their work to
 * requestSdk, whose listener runs once the SDK reports ready, so their edits are applied
 * asynchronously. Each of those edits ends in its own commit.
 */
package li.yapp.sdk.util

import android.app.Application
import android.util.Log

import com.google.android.gms.common.GoogleApiAvailability
import com.salesforce.marketingcloud.InitializationStatus
import com.salesforce.marketingcloud.MarketingCloudConfig
import com.salesforce.marketingcloud.MarketingCloudSdk

import li.yapp.sdk.R

object YLMarketingCloudSdk {
    private val TAG = YLMarketingCloudSdk::class.java.simpleName

    @JvmStatic
    fun initialize(application: Application) {
        Log.d(TAG, "[initialize] application=$application")
        val applicationId = application.getString(R.string.marketing_cloud_app_id)
        val accessToken = application.getString(R.string.marketing_cloud_access_token)
        // The sender id is a fixed literal, unlike the two values read from resources, and neither
        // guard below checks it.
        val senderId = "YOUR_SENDER_ID"
        // If either value is empty, the method returns before a config is built or init is called.
        if (applicationId.isNullOrEmpty()) return
        if (accessToken.isNullOrEmpty()) return

        val builder = MarketingCloudConfig.builder()
        val marketingCloudConfig = builder
            .setApplicationId(applicationId)
            .setAccessToken(accessToken)
            .setSenderId(senderId)
            .setNotificationChannelName("NOTIFICATION_CHANNEL_NORMAL")
            .build()

        MarketingCloudSdk.init(application, marketingCloudConfig, object : MarketingCloudSdk.InitializationListener {
            override fun complete(initializationStatus: InitializationStatus) {
                Log.d(TAG, "[initialize][complete] $initializationStatus")
                // The GoogleApiAvailability call is made only when all three conditions hold on
                // the same status, and it is passed locationPlayServicesStatus() from that status. Every other outcome is
                // only logged.
                if (
                    initializationStatus.isUsable()
                    && initializationStatus.status() == InitializationStatus.Status.COMPLETED_WITH_DEGRADED_FUNCTIONALITY
                    && initializationStatus.locationsError()
                ) {
                    val googleApiAvailability = GoogleApiAvailability.getInstance()
                    // The user is shown a notification for the Play services status code reported
                    // with the location error, using the application as context.
                    googleApiAvailability.showErrorNotification(
                        application,
                        initializationStatus.locationPlayServicesStatus()
                    )
                }
            }
        })
    }

    @JvmStatic
    fun setContactKey(key: String) {
        // The key is captured by the listener and applied only when the SDK reports ready.
        MarketingCloudSdk.requestSdk(object : MarketingCloudSdk.WhenReadyListener {
            override fun ready(marketingCloudSdk: MarketingCloudSdk) {
                Log.d(TAG, "[setContactKey][ready] marketingCloudSdk=$marketingCloudSdk")
                // The editor from edit() is committed at once, with only the contact key changed.
                marketingCloudSdk.getRegistrationManager().edit().setContactKey(key).commit()
            }
        })
    }

    @JvmStatic
    fun setAttributes(attributes: Map<String, String>) {
        MarketingCloudSdk.requestSdk(object : MarketingCloudSdk.WhenReadyListener {
            override fun ready(marketingCloudSdk: MarketingCloudSdk) {
                Log.d(TAG, "[setAttributes][ready] marketingCloudSdk=$marketingCloudSdk")
                val registrationManager = marketingCloudSdk.getRegistrationManager()
                val registrationEditor = registrationManager.edit()
                // All entries go to one editor, and commit() is called once after the loop. An empty
                // map still reaches that call.
                for (entry in attributes) {
                    registrationEditor.setAttribute(entry.key, entry.value)
                }
                registrationEditor.commit()
            }
        })
    }
}
