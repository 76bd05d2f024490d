package com.obsalio.mobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles all push notification broadcast messages from Google Cloud Messaging
 * Services, Obsalio Mobile SDK sends system notifications after receiving
 * broadcast messages.
 */
public class ObsalioBroadcastReceiver extends BroadcastReceiver {

  /**
   * This method is called when new Message is received from Google Cloud
   * Messaging Services. This implementation just passes received intent to
   * Obsalio's IntentService.
   * 
   * @param context
   *          the receiver context
   * @param intent
   *          the received intent
   * @see BroadcastReceiver#onReceive(Context, Intent)
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    // onReceive runs on the main thread with a short time limit, so the work is passed to the
    // service.
    ObsalioIntentService.runIntentInService(context, intent);
    // Reports RESULT_OK with no data or extras to the sender of an ordered broadcast.
    setResult(Activity.RESULT_OK, null, null);
  }
}
