/*
 * Fetches Facebook deferred app link data when a Facebook application id is configured, and turns
 * any target URI it carries into a redirect. When the context is a YLMainActivity or
 * YLBaseFragment, the redirect config is built from the context itself. For any other context a
 * RequestCacheObservable must be supplied, or the link is dropped.
 */
package li.yapp.sdk.util

import android.content.Context
import android.util.Log

import com.facebook.applinks.AppLinkData

import li.yapp.sdk.R
import li.yapp.sdk.YLMainActivity
import li.yapp.sdk.fragment.YLBaseFragment
import li.yapp.sdk.model.YLRedirectConfig
import li.yapp.sdk.rx.request.RequestCacheObservable

object YLFacebook {
    private val TAG = YLFacebook::class.java.simpleName

    @JvmStatic @JvmOverloads
    fun fetchDeferredAppLink(context: Context, requestCacheObservable: RequestCacheObservable? = null) {
        Log.d(TAG, "[fetchDeferredAppLink] context=$context, requestCacheObservable=$requestCacheObservable")
        val applicationId = context.getString(R.string.facebook_app_id)
        // An empty app id skips the fetch entirely, so no callback ever runs.
        if (!applicationId.isNullOrEmpty()) {
            AppLinkData.fetchDeferredAppLinkData(context, object : AppLinkData.CompletionHandler {
                override fun onDeferredAppLinkDataFetched(appLinkData: AppLinkData?) {
                    Log.d(TAG, "[onDeferredAppLinkDataFetched] appLinkData=$appLinkData")
                    // Nothing happens unless the callback delivers data whose targetUri is non-null.
                    if (appLinkData != null && appLinkData.targetUri != null) {
                        Log.d(TAG, "[onDeferredAppLinkDataFetched] appLinkData.targetUri=${appLinkData.targetUri}")
                        // The when only chooses which from overload builds the config; every
                        // branch that does not return passes the target URI string to fakeEntry
                        // and then calls redirect() on the result.
                        val redirector =
                            when (context) {
                                is YLMainActivity -> YLRedirectConfig.from(context)
                                is YLBaseFragment -> YLRedirectConfig.from(context)
                                else -> {
                                    if (requestCacheObservable == null) {
                                        Log.d(
                                            TAG,
                                            "[fetchDeferredAppLink] requestCacheObservable=$requestCacheObservable"
                                        )
                                        // This returns from the callback only, and the link data
                                        // is discarded without a redirect.
                                        return
                                    }
                                    YLRedirectConfig.from(context, requestCacheObservable)
                                }
                            }.fakeEntry(appLinkData.targetUri.toString())
                        redirector.redirect()
                    }
                }
            })
        }
    }
}
