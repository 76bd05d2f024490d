package com.obsalio.mobile.twitter;

import android.content.Context;

// SKELETON: to be written (issue 6)
public class TwitterSession {
	public static void restore(Twitter twitter, Context context) {}
	public static void save(Twitter twitter, Context context) {}
	public static void clear(Context context) {}
}
