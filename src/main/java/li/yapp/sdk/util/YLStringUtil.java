/*
 * Static string helpers with no shared state. They check URL queries, normalise line endings and
 * join arrays. They turn CSS-style shorthand into a left, top, right, bottom pixel array and
 * rewrite two custom URI schemes onto the API endpoint. The rest filter attribute text, locate an
 * external-storage folder under the activation code, hash to MD5 hex and test whether text is
 * entirely single-byte in UTF-8. Each method works only on its arguments, plus the context's
 * endpoint or activation code where one is needed.
 */
package li.yapp.sdk.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.config.YLActivationCodeManager;

import okio.ByteString;

public class YLStringUtil
{

	/**
	 * クエリパラメータが存在するか
	 */
	@SuppressWarnings("unused")
	public static boolean hasQuery(String str, String param)
	{
		if (str.matches("^http.*[?&]" + param + "=.*$"))
		{
			return true;
		}
		return false;
	}

	/**
	 * 改行コードを (\n) に統一
	 *
	 * @param str 対象文字列
	 * @return 統一後の文字列
	 */
	public static String stripCR(String str)
	{
		// Order matters: CRLF first becomes a lone CR, then every CR becomes LF, so "a\r\nb\rc"
		// turns into "a\nb\nc" rather than getting doubled newlines.
		return str.replace("\r\n", "\r").replace("\r", "\n");
	}

	/**
	 * 配列を指定したセパレータで連結
	 *
	 * @param strArray  文字列配列
	 * @param separator セパレータ
	 * @return 文字列
	 */
	public static String join(String[] strArray, String separator)
	{
		StringBuffer buf = new StringBuffer();
		for (String str : strArray)
		{
			// A separator is added only once the buffer is non-empty, so leading empty strings
			// leave no separator: ["", "a", "b"] with "," gives "a,b".
			if (buf.length() > 0)
			{
				buf.append(separator);
			}
			buf.append(str);
		}
		return buf.toString();
	}

	/**
	 * Convert css-like position to left,top,right,bottom
	 *
	 * @param position "1 1 1 1"
	 * @return left,top,right,bottom
	 */
	public static int[] cssPositionToAndroidPosition(String position)
	{
		return cssPositionToAndroidPosition(position, 1.0f);
	}

	public static int[] cssPositionToAndroidPosition(String position, float expandRate)
	{
		float top = 0, right = 0, bottom = 0, left = 0;
		// A null or empty position gives all zeros.
		if (position != null && !position.isEmpty())
		{
			// Splitting on a single space means doubled spaces yield empty tokens, which parse as
			// 0 and still count toward the number of values.
			String[] strings = position.split(" ");
			List<Float> params = new ArrayList<>();
			for (String s : strings)
			{
				try
				{
					params.add(Float.parseFloat(s));
				}
				catch (NumberFormatException e)
				{
					params.add(0f);
				}
			}
			// Counts follow CSS shorthand; five or more values match no case and leave all four
			// sides at 0.
			switch (params.size())
			{
				case 1:
					top = left = right = bottom = params.get(0);
					break;
				case 2:
					top = bottom = params.get(0);
					left = right = params.get(1);
					break;
				case 3:
					top = params.get(0);
					left = right = params.get(1);
					bottom = params.get(2);
					break;
				case 4:
					top = params.get(0);
					right = params.get(1);
					bottom = params.get(2);
					left = params.get(3);
					break;
			}
		}
		// Returned order is left, top, right, bottom, each scaled and then truncated toward zero:
		// "10 20" with rate 1.5 gives [30, 15, 30, 15].
		return new int[]{(int) (left * expandRate), (int) (top * expandRate), (int) (right * expandRate), (int) (bottom * expandRate)};
	}

