package com.obsalio.mobile;

import android.content.Context;
import android.os.Handler;

// SKELETON: to be written (issue 4)
class NetworkConnectivityListener {
	void registerHandler(Handler handler, int what) {}
	void startListening(Context context) {}
}
