/*
 * Records the latest request URL and response so that each exception sent to Crashlytics carries
 * them as log lines, along with a user identifier from YLDefaultManager. Until setLatestConnection
 * has run, those log lines show null.
 */
package li.yapp.sdk.support

import android.content.Context
import android.util.Log

import com.crashlytics.android.Crashlytics

import li.yapp.sdk.config.YLDefaultManager

object YLCrashlytics {
    private val TAG = YLCrashlytics::class.java.simpleName

    /**
     * Shared by setLatestConnection and sendException; each call to setLatestConnection overwrites
     * the previous pair.
     */
    private var latestRequestUrl: String? = null
    private var latestResponse: String? = null

    @JvmStatic
    fun setLatestConnection(requestUrl: String, response: String) {
        latestRequestUrl = requestUrl
        latestResponse = response
    }

    @JvmStatic
    fun log(message: String) {
        Crashlytics.log(message)
    }

    @JvmStatic
    fun sendException(context: Context, e: Exception) {
        Log.d(TAG, "[sendException] context=$context, e.message=${e.message}")
        val yappManager = YLDefaultManager.getInstance(context)
        Crashlytics.setUserIdentifier(yappManager.getUDID_v2())
        Crashlytics.log("[$TAG] Latest request: $latestRequestUrl")
        Crashlytics.log("[$TAG] Latest response: $latestResponse")
        Crashlytics.logException(e)
    }
}
