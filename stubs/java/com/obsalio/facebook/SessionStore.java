/*
 * Stand-in for Facebook sign-in's session store (not available here): keeps the access token in
 * shared preferences.
 */
package com.obsalio.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionStore {

	private static final String PREFS = "facebook-session";
	private static final String TOKEN = "access_token";

	public static void restore(Context context, Facebook facebook) {
		facebook.setAccessToken(prefs(context).getString(TOKEN, null));
	}

	public static void save(Context context, Facebook facebook) {
		prefs(context).edit().putString(TOKEN, facebook.getAccessToken()).commit();
	}

	public static void clear(Context context) {
		prefs(context).edit().clear().commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
