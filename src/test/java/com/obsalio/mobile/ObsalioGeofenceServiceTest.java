/*
 * Runs the geofence service under Robolectric. The service is started through
 * ObsalioGeofenceService, then built from the captured intent and fed a simulated network fix. The
 * fix must become a user location event and the stored app info location. A later fix, arriving
 * under a config without RICHPUSH_GEOFENCE, must change nothing, and stopping and destroying the
 * service must leave no location listener.
 */
package com.obsalio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.pellenex.rossiya.AppTestRunner;
import com.pellenex.rossiya.Waits;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import stubserver.Events;

/**
 * S12: location fixes become user location events while the geofence service runs.
 */
@RunWith(AppTestRunner.class)
public class ObsalioGeofenceServiceTest {

	/**
	 * Scans every event the server received for a location event whose uloc matches; a fix at
	 * 55.75, 37.62 gives 55.75,37.62.
	 */
	private static boolean locationEventSent(String location) throws Exception {
		for (String event : Events.all()) {
			JSONObject json = new JSONObject(event);
			if (json.getString("et").equals("nm:UserLocationChangedEvent") && json.getJSONObject("data").getString("uloc").equals(location)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void locationFixBecomesAnEventAndTheStoredLocationUntilStopped() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Sdk.start("geofence-app");
		// The settings Obsalio.init gives the service, should its own start come first.
		ObsalioGeofenceService.init(new ObsalioGeofence().setIntervalSeconds(600000).setIntervalMeters(100)
				.setFastestInterval(300000).setPriority(ObsalioGeofence.PRIORITY_LOW_POWER), app);
		ObsalioGeofenceService.startGeofenceService();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GeofenceService.class.getName(), started.getComponent().getClassName());
		// Robolectric records the start but does not run the service, so the service is built from
		// that intent, created and given one start command.
		ServiceController<GeofenceService> service = Robolectric.buildService(GeofenceService.class, started).create().startCommand(0, 1);

		ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(55.75);
		fix.setLongitude(37.62);
		locations.simulateLocation(fix);
		Waits.until("the location event", () -> locationEventSent("55.75,37.62"));
		// The app info JSON kept under generalSettings stores the accepted fix in loc.
		JSONObject appInfo = new JSONObject(ObsalioLocalSession.getInstance(app).getString("generalSettings", "appInfoStr", null));
		assertEquals("55.75,37.62", appInfo.getString("loc"));

		// Without RICHPUSH_GEOFENCE a fix ten minutes later is dropped: no event, no stored location.
		Location later = new Location(fix);
		later.setLatitude(59.93);
		// 600_000_000_000 nanoseconds puts this fix 600 seconds after the first one.
		later.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + 600_000_000_000L);
		AppConfig.fillAppConfig("{\"offerName\":\"\",\"services\":[\"CRUD\"]}");
		try {
			locations.simulateLocation(later);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// The config is static, so the all-services list is restored even if the fix throws.
			AppConfig.fillAppConfig("{\"offerName\":\"\",\"services\":[]}");
		}
		appInfo = new JSONObject(ObsalioLocalSession.getInstance(app).getString("generalSettings", "appInfoStr", null));
		// loc still holds the first fix, so the later one was dropped.
		assertEquals("55.75,37.62", appInfo.getString("loc"));

		ObsalioGeofenceService.stopGeofenceService();
		assertEquals(GeofenceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		// After destroy no listener is left with the location manager.
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}
}
