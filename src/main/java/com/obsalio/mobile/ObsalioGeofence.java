package com.obsalio.mobile;

/**
 * Settings holder passed to ObsalioGeofenceService.init. The priority constants hold the same
 * values as the Play services LocationRequest priorities. Priority defaults to balanced power, and
 * the intervals stay 0 until set.
 */
public class ObsalioGeofence {
	
	/**
	 * Location request priority value of 
	 * {@link com.google.android.gms.location.LocationRequest#PRIORITY_HIGH_ACCURACY}
	 */
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	/**
	 * Location request priority value of 
	 * {@link com.google.android.gms.location.LocationRequest#PRIORITY_BALANCED_POWER_ACCURACY}
	 */
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
	/**
	 * Location request priority value of 
	 * {@link com.google.android.gms.location.LocationRequest#PRIORITY_LOW_POWER}
	 */
	public static final int PRIORITY_LOW_POWER = 104;
	/**
	 * Location request priority value of 
	 * {@link com.google.android.gms.location.LocationRequest#PRIORITY_NO_POWER}
	 */
	public static final int PRIORITY_NO_POWER = 105;

	/**
	 * Interval for location updates, in meters.
	 */
	private long intervalMeters;
	
	
	/**
	 * Interval for location updates, in milliseconds (LocationRequest#setInterval takes milliseconds).
	 */
	private long interval;
	
	/**
	 * The fastest interval for location updates.
	 * {@link com.google.android.gms.location.LocationRequest#setFastestInterval(long) setFastestInterval()}
	 */
	private long fastestInterval;
	
	
	/**
	 * Set the priority of the request, which gives Google Play services a strong hint about which location sources to use. 
	 * {@link com.google.android.gms.location.LocationRequest#setPriority(int) setPriority()}
	 */
	private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
	
	public ObsalioGeofence() {
		
	}
	
	public int getPriority() {
		return priority;
	}

	/**
	 * No validation is done on any setter. Each returns this, so calls can be chained.
	 */
	public ObsalioGeofence setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public long getIntervalSeconds() {
		return interval;
	}

	public ObsalioGeofence setIntervalSeconds(long interval) {
		this.interval = interval;
		return this;
	}

	public long getIntervalMeters() {
		return intervalMeters;
	}

	public ObsalioGeofence setIntervalMeters(long intervalMeter) {
		this.intervalMeters = intervalMeter;
		return this;
	}

	public long getFastestInterval() {
		return fastestInterval;
	}

	public ObsalioGeofence setFastestInterval(long fastestInterval) {
		this.fastestInterval = fastestInterval;
		return this;
	}
	
	

	
	
}