	/**
	 * 旧型の相対パスを Global パスに変換する
	 *
	 * @param path 旧型パス
	 * @return Global パス
	 */
	public static String fixInnterPathToGlobalPath(Context context, String path)
	{
		if (path == null || path.isEmpty()) return "";
		// Only the two custom schemes are rewritten; any other or absent scheme returns the path
		// unchanged.
		String scheme = Uri.parse(path).getScheme();
		YLAPIUtil.Endpoint endpoint = YLAPIUtil.endpoint(context);
		String glopalPath = path;
		// for Yappli URI
		if (scheme != null && (scheme.equals("A47872FB") || scheme.equals("native")))
		{
			glopalPath = path.replace(
				scheme + ":",
				endpoint.getScheme() + "://" + endpoint.getHost() + "/api");
		}
		return glopalPath;
	}

	/**
	 * HTMLのクラス名に使用できる文字列のみに変換
	 */
	public static String escapeForHTMLAttribute(String value)
	{
		if (value == null) return "";
		// Drops every character outside letters, digits, underscore, colon, dot, hyphen and square
		// brackets: "a b<c>" gives "abc".
		return value.replaceAll("[^a-zA-Z0-9_:\\.\\-\\[\\]]", "");
	}

	/**
	 * 外部ストレージ上の指定フォルダを取得する
	 * <p>
	 * 本メソッドは、以下のルールで利用可能なフォルダを利用する
	 * 1.アクティベーションコード名でのフォルダが存在するか作成できる場合は、その配下のパスを返す
	 * 2.作成できない場合は、外部ストレージ直下のパスを返す
	 *
	 * @param context       コンテキスト
	 * @param directoryName フォルダ名
	 * @return フォルダのFile
	 */
	@SuppressWarnings("unused")
	public static File getAvailableExternalPath(Context context, String directoryName)
	{

		// The base folder is the external storage root plus the activation code.
		String path = Environment.getExternalStorageDirectory() + "/" + YLActivationCodeManager.getInstance(context).getActivationCode();
		File file = new File(path);
		boolean result = false;

		if (!file.exists())
		{
			// mkdir creates only this last level and returns false on failure, which sends the
			// result to the storage root instead.
			result = file.mkdir();
		}
		else
		{
			result = true;// すでに存在する
		}

		if (result)
		{
			//SDカード
			path += "/" + directoryName;
		}
		else
		{
			//作成に失敗した場合は外部ストレージパスを返す
			path = Environment.getExternalStorageDirectory() + "/" + directoryName;
		}

		// The directoryName folder itself is never created here; only its File is returned.
		return new File(path);

	}

	/**
	 * MD5ハッシュを生成
	 */
	@SuppressWarnings("unused")
	public static String md5Hex(String message)
	{
		try
		{
			// Every Java platform must support MD5 and UTF-8, so the catch is treated as
			// unreachable and rethrown as AssertionError. A null message throws
			// NullPointerException.
			byte[] hash = MessageDigest.getInstance("MD5").digest(message.getBytes("UTF-8"));
			// Lowercase hex, 32 characters for the 16-byte digest.
			return ByteString.of(hash).hex();

		}
		catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * 半角英数判定
	 *
	 * @param checkString string
	 * @return boolean true = 半角英数のみ / false = 半角英数ではない
	 */
	public static Boolean isHalfWidthAlphanumeric(String checkString)
	{
		// Null or empty input counts as true.
		if (checkString == null || checkString.length() == 0)
		{
			return true;
		}

		int stringLength = checkString.length();
		int utfLength;

		// StandardCharsets is unavailable below API 19, so the charset is named by string there.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			try
			{
				utfLength = checkString.getBytes("UTF-8").length;
			}
			catch (UnsupportedEncodingException ignore)
			{
				return false;
			}
		}
		else
		{
			utfLength = checkString.getBytes(StandardCharsets.UTF_8).length;
		}

		// UTF-8 encodes U+0000–U+007F in one byte and other well-formed text in more, so equal
		// lengths mean every character is ASCII. That includes spaces and punctuation, not only
		// letters and digits.
		if (stringLength == utfLength)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
