package com.google.android.gms.location;

import android.location.Location;

// SKELETON: to be written (issue 6)
public interface LocationListener {
	void onLocationChanged(Location location);
}
