/*
 * Sends Google Analytics screen views and events, each built with the library's hit builders.
 * Screen views and the Application overload of sendGAEvent use the tracker held by YLApplication,
 * and do nothing for any other application class. The Context overload instead builds a new
 * tracker from the ga_trackingId resource on each call. Both event paths share createBuilder, so
 * optional fields are handled the same way.
 */
package li.yapp.sdk.model

import android.app.Activity
import android.app.Application
import android.content.Context

import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

import li.yapp.sdk.R
import li.yapp.sdk.application.YLApplication

object YLGoogleAnalytics {
    private val TAG = javaClass.simpleName

    /**
     * Makes a new tracker on every call rather than caching one. It returns null when the resource
     * is empty, and callers then send nothing.
     */
    private fun getTracker(context: Context): Tracker? {
        val identifier = context.getString(R.string.ga_trackingId) ?: ""
        if (identifier.isEmpty()) return null

        val analytics = GoogleAnalytics.getInstance(context)
        val tracker = analytics.newTracker(identifier)
        tracker.enableAdvertisingIdCollection(true)
        return tracker
    }

    fun sendGAScreenTracking(
            activity: Activity,
            screen: YLAnalytics.YLAnalyticsScreen,
            name: String? = null
    ) {
        val application = activity.application
        if (application !is YLApplication) return

        // A null name becomes an empty screen name; the hit is still sent.
        val screenName = name ?: ""

        application.tracker?.setScreenName(screenName)

        application.tracker?.send(HitBuilders.ScreenViewBuilder().build())
    }

    fun sendGAEvent(
            application: Application,
            screen: YLAnalytics.YLAnalyticsScreen,
            category: String,
            action: String,
            label: String? = null,
            value: Long? = null
    ) {
        if (application !is YLApplication) return

        var _comment = "GoogleAnalytics: Event for ${screen.getValue()}: category=$category action=$action"
        if (label != null) {
            _comment += " label=$label"
        }
        if (value != null) {
            _comment += " value=$value"
        }

        application.tracker?.send(createBuilder(category, action, label, value).build())
    }

    /**
     * Kotlin picks the more specific Application overload whenever the argument's static type
     * allows it, so this one only runs for a Context that is not statically an Application.
     */
    fun sendGAEvent(
            context: Context,
            screen: YLAnalytics.YLAnalyticsScreen,
            category: String,
            action: String,
            label: String? = null,
            value: Long? = null
    ) {
        var _comment = "GoogleAnalytics: Event for ${screen.getValue()}: category=$category action=$action"
        if (label != null) {
            _comment += " label=$label"
        }
        if (value != null) {
            _comment += " value=$value"
        }

        val tracker = getTracker(context)
        tracker?.send(createBuilder(category, action, label, value).build())
    }

    private fun createBuilder(
            category: String,
            action: String,
            label: String? = null,
            value: Long? = null
    ): HitBuilders.EventBuilder {
        val builder = HitBuilders.EventBuilder()
        builder.setCategory(category)
        builder.setAction(action)

        // Label and value stay unset when null, so such a hit carries only category and action.
        if (label != null)
            builder.setLabel(label)

        if (value != null)
            builder.setValue(value)

        return builder
    }
}
