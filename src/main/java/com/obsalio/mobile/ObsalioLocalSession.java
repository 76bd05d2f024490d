/*
 * getInstance makes a fresh wrapper on each call, with no cache or shared state. Every method
 * opens the named file anew, and every write commits at once.
 */
package com.obsalio.mobile;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent (file, key) values: one shared-preferences file per file name. Before the SDK has a
 * context nothing is stored: reads give the default and writes are dropped.
 */
class ObsalioLocalSession {

	private final Context context;

	private ObsalioLocalSession(Context context) {
		// The application context is kept rather than the one passed in, so an activity is not
		// held.
		this.context = context == null ? null : context.getApplicationContext();
	}

	static ObsalioLocalSession getInstance(Context context) {
		return new ObsalioLocalSession(context);
	}

	private SharedPreferences prefs(String file) {
		// MODE_PRIVATE keeps the file readable by this app only.
		return context.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	String getString(String file, String key, String defaultValue) {
		return context == null ? defaultValue : prefs(file).getString(key, defaultValue);
	}

	long getLong(String file, String key, long defaultValue) {
		return context == null ? defaultValue : prefs(file).getLong(key, defaultValue);
	}

	int getInteger(String file, String key, int defaultValue) {
		return context == null ? defaultValue : prefs(file).getInt(key, defaultValue);
	}

	boolean getBoolean(String file, String key, boolean defaultValue) {
		return context == null ? defaultValue : prefs(file).getBoolean(key, defaultValue);
	}

	void put(String file, String key, String value) {
		// commit writes to disk before returning, so a value is stored by the time put returns;
		// its result is ignored.
		if (context != null) prefs(file).edit().putString(key, value).commit();
	}

	void put(String file, String key, long value) {
		if (context != null) prefs(file).edit().putLong(key, value).commit();
	}

	void put(String file, String key, int value) {
		if (context != null) prefs(file).edit().putInt(key, value).commit();
	}

	void put(String file, String key, boolean value) {
		if (context != null) prefs(file).edit().putBoolean(key, value).commit();
	}

	void removeAttribute(String file, String key) {
		if (context != null) prefs(file).edit().remove(key).commit();
	}

	void clearAttributes(String file) {
		// Empties only this file; other files keep their keys.
		if (context != null) prefs(file).edit().clear().commit();
	}
}
