package com.obsalio.mobile;

import java.util.Map;

/**
 * Object model of a push message to send with {@link ObsalioPushSender}: the message, its title,
 * the custom data that reaches the opened activity as extras, and the notification id.
 */
public class ObsalioPushObject {

	private String message;
	private String title;
	private Map<String, Object> customData;
	private String notificationId;

	public String getMessage() {
		return message;
	}

	/**
	 * @return push object for setting chain calls.
	 */
	public ObsalioPushObject setMessage(String message) {
		this.message = message;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public ObsalioPushObject setTitle(String title) {
		this.title = title;
		return this;
	}

	public Map<String, Object> getCustomData() {
		return customData;
	}

	public ObsalioPushObject setCustomData(Map<String, Object> customData) {
		this.customData = customData;
		return this;
	}

	/**
	 * The push id given to the rich push page's event handler.
	 */
	public String getNotificationId() {
		return notificationId;
	}

	public ObsalioPushObject setNotificationId(String notificationId) {
		this.notificationId = notificationId;
		return this;
	}
}
