/*
 * Static entry point for geofencing: init passes a context and settings to GeofenceService, and
 * the start and stop calls forward to its location service.
 */
package com.obsalio.mobile;

import android.content.Context;

public class ObsalioGeofenceService{

	private ObsalioGeofenceService() {

	}

	public static void init(ObsalioGeofence pObsalioGeofence, Context pContext) throws ObsalioException {
		// Checked first, so a failed check leaves the context and settings untouched.
		AppConfig.checkServicePermission("RICHPUSH_GEOFENCE");
		GeofenceService.setContext(pContext);
		GeofenceService.setGeofenceSettings(pObsalioGeofence);
		
	}
	
	public static void startGeofenceService() {
		GeofenceService.startLocationService();
	}
	
	public static void stopGeofenceService() {
		GeofenceService.stopLocationService();
	}

	
}
