package li.yapp.sdk.util;

import android.content.Context;

import com.facebook.applinks.AppLinkData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's Facebook: no Facebook server is reached; a fetch keeps its handler, to which a test
 * hands the deferred app link as Facebook's answer.
 */
@Implements(AppLinkData.class)
public class ShadowAppLinkData {
    public static AppLinkData.CompletionHandler handler;

    @Implementation
    protected static void fetchDeferredAppLinkData(Context context, String applicationId, AppLinkData.CompletionHandler completionHandler) {
        handler = completionHandler;
    }
}
