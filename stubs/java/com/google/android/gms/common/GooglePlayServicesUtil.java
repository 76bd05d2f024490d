/*
 * Stand-in for Play services' availability check (com.google.android.gms, not available here):
 * the stand-in location client runs on Android's own LocationManager, so it is always there.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
