/*
 * Builds the request identity strings and URLs for the API, and holds the chosen API endpoint. The
 * endpoint list is a resource-defined default followed by fixed staging entries. It is cached,
 * with the chosen endpoint, in static fields shared across the process. endpoint() fills both
 * lazily from the index kept in default shared preferences. setEndpointIndex stores a new index
 * and clears both caches, so the next endpoint() call rebuilds them. The file also holds small
 * string helpers for hashing, quoting, truncation and HTML or newline conversion.
 */
package li.yapp.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.config.YLDefaultManager;

import okhttp3.HttpUrl;

public class YLAPIUtil {
    /**
     * Appends the OS release, manufacturer and model to the identifier. For example, "app/abc.5"
     * gives "app/abc.5 (Linux; Android 9; Maker Build/Model)", with the model in the slot after
     * "Build/".
     */
    public static String getUserAgent(Context context) {
        String applicationUniqueIdentifier = getApplicationUniqueIdentifier(context);
        if (applicationUniqueIdentifier != null) {
            return String.format("%s (Linux; Android %s; %s Build/%s)",
                                 applicationUniqueIdentifier,
                                 Build.VERSION.RELEASE,
                                 Build.MANUFACTURER,
                                 Build.MODEL);
        } else {
            return "";
        }
    }

    /**
     * Formats as name/code.version. For example, app name "app", activation code "abc" and API
     * version 5 give "app/abc.5". It returns an empty string when no activation code is stored.
     */
    public static String getApplicationUniqueIdentifier(Context context) {
        int apiVersion = context.getResources().getInteger(R.integer.api_version);
        String appName = context.getString(R.string.ua_app_name);
        String activationCode = YLActivationCodeManager.getInstance(context).getActivationCode();
        if (activationCode != null) {
            return String.format("%s/%s.%s", appName, activationCode, apiVersion);
        } else {
            return "";
        }
    }

