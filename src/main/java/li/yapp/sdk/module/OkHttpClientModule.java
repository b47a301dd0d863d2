/*
 * Builds the OkHttpClient used for API and asset requests, with an optional per-app disk cache,
 * cookies shared with WebView, identification headers and offline fallbacks. provideOkHttpClient
 * wires these parts together. Application interceptors run in the order they were added, so
 * AssetCacheInterceptor wraps ResponseCacheInterceptor, which in turn tries OkHttp's disk cache
 * and the network. The network interceptors see only requests that actually reach the network.
 * When no source yields a usable response, the fallback interceptors build an empty 500 response.
 * updateCacheDir remembers the last app identifier in cacheIdentifier and sets up a cache only
 * when that identifier changes.
 */
package li.yapp.sdk.module;

import android.app.Service;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.webkit.CookieManager;

import com.facebook.stetho.okhttp3.StethoInterceptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import li.yapp.sdk.R;
import li.yapp.sdk.YLDebugLogsActivity;
import li.yapp.sdk.config.YLDefaultManager;
import li.yapp.sdk.model.YLAdIDManager;
import li.yapp.sdk.util.YLAPIUtil;
import li.yapp.sdk.util.YLStringUtil;
import li.yapp.sdk.util.YLUri;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * OkHttpClientの初期化を行う
 */
public class OkHttpClientModule {
    static final String TAG = "OkHttpClientModule";

    Context context;
    /**
     * Defaults to true; only the two-argument constructor can turn the disk cache off.
     */
    boolean cacheEnabled = true;

    public static class UserAgentInterceptor implements Interceptor {

        Context context;

        public UserAgentInterceptor(Context context) {
            this.context = context;
        }

        public String userAgent() {
            return YLAPIUtil.getUserAgent(context);
        }

        public String old_udid() {
            return YLDefaultManager.getInstance(context).getOldUDID();
        }

        public String udid_v2() {
            return YLDefaultManager.getInstance(context).getUDID_v2();
        }

        public String adId() {
            return YLAdIDManager.getInstance().getAndRefreshIfNone(context);
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // header() replaces any existing value, so each request carries one User-Agent and one
            // X-UDID, both read again from settings on every call.
            Request.Builder builder = request.newBuilder()
                    .removeHeader("User-Agent")
                    .header("User-Agent", userAgent())
                    .header("X-UDID", udid_v2());
            String oldUdid = old_udid();
            // The old UDID and advertising ID headers are added only when their value is non-null
            // and non-empty.
            if (oldUdid != null && !oldUdid.isEmpty()) {
                builder.header("X-UDID-OLD", oldUdid);
            }
            String adid = adId();
            if (adid != null && !adid.isEmpty()) {
                builder.header("X-IDFA", adid);
            }
            return chain.proceed(builder.build());
        }
    }

    public static class AssetCacheInterceptor implements Interceptor {

        Context context;

        public AssetCacheInterceptor(Context context) {
            this.context = context;
        }

        public String makeHex(String url) {
            // 128bit md5 digest > 32 chars of hex string.
            return YLStringUtil.md5Hex(url);
        }

