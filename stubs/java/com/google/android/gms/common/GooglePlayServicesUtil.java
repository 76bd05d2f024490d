package com.google.android.gms.common;

import android.content.Context;

// SKELETON: to be written (issue 6)
public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }
}
