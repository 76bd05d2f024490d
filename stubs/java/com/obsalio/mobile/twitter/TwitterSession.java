/*
 * Stand-in for Twitter sign-in's session store (not available here): keeps the tokens in shared
 * preferences.
 */
package com.obsalio.mobile.twitter;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Restore sets both tokens, signing consumer included, only when an access token was saved.
 */
public class TwitterSession {

	private static final String PREFS = "twitter-session";

	public static void restore(Twitter twitter, Context context) {
		SharedPreferences prefs = prefs(context);
		if (prefs.contains("access_token")) {
			twitter.setTokens(prefs.getString("access_token", null), prefs.getString("secret_token", null));
		}
	}

	public static void save(Twitter twitter, Context context) {
		prefs(context).edit().putString("access_token", twitter.getAccessToken())
				.putString("secret_token", twitter.getSecretToken()).commit();
	}

	public static void clear(Context context) {
		prefs(context).edit().clear().commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
