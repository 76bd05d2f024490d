/*
 * Sends the BasePush message to a one-element channel list holding only IOS.
 */
package com.obsalio.mobile;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class ObsalioIOSPush extends BasePush
{
	@Deprecated
	@Override
	public void sendNotification() throws ObsalioException
	{
		List<String> channels = new ArrayList<String>();
		channels.add("IOS");
		super.sendPushMessage(channels);
	}
}
