/*
 * Keeps a static text buffer of stack-trace lines, trimmed so only the most recent MAX_LENGTH
 * characters remain.
 */
package jp.pellavo.util;

public class NGLLog {

	public static boolean enabled = false;

	private static int MAX_LENGTH = 4000;
	private static String defaultTag = "default";

	private static StringBuffer buffer = new StringBuffer();

	public static void appendStackTrace(Throwable e) {
		StackTraceElement[] elems = e.getStackTrace();
		for (StackTraceElement elem : elems) {
			String s = elem.toString();
			buffer.append(s);
			buffer.append("\n");

			int len = buffer.length();
			// After each line the excess is removed from the front, e.g. a 4010-character buffer
			// loses its first 10 characters.
			if (len >= MAX_LENGTH) {
				buffer.delete(0, len - MAX_LENGTH);
			}
		}
	}
}
