package com.obsalio.mobile;

import java.util.Map;

// SKELETON: to be written (issue 5)
public class ObsalioPushObject {
	public String getNotificationId() { return null; }
	public String getMessage() { return null; }
	public String getTitle() { return null; }
	public Map<String, Object> getCustomData() { return null; }
}
