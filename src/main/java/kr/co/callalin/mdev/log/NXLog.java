/*
 * Writes debug messages to the Android log under the single tag "NXLog".
 */
package kr.co.callalin.mdev.log;

import android.util.Log;

public class NXLog {
	private static final String TAG = "NXLog";

	public static void debug(String message) {
		Log.d(TAG, message);
	}
}
