package com.obsalio.mobile;

import java.util.ArrayList;
import java.util.List;

/**
 * This class used for sending Android push messages.
 * 
 * @see BasePush
 */
public class ObsalioAndroidPush extends BasePush {

	/**
	 * Sends the push message to the Android channel.
	 * 
	 * @deprecated
	 * @throws ObsalioException
	 */
	@Override
	@Deprecated
	public void sendNotification() throws ObsalioException {
		// A fixed one-element list, so this call always targets only the "ANDROID" channel.
		List<String> channels = new ArrayList<String>();
		channels.add("ANDROID");
		super.sendPushMessage(channels);
	}

}
