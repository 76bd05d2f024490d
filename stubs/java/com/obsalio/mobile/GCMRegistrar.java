package com.obsalio.mobile;

import android.content.Context;

// SKELETON: to be written (issue 5)
public class GCMRegistrar {
	public static void checkDevice(Context c) {}
	public static void checkManifest(Context c) {}
	public static String getRegistrationId(Context c) { return ""; }
	public static void register(Context c, String senderId) {}
	public static boolean isRegisteredOnServer(Context c) { return false; }
	public static void setRegisteredOnServer(Context c, boolean flag) {}
	public static void unregister(Context c) {}
}
