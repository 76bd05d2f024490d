package com.obsalio.mobile;

import android.content.Context;
import android.content.Intent;

// SKELETON: to be written (issue 5)
public class ObsalioIntentService {
	static void runIntentInService(Context context, Intent intent) {}
	static String getPushId() { return null; }
	static String getPushType() { return null; }
	static String getMessage() { return null; }
}
