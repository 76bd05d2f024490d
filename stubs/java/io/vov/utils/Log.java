/*
 * Stand-in for the video library's logger (io.vov, not available here): writes to Android's log.
 */
package io.vov.utils;

public class Log {

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}
}