        /**
         * Copies the stream in 1024-byte chunks until read() returns -1; it does not close the
         * stream, which the caller does in its finally block.
         */
        public byte[] readbyte(InputStream is) throws IOException {
            byte[] buf = new byte[1024];
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            int n = 0;
            while ((n = is.read(buf)) >= 0) {
                bout.write(buf, 0, n);
            }
            return bout.toByteArray();
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request req;
            req = chain.request();
            if (!req.method().equals("GET")) {
                return chain.proceed(req);
            }
            // Unless the debug setting says to skip the network, a successful response from the
            // inner chain is returned as is; a non-2xx response, a null or an IOException falls
            // through to the bundled copies.
            if (!YLDebugLogsActivity.RequestCacheManagerFragment.skipRealRequest(context)) {
                try {
                    Response response = chain.proceed(req);
                    if (response == null) {
                        throw new NullPointerException();
                    } else if (response.isSuccessful()) {
                        return response;
                    }
                } catch (IOException | NullPointerException e) {
                    // ignore temporary error
                }
            }
            YLUri url = new YLUri(context, req.url().toString());
            InputStream is = null;
            String uri = req.url().toString();
            AssetManager asset = context.getAssets();

            File f;
            String assetCacheDir = context.getString(R.string.request_cache_dir_name);
            // Bundled copies are looked up in the assets under the request cache directory by the
            // MD5 hex of the full URL, e.g. dir/ followed by 32 hex characters.
            f = new File(assetCacheDir, makeHex(uri));
            try {
                is = asset.open(f.getPath());
            } catch (IOException e) {
                // スキームを入れ替えて再検索する
                if (uri.startsWith("https://")) {
                    uri = uri.replaceFirst("https", "http");
                } else if (uri.startsWith("http://")) {
                    uri = uri.replaceFirst("http", "https");
                }
                f = new File(assetCacheDir, makeHex(uri));
                try {
                    is = asset.open(f.getPath());
                } catch (IOException e2) {
                    // Last fallback: asset URLs of the API may also be bundled under cache_image/ by
                    // their asset file name.
                    if (url.isYappliAsset()) {
                        String assetUrl = url.getYappliAssetFilename();
                        try {
                            is = asset.open("cache_image/" + assetUrl);
                        } catch (IOException e3) {
                        }
                    }
                }
            }

            // A found asset becomes a 200 response whose body is the whole file; the stream is
            // closed in finally whether reading succeeds or not.
            if (null != is) {
                try {
                    ResponseBody body =
                            ResponseBody.create(MediaType.parse( "application/*"), readbyte(is));

                    Response res = new Response.Builder()
                            .code(200)
                            .message("OK")
                            .protocol(Protocol.HTTP_1_1)
                            .body(body)
                            .request(req)
                            .build();
                    return res;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // ignore close error
                    }
                }
            }
            // No asset matched under any of the three names, so an empty 500 response is returned.
            if (null == is) {
                ResponseBody body =
                        ResponseBody.create(MediaType.parse( "application/*"),"");

                Response res = new Response.Builder()
                        .code(500)
                        .message("ERROR")
                        .protocol(Protocol.HTTP_1_1)
                        .body(body)
                        .request(req)
                        .build();
                return res;
            }

            // Reached only when an asset was opened but reading it threw, after the stack trace
            // has been printed.
            ResponseBody body =
                    ResponseBody.create(MediaType.parse( "application/*"),"");

