/*
 * Stand-in for Play services' location request (com.google.android.gms, not available here):
 * holds what the stand-in LocationClient asks Android's LocationManager for.
 */
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
	public static final int PRIORITY_NO_POWER = 105;

	long fastestInterval;
	float smallestDisplacement;
	int priority = PRIORITY_BALANCED_POWER_ACCURACY;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	/** LocationManager takes one rate, the least time between fixes: the fastest interval. */
	public LocationRequest setInterval(long millis) {
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		smallestDisplacement = meters;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}
}
