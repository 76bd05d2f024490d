package com.obsalio.facebook;

import android.content.Context;

// SKELETON: to be written (issue 6)
public class SessionStore {
	public static void restore(Context context, Facebook facebook) {}
	public static void save(Context context, Facebook facebook) {}
	public static void clear(Context context) {}
}
