package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesClient;

// SKELETON: to be written (issue 6)
public class LocationClient {
	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks, GooglePlayServicesClient.OnConnectionFailedListener failed) {}
	public boolean isConnected() { return false; }
	public void connect() {}
	public void disconnect() {}
	public void requestLocationUpdates(LocationRequest request, LocationListener listener) {}
	public void removeLocationUpdates(LocationListener listener) {}
}
