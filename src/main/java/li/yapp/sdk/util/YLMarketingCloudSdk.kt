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
        val senderId = "YOUR_SENDER_ID"
        // Initialization is skipped unless both resource strings are non-empty. senderId is never
        // checked.
        if (applicationId.isNullOrEmpty()) return
        if (accessToken.isNullOrEmpty()) return

        val builder = MarketingCloudConfig.a()
        val marketingCloudConfig = builder
            .a(applicationId)
            .b(accessToken)
            .c(senderId)
            .d("NOTIFICATION_CHANNEL_NORMAL")
            .g()

        MarketingCloudSdk.a(application, marketingCloudConfig, object : MarketingCloudSdk.InitializationListener {
            override fun a(initializationStatus: InitializationStatus) {
                Log.d(TAG, "[initialize][complete] $initializationStatus")
                // The GoogleApiAvailability call is made only when all three conditions hold on
                // the same status, and it is passed f() from that status. Every other outcome is
                // only logged.
                if (
                    initializationStatus.m()
                    && initializationStatus.c() == InitializationStatus.Status.COMPLETED_WITH_DEGRADED_FUNCTIONALITY
                    && initializationStatus.e()
                ) {
                    val googleApiAvailability = GoogleApiAvailability.a()
                    googleApiAvailability.a(
                        application,
                        initializationStatus.f()
                    )
                }
            }
        })
    }

    @JvmStatic
    fun setContactKey(key: String) {
        // The key is applied inside the listener callback, not directly in this call.
        MarketingCloudSdk.a(object : MarketingCloudSdk.WhenReadyListener {
            override fun a(marketingCloudSdk: MarketingCloudSdk) {
                Log.d(TAG, "[setContactKey][ready] marketingCloudSdk=$marketingCloudSdk")
                marketingCloudSdk.d().d().a(key).a()
            }
        })
    }

    @JvmStatic
    fun setAttributes(attributes: Map<String, String>) {
        MarketingCloudSdk.a(object : MarketingCloudSdk.WhenReadyListener {
            override fun a(marketingCloudSdk: MarketingCloudSdk) {
                Log.d(TAG, "[setAttributes][ready] marketingCloudSdk=$marketingCloudSdk")
                val registrationManager = marketingCloudSdk.d()
                val registrationEditor = registrationManager.d()
                // All entries go to one editor, and a() is called once after the loop. An empty
                // map still reaches that call.
                for (entry in attributes) {
                    registrationEditor.a(entry.key, entry.value)
                }
                registrationEditor.a()
            }
        })
    }
}
