package com.google.android.gms.common;

import android.os.Bundle;

// SKELETON: to be written (issue 6)
public interface GooglePlayServicesClient {
	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onDisconnected();
	}
	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
