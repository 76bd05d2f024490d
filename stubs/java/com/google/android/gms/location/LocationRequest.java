package com.google.android.gms.location;

// SKELETON: to be written (issue 6)
public class LocationRequest {
	public static LocationRequest create() { return new LocationRequest(); }
	public LocationRequest setInterval(long millis) { return this; }
	public LocationRequest setSmallestDisplacement(float meters) { return this; }
	public LocationRequest setPriority(int priority) { return this; }
	public LocationRequest setFastestInterval(long millis) { return this; }
}
