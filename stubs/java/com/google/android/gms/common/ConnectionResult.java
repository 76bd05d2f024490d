/*
 * Stand-in for Play services' connection result (com.google.android.gms, not available here).
 * The stand-in client never fails to connect, so no result other than SUCCESS is made.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;

	public boolean hasResolution() {
		return false;
	}
}
