package com.pellenex.rossiya;

import android.app.Activity;

// SKELETON: to be written (issue 3)
public class Utility {
	public static final int ALERT_INFO = 0;
	public static final int ALERT_ERROR = 1;
	public static boolean isStringNull(String s) { return s == null || s.length() == 0; }
	public static void toastAlert(Activity activity, int type, String text) {}
}