            Response res = new Response.Builder()
                    .code(500)
                    .message("ERROR")
                    .protocol(Protocol.HTTP_1_1)
                    .body(body)
                    .request(req)
                    .build();
            return res;

        }
    }

    public static class ResponseCacheInterceptor implements Interceptor {

        Context context;

        public ResponseCacheInterceptor(Context context) {
            this.context = context;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request req = chain.request();
            // Read before any rewrite so that the caller's own directives are reused in the second
            // attempt.
            CacheControl cache = req.cacheControl();
            if (!req.method().equals("GET")) {
                return chain.proceed(req);
            }
            YLUri url = new YLUri(context, req.url().toString());
            // Asset URLs of the API are tried first with CacheControl.FORCE_CACHE before the normal request.
            if (url.isYappliAsset()) {
                // With FORCE_CACHE, OkHttp answers from the disk cache only and reports a miss as
                // an unsuccessful 504 rather than using the network, so a miss falls through to
                // the normal request.
                Response response = chain.proceed(req.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build());
                if (response != null && response.isSuccessful()) {
                    return response;
                } else if (response != null && response.body() != null) {
                    // Bodies of discarded responses are closed to release their cache or
                    // connection resources before the next proceed().
                    response.body().close();
                }
            }
            try {
                // A request without directives is sent with max-age=0, so a stored copy is
                // revalidated with the server instead of being served unchecked.
                if (cache == null || cache.toString().isEmpty()) {
                    cache = new CacheControl.Builder()
                            .maxAge(0, TimeUnit.SECONDS)
                            .build();
                }
                // An IOException here is swallowed so the final attempt with CacheControl.FORCE_CACHE still
                // runs.
                Response response = chain.proceed(req.newBuilder().cacheControl(cache).build());
                if (response != null && response.isSuccessful()) {
                    return response;
                } else if (response != null && response.body() != null) {
                    response.body().close();
                }
            } catch (IOException e) {
                // ignore temporary error
            }

            // Last resort: any stored copy, even a stale one, once the network attempt failed or
            // was unsuccessful.
            Response response = chain.proceed(req.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build());
            if (response != null && response.isSuccessful()) {
                return response;
            } else if (response != null && response.body() != null) {
                response.body().close();
            }

            // When neither the cache nor the network gives anything usable, the result is an empty
            // 500 response.
            ResponseBody body =
                    ResponseBody.create(MediaType.parse( "application/*"),"");

            Response res = new Response.Builder()
                    .code(500)
                    .message("ERROR")
                    .protocol(Protocol.HTTP_1_1)
                    .body(body)
                    .request(req)
                    .build();
            return res;
        }
    }

    /**
     * Leaves cacheEnabled at its default of true.
     */
    public OkHttpClientModule(Context context) {
        this.context = context;
    }

    public OkHttpClientModule(Context context, boolean cacheEnabled) {
        this.context = context;
        this.cacheEnabled = cacheEnabled;
    }

    /**
     * Identifier from the last call to updateCacheDir; a call with the same identifier returns the
     * builder untouched.
     */
    String cacheIdentifier;

    public OkHttpClient.Builder updateCacheDir(Context context, OkHttpClient.Builder builder) {
        // A null identifier is treated as empty, and an empty identifier never gets a cache.
        String identifier = YLAPIUtil.getApplicationUniqueIdentifier(context);
        if (identifier == null) identifier = "";
        if (identifier.equals(cacheIdentifier)) {
            return  builder;
        }

        this.cacheIdentifier = identifier;

        File cacheDir = null;
        // Services get no disk cache; the cache lives at cache dir/request cache dir
        // name/identifier, so each app identifier keeps its stored responses separate.
        if (context != null && !(context instanceof Service) && !identifier.isEmpty()) {
            File diskCacheDir = context.getCacheDir();
            if (diskCacheDir != null) {
                File parent = new File(diskCacheDir, context.getString(R.string.request_cache_dir_name));
                cacheDir = new File(parent, identifier);
            }
        }
        if (cacheDir != null) {
            // The size limit is 10 * 1024 * 1024 = 10,485,760 bytes.
            Cache cache = new Cache(cacheDir, 10 * 1024 * 1024);
            builder.cache(cache);
        }

        return builder;
    }

    public OkHttpClient provideOkHttpClient() {
        OkHttpClient.Builder bldr = new OkHttpClient.Builder();

        // cache directory setting
        if (cacheEnabled && context != null && !(context instanceof Service)) {
            bldr = updateCacheDir(context, bldr);
        }

        // Order matters: AssetCacheInterceptor is added first, so its proceed() runs
        // ResponseCacheInterceptor; a 30-second timeout applies to connect, read and write alike.
        bldr.cookieJar(new WebviewCookieHandler())
                .addNetworkInterceptor(new UserAgentInterceptor(context))
                .addNetworkInterceptor(new StethoInterceptor())
                .addInterceptor(new AssetCacheInterceptor(context))
                .addInterceptor(new ResponseCacheInterceptor(context))
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS);

        OkHttpClient client = bldr.build();

        return client;
    }

    /**
     * Shares cookies between OkHttp and the platform WebView CookieManager, so cookies set through
     * either one are seen by both.
     */
    public final class WebviewCookieHandler implements CookieJar {
        private CookieManager cookieManager = CookieManager.getInstance();

        @Override
        public final void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            String urlString = url.toString();

            for (Cookie cookie : cookies) {
                // Each cookie is stored in its Set-Cookie form under the full request URL.
                cookieManager.setCookie(urlString, cookie.toString());
            }

            // flush() exists only from API 21 on; it writes the cookies to persistent storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.flush();
            }
        }

        @Override
        public final List<Cookie> loadForRequest(HttpUrl url) {
            String urlString = url.toString();

            String cookiesString = cookieManager.getCookie(urlString);

            if (cookiesString != null && !cookiesString.isEmpty()) {
                //We can split on the ';' character as the cookie manager only returns cookies
                //that are member of this cookie manager (thus filtering by domain and path).
                String[] cookieHeaders = cookiesString.split(";");
                List<Cookie> cookies = new ArrayList<>(cookieHeaders.length);

                for (String header : cookieHeaders) {
                    // The string is split on ';', e.g. "a=1; b=2" gives "a=1" and " b=2", and each
                    // piece is parsed against the request URL; pieces OkHttp cannot parse come
                    // back null and are dropped.
                    Cookie cookie = Cookie.parse(url, header);
                    if (cookie != null) {
                        cookies.add(cookie);
                    }
                }

                return cookies;
            }

            // With no stored cookies, or an empty string, the request is sent without cookies.
            return Collections.emptyList();
        }
    }

    /**
     * Resolves one development host name to a fixed IPv4 address built from four bytes and passes
     * every other name, including null, to the system resolver.
     */
    public Dns developmentDNS = new Dns() {
        @Override
        public final List<InetAddress> lookup(String s) throws UnknownHostException {

            if(s != null && s.equals("dev.sdk.example")) {
                // 開発用ホストを固定アドレス 172.16.1.60 に解決する
                byte[] addr = {(byte) 172, (byte) 16,(byte) 1, (byte)60};

                return Collections.singletonList(InetAddress.getByAddress(addr));
            } else
                return Dns.SYSTEM.lookup(s);
        }
    };
}
