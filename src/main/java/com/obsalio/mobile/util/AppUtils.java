/*
 * Checks whether the app holds a given permission and, if it may read network state, whether an
 * active network is connected or connecting.
 */
package com.obsalio.mobile.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AppUtils {
	
	public static boolean checkAppHasPermission(Context context, String perm) {
		int res = context.checkCallingOrSelfPermission(perm);
		if (res == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}

    public static Boolean isOnline(Context context) {

    	// Stays null when ACCESS_NETWORK_STATE is not granted, so callers get three outcomes:
    	// true, false, or null for unknown.
    	Boolean online = null;
    	
    	if (checkAppHasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
	        ConnectivityManager cm =
	            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo netInfo = cm.getActiveNetworkInfo();
	        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	            online = true;
	        } else {
	            online = false;
	        }
    	}
    	
        return online;
    }
    
}
