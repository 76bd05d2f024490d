package io.vov.utils;

// SKELETON: to be written (issue 6)
public class Log {
	public static void e(String tag, String msg, Throwable tr) {}
}