    /**
     * Hashes the bytes of s in the platform default charset. Each digest byte is masked with 0xFF
     * so it is printed as unsigned hex; byte -1 becomes "ff", not "ffffffff".
     */
    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when the MD5 algorithm is unavailable.
        return "";
    }

    public static String getAbsoluteUrl(Context context, String url) {
        // http で始まる場合はそのまま返す
        // それ以外の場合は相対パスとして認識、接頭辞としてホストなどを付ける
        if (url.startsWith("http")) {
            return url;
        }

        Endpoint endpoint = endpoint(context);

        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme(endpoint.getScheme())
                .host(endpoint.getHost())
                .port(endpoint.getPort());

        if (url == null) {
            throw new NullPointerException("encodedPathSegments == null");
        }

        // addEncodedPathSegments splits the text on "/" and keeps any percent-escapes as given.
        HttpUrl httpUrl = builder.addEncodedPathSegments(url).build();

        return httpUrl.toString();
    }

    /**
     * Returns a new list and leaves the input alone. For example, [a, b] becomes ['a', 'b'].
     */
    public static ArrayList<String> surroundQuote(ArrayList<String> strings) {
        ArrayList<String> stringList = new ArrayList<>();
        for (String string : strings) {
            stringList.add(String.format("'%s'", string));
        }

        return stringList;
    }

    /**
     * For example, ("abcdef", 3, "...") gives "abc...". When the length is at most endIndex, the
     * input comes back with nothing appended.
     */
    public static String substring(String input, int endIndex, String append) {
        String result;
        if (input.length() > endIndex) {
            result = input.substring(0, endIndex) + append;
        } else {
            result = input;
        }

        return result;
    }

    /**
     * Html.fromHtml decodes entities and drops tags, so "a &amp; <b>b</b>" becomes "a & b".
     */
    public static String unescapeEntities(String input) {
        if (input == null) {
            return "";
        }

        return Html.fromHtml(input).toString();
    }

    public static String unescapeLinesAsBRs(String input) {
        if (input == null) {
            return "";
        } else {
            // CRLF is listed before the lone CR and LF, so a Windows line break becomes one
            // "<br/>", not two.
            return input.replaceAll("\\r\\n|\\r|\\n", "<br/>");
        }
    }

    /**
     * Scheme, host and port feed URL building and the host check for image caching; the display
     * name is the text that names the entry.
     */
    public static interface Endpoint {
        public String getHost();

        public int getPort();

        public String getScheme();

        public String getDisplayName();
    }

    /**
     * The display name is the full URL string, and scheme, host and port are parsed from it.
     */
    public static class StagingEndpoint implements Endpoint {
        String host;
        int port;
        String scheme;
        String displayName;

        StagingEndpoint(String displayName) {
            this.displayName = displayName;

            Uri uri = Uri.parse(displayName);

            this.host = uri.getHost();
            this.port = uri.getPort();
            this.scheme = uri.getScheme();

            if (this.port == -1) {
                this.port = this.scheme.equals("https") ? 443 : 80;
            }
        }

        @Override
        public String getDisplayName() {
            return this.displayName;
        }

        @Override
        public String getHost() {
            return host;
        }

        @Override
        public int getPort() {
            return port;
        }

        @Override
        public String getScheme() {
            return scheme;
        }

    }

    /**
     * All three values come from resources, so the default endpoint is fixed by the build.
     */
    public static class DefaultEndpoint implements Endpoint {
        String host;
        int port;
        String scheme;

        DefaultEndpoint(Context context) {
            Resources resources = context.getResources();

            this.host = resources.getString(R.string.api_host);
            this.port = resources.getInteger(R.integer.api_port);
            this.scheme = resources.getString(R.string.api_scheme);
        }

        @Override
        public String getHost() {
            return host;
        }

        @Override
        public int getPort() {
            return port;
        }

        @Override
        public String getScheme() {
            return scheme;
        }

        @Override
        public String getDisplayName() {
            return "- Default -";
        }
    }

    /**
     * Cached selection; it stays until clearEndpoints runs, even if the stored index changes some
     * other way.
     */
    private static Endpoint currentEndpoint;
    private static List<Endpoint> endpoints = new ArrayList<>();

    /**
     * Builds the list if needed, then picks the stored index. An index past the end falls back to
     * entry 0, the default. For example, a stored 9 with seven entries gives the default.
     */
    public static Endpoint endpoint(Context context) {
        if (currentEndpoint == null) {
            getEndpoints(context);
            int index = getEndpointIndex(context);
            if (index < endpoints.size()) {
                currentEndpoint = endpoints.get(index);
            } else {
                currentEndpoint = endpoints.get(0);
            }
        }

        return currentEndpoint;
    }

    /**
     * Entries are only built when the list is null or empty. The order fixes the index values: 0
     * is the default and 1 to 6 are staging.
     */
    public static List<Endpoint> getEndpoints(Context context) {
        if (endpoints == null || endpoints.isEmpty()) {
            endpoints = new ArrayList<>();
            endpoints.add(new DefaultEndpoint(context));
            endpoints.add(new StagingEndpoint("https://stg.example/"));
            endpoints.add(new StagingEndpoint("https://stg1.example/"));
            endpoints.add(new StagingEndpoint("https://stg2.example/"));
            endpoints.add(new StagingEndpoint("https://stg3.example/"));
            endpoints.add(new StagingEndpoint("https://stg4.example/"));
            endpoints.add(new StagingEndpoint("https://stg5.example/"));
        }

        return endpoints;
    }

    /**
     * Both caches are reset together, so the next endpoint() call reads the stored index again.
     */
    public static void clearEndpoints() {
        endpoints = new ArrayList<>();
        currentEndpoint = null;
    }

    public static int getEndpointIndex(Context context) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        return preference.getInt(YLDefaultManager.KEY_DEBUG_ENDPOINT_INDEX, 0);
    }

    public static void setEndpointIndex(Context context, int index) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // an endpoint() call right after clearEndpoints already sees the new index.
        preference.edit().putInt(YLDefaultManager.KEY_DEBUG_ENDPOINT_INDEX, index).apply();
        // キャッシュ中のエンドポイントをクリアしておく
        clearEndpoints();
    }
}
