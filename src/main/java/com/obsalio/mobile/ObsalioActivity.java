package com.obsalio.mobile;

import android.app.Activity;
import android.os.Bundle;

/**
 * {@link ObsalioActivity} tracks activity life cycle events, it sends
 * activity start and stop events to Obsalio server accordingly.
 * {@link ObsalioActivity}s' method implementations ({@link #onCreate(Bundle)},
 * {@link #onStart()} and {@link #onStop()}) should call respective methods in
 * {@link ObsalioEvent}. Every {@link Activity} in your application should extend
 * {@link ObsalioActivity} than to {@link Activity}, to track activity events.
 */
public class ObsalioActivity extends Activity {
	
	/**
	 * Calls {@link ObsalioEvent#sendPushClickedEvent()} to send push clicked
	 * event.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Refreshed on every creation with the application context, which outlives this activity.
		Obsalio.setContext(getApplicationContext());
		
		/*
		 * Send push clicked event to server. When a push
		 * notification is clicked, notification click intent is sent to
		 * children. This intent also contains an String extra that tells it
		 * is clicked, this is how we check if the broadcasted intent is a
		 * opened(received) push intent.
		 */
		if (getIntent() != null) {
			String eventPushMessage = getIntent().getStringExtra("push_clicked");
			// Only the exact value "push_clicked" counts as a click. A missing extra gives null
			// and is ignored.
			if (eventPushMessage != null && eventPushMessage.equals("push_clicked")) {
				// Remove intent extra so that it will not be processed in
				// following onCreate calls.
				getIntent().removeExtra("push_clicked");
				ObsalioEvent.sendPushClickedEvent();
			}
		}
	}

	/**
	 * Calls {@link ObsalioEvent#onStart(Activity)} to send activity start
	 * event.
	 *
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// super runs first, then the start event is sent. onStop keeps the same order.
		ObsalioEvent.onStart(this);
	}

	/**
	 * Calls {@link ObsalioEvent#onStop(Activity)} to send activity stop event.
	 *
	 */
	@Override
	protected void onStop() {
		super.onStop();
		ObsalioEvent.onStop(this);
	}

}
