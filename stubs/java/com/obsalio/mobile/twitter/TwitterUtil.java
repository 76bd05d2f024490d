package com.obsalio.mobile.twitter;

import android.content.Context;

// SKELETON: to be written (issue 6)
public class TwitterUtil {
	public static void clearCookies(Context context) {}
}
