/*
 * Wraps a URL string as an okhttp HttpUrl and answers questions about it. It can tell whether the
 * URL is http(s) or on the yapp.li or in-app.website domains. It can also tell an API, action or
 * asset URL, and whether the URL shares host, scheme and path with another YLUri. At construction,
 * URLs with either of two custom schemes are rebuilt onto the context's API endpoint under "/api".
 * Everything else goes through HttpUrl.parse, which yields null for input that is not a valid http
 * or https URL, and the query methods then return false or "". Static helpers build and recognise
 * a placeholder endpoint URL that carries another URL in its "url" query parameter.
 */
package li.yapp.sdk.util;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import okhttp3.HttpUrl;

/**
 * 同様のdomain（サブドメイン含む）にアクセスしているか否かの判定に使用
 */
public class YLUri
{

	/**
	 * Kept for endpoint lookups after construction and for building the other YLUri in string
	 * comparisons.
	 */
	private Context context;
	/**
	 * Null when HttpUrl.parse rejected the input string.
	 */
	private HttpUrl httpUrl;
	private String uriString; // 生成時のURL返還前の値

	/**
	 * Yappli内の特殊アクションURLを確認
	 *
	 * @param uriString アクションの Uri
	 */
	public YLUri(Context context, String uriString)
	{
		this.context = context;
		this.uriString = uriString;

		// HttpUrl 変換
		HttpUrl httpUrl;
		Uri uri = Uri.parse(this.uriString);
		String scheme = uri.getScheme();
		if (scheme == null || scheme.isEmpty()
			|| (!scheme.equals("A47872FB") && !scheme.equals("native")))
		{
			httpUrl = HttpUrl.parse(this.uriString);
		}
		else
		{
			// アプリ内リンクの場合、正しいエンドポイントを作成し、置き換える
			YLAPIUtil.Endpoint endpoint = YLAPIUtil.endpoint(this.context);
			// Custom-scheme URIs keep their encoded path, query and fragment, take scheme, host
			// and port from the endpoint, and get "/api" prefixed: "native:/tab/1?x=2" becomes the
			// endpoint plus /api/tab/1?x=2.
			httpUrl = new HttpUrl
				.Builder()
				.scheme(endpoint.getScheme())
				.port(endpoint.getPort())
				.host(endpoint.getHost())
				.encodedPath("/api" + uri.getEncodedPath())
				.query(uri.getQuery())
				.fragment(uri.getFragment())
				.build();
		}
		this.httpUrl = httpUrl;
	}

	public static YLUri from(Context context, Uri uri)
	{
		return new YLUri(context, uri.toString());
	}

	public static YLUri from(Context context, String uriString)
	{
		return new YLUri(context, uriString);
	}

	public HttpUrl getHttpUrl()
	{
		return httpUrl;
	}

	@Override
	public String toString()
	{
		// Unparsed input prints as "" rather than as the original string.
		if (httpUrl == null)
		{
			return "";
		}
		return httpUrl.toString();
	}

