package jp.pellavo.core;

import android.content.Context;

/**
 * The framework's entry point: keeps the application context for the renders.
 */
public class NGL {

	private static Context context;

	public static void init(Context context) {
		NGL.context = context.getApplicationContext();
	}
}
