/*
 * Stand-in for the GCM client library and the GCM service behind it (neither can be had here).
 * The registration id and the registered-on-server flag live in shared preferences; register makes
 * a registration id and delivers GCM's REGISTRATION broadcast to the app's receiver.
 */
package com.obsalio.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.obsalio.mobile.util.ObsalioMobileConstants;

import java.util.List;
import java.util.UUID;

public final class GCMRegistrar {

	public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";

	private static final String PREFERENCES = ObsalioMobileConstants.OBSALIO_PUSH_SETTINGS;
	private static final String REG_ID = ObsalioMobileConstants.PUSH_REGISTRATION_ID;
	private static final String ON_SERVER = "registeredOnServer";

	private GCMRegistrar() {}

	/** The stand-in device always has the GCM service. */
	public static void checkDevice(Context context) {}

	/**
	 * What the push service needs of the manifest: the app's C2D_MESSAGE permission and a receiver
	 * of REGISTRATION broadcasts in its own category.
	 */
	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Push needs the permission " + permission + " in the manifest");
		}
		if (receivers(context, registration(context)).isEmpty()) {
			throw new IllegalStateException("Push needs a receiver of " + REGISTRATION + " in the manifest");
		}
	}

	/** "" when the device has no registration id. */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		preferences(context).edit().putString(REG_ID, regId).commit();
	}

	/** Makes a registration id for the sender and hands it to the app's receiver, as GCM does. */
	public static void register(Context context, String senderId) {
		Intent intent = registration(context).putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		for (ResolveInfo receiver : receivers(context, intent)) {
			context.sendBroadcast(new Intent(intent).setClassName(context, receiver.activityInfo.name));
		}
	}

	public static boolean isRegisteredOnServer(Context context) {
		return preferences(context).getBoolean(ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		preferences(context).edit().putBoolean(ON_SERVER, flag).commit();
	}

	public static void unregister(Context context) {
		preferences(context).edit().clear().commit();
	}

	private static Intent registration(Context context) {
		return new Intent(REGISTRATION).addCategory(context.getPackageName()).setPackage(context.getPackageName());
	}

	private static List<ResolveInfo> receivers(Context context, Intent intent) {
		return context.getPackageManager().queryBroadcastReceivers(intent, 0);
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
