package com.google.android.gms.common;

// SKELETON: to be written (issue 6)
public class ConnectionResult {
	public static final int SUCCESS = 0;
	public boolean hasResolution() { return false; }
}