	public boolean isHttpOrHttps()
	{
		if (httpUrl == null)
		{
			return false;
		}
		String scheme = httpUrl.scheme();
		if (scheme == null || scheme.isEmpty())
		{
			return false;
		}
		if (scheme.equals("http") || scheme.equals("https"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Yappliが利用しているDomainに相当する場合はTrue
	 */
	public boolean isYappli()
	{
		if (httpUrl == null)
		{
			return false;
		}
		String host = httpUrl.host();
		if (host == null || host.isEmpty())
		{
			return false;
		}

		// Matches the bare domain or a subdomain across a dot boundary, so "a.yapp.li" matches but
		// "notyapp.li" does not.
		if (isHostOrSubdomain(host, "yapp.li") || isHostOrSubdomain(host, "in-app.website"))
		{
			return true;
		}
		return false;
	}

	private static boolean isHostOrSubdomain(String host, String domain)
	{
		return host.equals(domain) || host.endsWith("." + domain);
	}

	/**
	 * APIの endpoint のホストと完全一致の場合はTrue
	 */
	public boolean isApiHost()
	{
		if (httpUrl == null)
		{
			return false;
		}
		YLAPIUtil.Endpoint endpoint = YLAPIUtil.endpoint(context);
		// Exact host match against the endpoint; scheme and port are not compared.
		if (httpUrl.host().equals(endpoint.getHost()))
		{
			return true;
		}
		return false;
	}

	public boolean isApi()
	{
		if (httpUrl == null)
		{
			return false;
		}
		// True only on a Yappli domain whose first segment is "asset" or "api". Custom-scheme
		// input always gets "/api", so it qualifies whenever the endpoint host is on those
		// domains.
		List<String> paths = httpUrl.pathSegments();
		// Yappli 取得データ
		if (isYappli() && paths.size() > 0 && (paths.get(0).equals("asset") || paths.get(0).equals("api")))
		{
			return true;
		}
		return false;
	}

	public boolean isAction()
	{
		if (httpUrl == null)
		{
			return false;
		}
		// Needs at least two segments, "api" then "action"; a custom-scheme URI with path
		// /action/... lands here after the rewrite.
		List<String> paths = httpUrl.pathSegments();
		// Yappli 取得データ
		if (isYappli() && paths.size() > 1 && paths.get(0).equals("api") && paths.get(1).equals("action"))
		{
			return true;
		}
		return false;
	}

	public boolean isYappliAsset()
	{
		if (httpUrl == null)
		{
			return false;
		}
		List<String> paths = httpUrl.pathSegments();
		// Yappli APIアセットデータ
		if (isYappli() && paths.size() > 0 && paths.get(0).equals("asset"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Yappli APIのアセットURLの場合、データ取得に必要なファイル名を返す
	 *
	 * @return filename
	 */
	@SuppressWarnings("unused")
	public String getYappliAssetFilename()
	{
		String filename = "";
		if (isYappliAsset())
		{
			// Keeps the encoded form, so percent escapes remain: "/asset/img/a.png" gives
			// "img/a.png".
			filename = httpUrl.encodedPath().substring(7); // 前方の "/asset/" を除く
		}
		return filename;
	}

	public boolean isSameOriginAndPathOnAccountType(String uriString)
	{
		// The string is parsed with this instance's context, so custom schemes resolve to the same
		// endpoint.
		return isSameOriginAndPathOnAccountType(new YLUri(context, uriString));
	}

	public boolean isSameOriginAndPathOnAccountType(YLUri yuri)
	{
		return applyFilter(yuri, new HttpUrlFilter()
		{
			@Override
			public boolean matches(HttpUrl httpUrl, HttpUrl otherUrl)
			{
				boolean match = true;
				// host
				if (otherUrl.host() == null || httpUrl.host() == null || !otherUrl.host().equals(httpUrl.host()))
				{
					match = false;
				}
				// protocol
				if (otherUrl.scheme() == null || httpUrl.scheme() == null || !otherUrl.scheme().equals(httpUrl.scheme()))
				{
					match = false;
				}
				// path
				if (otherUrl.encodedPath() == null || httpUrl.encodedPath() == null || !otherUrl.encodedPath().equals(httpUrl.encodedPath()))
				{
					match = false;
				}
				return match;
			}
		});
	}

	public boolean isSameOriginAndPathOnToken(String uriString)
	{
		return isSameOriginAndPathOnToken(new YLUri(context, uriString));
	}

	public boolean isSameOriginAndPathOnToken(YLUri yuri)
	{
		// Looser than the account-type check: only host and scheme must match, so any path on the
		// same origin passes.
		return applyFilter(yuri, new HttpUrlFilter()
		{
			@Override
			public boolean matches(HttpUrl httpUrl, HttpUrl otherUrl)
			{
				boolean match = true;
				// host
				if (otherUrl.host() == null || httpUrl.host() == null || !otherUrl.host().equals(httpUrl.host()))
				{
					match = false;
				}
				// protocol
				if (otherUrl.scheme() == null || httpUrl.scheme() == null || !otherUrl.scheme().equals(httpUrl.scheme()))
				{
					match = false;
				}
				return match;
			}
		});
	}

	private boolean applyFilter(YLUri yuri, HttpUrlFilter filter)
	{
		// If either side failed to parse, there is no match and the filter is not called.
		if (httpUrl == null || yuri.httpUrl == null) return false;

		return filter.matches(httpUrl, yuri.httpUrl);
	}

	//////////////////////////////////////////////////////////
	// 以下は特殊処理実装メソッド
	//////////////////////////////////////////////////////////

	// カスタムタブ用のダミーURLのパスに使うセグメント
	private static String customSegment = "_custom_";

	// 指定のURLをクエリ "url" に持つダミーURLを生成する
	@SuppressWarnings("unused")
	public static HttpUrl getFakeCustomUrl(Context context, String iFrameUrl)
	{

		// Uses the endpoint's scheme, port and host with path /api/tab/custom/_custom_, and puts
		// the given URL in the "url" query value; addEncodedQueryParameter keeps percent escapes
		// already in it.
		YLAPIUtil.Endpoint endpoint = YLAPIUtil.endpoint(context);
		HttpUrl httpUrl = new HttpUrl
			.Builder()
			.scheme(endpoint.getScheme())
			.port(endpoint.getPort())
			.host(endpoint.getHost())
			.encodedPath("/api/tab/custom/" + customSegment)
			.addEncodedQueryParameter("url", iFrameUrl)
			.build();

		return httpUrl;

	}

	// 指定のURL文字列が　getFakeCustomUrl(context, iFrameUrl)の結果と一致するかを取得する
	@SuppressWarnings("unused")
	public static boolean isFakeCustom(Context context, String urlString)
	{

		// Non-http(s) or malformed input yields null from HttpUrl.parse, and so false.
		HttpUrl httpUrl = HttpUrl.parse(urlString);
		if (httpUrl == null) return false;

		YLAPIUtil.Endpoint endpoint = YLAPIUtil.endpoint(context);
		// Port is not compared, and the url parameter only has to be present.
		return (
			httpUrl.scheme().equals(endpoint.getScheme())
				&& httpUrl.host().equals(endpoint.getHost())
				&& httpUrl.encodedPath().equals("/api/tab/custom/" + customSegment)
				&& !httpUrl.queryParameterValues("url").isEmpty());
	}

	/**
	 * Receives this instance's URL first and the other URL second; applyFilter calls it only when
	 * both are non-null.
	 */
	interface HttpUrlFilter
	{
		public boolean matches(HttpUrl httpUrl, HttpUrl otherUrl);
	}
}
