/*
 * Stored credential record: an id, the URL it applies to, a type marking it as cookie or header
 * token, the token text and an optional header name. A token is matched to a request URL through
 * YLUri's same-origin-and-path check.
 */
package li.yapp.sdk.model.orma;

import android.content.Context;

import li.yapp.sdk.util.YLUri;

public class Token {
    public static final String TOKEN_TYPE_COOKIE = "c";
    public static final String TOKEN_TYPE_TOKEN_WITH_HEADER = "t";

    public String id;

    public String url;

    /**
     * token type.
     *
     * Cookie: {@link #TOKEN_TYPE_COOKIE}
     * Token with header: {@link #TOKEN_TYPE_TOKEN_WITH_HEADER}
     */
    public String type;

    public String tokenString;

    public String headerName = "";

    public boolean matchUrl(Context context, String url) {
        return new YLUri(context, this.url).isSameOriginAndPathOnToken(url);
    }

    public static Token withId(String id) {
        Token token = new Token();
        token.id = id;
        return token;
    }

    public static String getTokenIdFrom(String id, String url, String token, String headerName) {
        if(id != null && !id.isEmpty()){
            return id;
        }
        // Without an id, one is composed from the parts; for example "u", "abc", "H" gives
        // "u:abc:H", and null parts appear as "null".
        return url + ":" + token + ":" + headerName;
    }
}
