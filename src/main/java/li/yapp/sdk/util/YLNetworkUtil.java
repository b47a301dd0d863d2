package li.yapp.sdk.util;

import android.content.Context;

import li.yapp.sdk.module.OkHttpClientModule;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Requests that must reach the server each time (such as stamping a card): a client that tells
 * the server who the app is and keeps no cache (a failure stays a failure), and a request that
 * takes no cached answer.
 */
public class YLNetworkUtil {

    public static OkHttpClient noCacheClient(Context context) {
        return new OkHttpClient.Builder()
                .addNetworkInterceptor(new OkHttpClientModule.UserAgentInterceptor(context))
                .build();
    }

    public static Request.Builder requestOnlyBuilder(String url) {
        return new Request.Builder().url(url).cacheControl(CacheControl.FORCE_NETWORK);
    }
}
