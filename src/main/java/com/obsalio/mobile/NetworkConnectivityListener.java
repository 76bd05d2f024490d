package com.obsalio.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.obsalio.mobile.util.AppUtils;

/**
 * Listens to Android's connectivity broadcast and tells the registered handler, with the message
 * code given at registration, each time the network is connected again.
 */
class NetworkConnectivityListener {

	private Handler handler;
	private int what;

	/** The application context the receiver is registered with; null until startListening. */
	private Context context;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The sticky broadcast delivered on registration tells the present state, not a change.
			if (isInitialStickyBroadcast() || intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
				return;
			}
			// Null means the state can not be read (no ACCESS_NETWORK_STATE): the broadcast is trusted.
			Boolean online = AppUtils.isOnline(context);
			if (handler != null && (online == null || online)) {
				handler.sendEmptyMessage(what);
			}
		}
	};

	void registerHandler(Handler handler, int what) {
		this.handler = handler;
		this.what = what;
	}

	/**
	 * Registers the receiver once per application context, so repeated calls do nothing. A null
	 * context (before Obsalio.init) is ignored.
	 */
	synchronized void startListening(Context context) {
		if (context == null) {
			return;
		}
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (appContext != this.context) {
			this.context = appContext;
			appContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}
}
