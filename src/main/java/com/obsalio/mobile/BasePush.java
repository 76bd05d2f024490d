package com.obsalio.mobile;

import com.obsalio.mobile.util.URLConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base Push Class
 */
@Deprecated
public abstract class BasePush {

	/** The center point. */
	protected ObsalioGeoLocation centerPoint;

	/** The device groups. */
	protected List<String> deviceGroups;

	/** The distance. */
	protected double distance;

	/** The first point. */
	protected ObsalioGeoLocation firstPoint;

	/** The message. */
	protected String message;

	/** The parameter. */
	protected JSONObject parameter;

	/** The second point. */
	protected ObsalioGeoLocation secondPoint;

	/** Location filter: null for none, false for circle, true for box. */
	protected Boolean type = null;

	/**
	 * Sets the message.
	 * 
	 * @param message
	 *            the new message
	 * @throws ObsalioException
	 */
	public void setMessage(String message) throws ObsalioException {
		// An empty message is rejected, and so is one over 180 chars. Exactly 180 is accepted.
		if (message.equals(""))
			throw new ObsalioException(ObsalioException.ErrorCode.EC_PUSH_MESSAGE_EMPTY, "Message cannot be empty");
		else if (message.length() > 180)
			throw new ObsalioException(ObsalioException.ErrorCode.EC_PUSH_MESSAGE_LIMIT,
					"Message limit cannot exceed 180 characters");
		this.message = message;
	}

	/**
	 * Sets the device groups.
	 * 
	 * @param groups
	 *            the new device groups
	 */
	public void setDeviceGroups(List<String> groups) {
		// The caller's list is kept as is, so later addDeviceGroup calls add to that same list.
		this.deviceGroups = groups;
	}

	/**
	 * Sets the device group.
	 * 
	 * @param group
	 *            the new device group
	 */
	public void setDeviceGroup(String group) {
		// Replaces any earlier groups with a one-element list.
		deviceGroups = new ArrayList<String>();
		deviceGroups.add(group);
	}

	/**
	 * Adds the device group.
	 * 
	 * @param group
	 *            the group
	 */
	public void addDeviceGroup(String group) {
		if (deviceGroups == null) {
			deviceGroups = new ArrayList<String>();
		}
		deviceGroups.add(group);
	}

	/**
	 * Gets the message.
	 * 
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Gets the device groups.
	 * 
	 * @return the device groups
	 */
	public List<String> getDeviceGroups() {
		return deviceGroups;
	}

	/**
	 * Send notification.
	 * 
	 * @throws ObsalioException
	 */
	public abstract void sendNotification() throws ObsalioException;

	/**
	 * Gets the parameter.
	 * 
	 * @return the parameter
	 */
	public JSONObject getParameter() {
		return parameter;
	}

	/**
	 * Sets the parameter.
	 * 
	 * @param parameter
	 *            the new parameter
	 */
	public void setParameter(JSONObject parameter) {
		this.parameter = parameter;
	}

	/**
	 * Setting a circle or a box switches type. The last call wins, and the other shape's points
	 * are kept but not sent.
	 */
	public void setCirclePush(ObsalioGeoLocation centerPoint, double distance) {
		this.centerPoint = centerPoint;
		this.distance = distance;
		type = false;
	}

	public void setBoxPush(ObsalioGeoLocation firstPoint, ObsalioGeoLocation secondPoint) {
		this.firstPoint = firstPoint;
		this.secondPoint = secondPoint;
		type = true;
	}

	/**
	 * Send push message.
	 * 
	 * @param channelList
	 *            the channel list
	 * @throws ObsalioException
	 */
	protected void sendPushMessage(List<String> channelList) throws ObsalioException {
		// The API key and the PUSH_BROADCAST permission are checked before the message null check.
		Obsalio.checkApiKey();
		AppConfig.checkServicePermission("PUSH_BROADCAST");
		if (message == null)
			throw new ObsalioException(ObsalioException.ErrorCode.EC_NULL_EXCEPTION, "Push message cannot be null");
		JSONArray platformsJsonArray = new JSONArray(channelList);
		HttpClient client = new DefaultHttpClient();

		JSONObject params = new JSONObject();

		try {
			params.put("title", "Sent from Android SDK");
			params.put("notificationMsg", message);
			params.put("platforms", platformsJsonArray);

			params.put("sid", Session.getSessionId());

			// RICHPUSH_LOCATION is required only when a location filter was set.
			if (type != null) {
				AppConfig.checkServicePermission("RICHPUSH_LOCATION");
				JSONObject loc = new JSONObject();
				if (type) {
					// A bounding box check
					loc.put("locationType", "BOX");
					// Coordinates are sent as strings.
					loc.put("lat1", Double.toString(firstPoint.getLatitude()));
					loc.put("lng1", Double.toString(firstPoint.getLongitude()));
					loc.put("lat2", Double.toString(secondPoint.getLatitude()));
					loc.put("lng2", Double.toString(secondPoint.getLongitude()));
				} else {
					// A circle check
					loc.put("locationType", "CIRCLE");
					loc.put("lat1", Double.toString(centerPoint.getLatitude()));
					loc.put("lng1", Double.toString(centerPoint.getLongitude()));
					loc.put("distance", Double.toString(distance));
				}
				params.put("pushLocation", loc);
			}
			// An empty group list is treated like none, so PUSH_SEGMENTATION is not checked.
			if (deviceGroups != null && !deviceGroups.isEmpty()) {
				AppConfig.checkServicePermission("PUSH_SEGMENTATION");
				JSONArray tagsJsonArray = new JSONArray(deviceGroups);
				params.put("tags", tagsJsonArray);
			}
			if (parameter != null)
				params.put("customJson", parameter);

			String apiKey = Obsalio.getSecurityToken(Obsalio.getContext());
			String url = URLConstants.PUSH_REST_URL + "/1.1/" + "notification";
			HttpPost post = new HttpPost(url);
			post.setHeader("X-obsalio-api-key", apiKey);
			post.addHeader("Content-Type", "application/json;charset=UTF-8");
			post.setEntity(new StringEntity(params.toString(), "UTF-8"));
			// Any status other than 200 is a failed send.
			HttpResponse response = client.execute(post);
			int httpStatusCode = response.getStatusLine().getStatusCode();
			if (httpStatusCode != HttpStatus.SC_OK) {
				throw new ObsalioException(ObsalioException.ErrorCode.EC_HTTP_PROTOCOL_EXCEPTION,
						"Http exception occurred while sending notification to devices with HTTP Code : " + httpStatusCode);
			}
		} catch (UnsupportedEncodingException e) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_UNSUPPORTED_ENCODING, "Encoding is not supported");
		} catch (ClientProtocolException e) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_HTTP_PROTOCOL_EXCEPTION,
					"Protocol exception occurred while sending notification to devices");
		} catch (IOException e) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_IO_EXCEPTION,
					"IO Exception occurred while sending notification to devices");
		} catch (JSONException e) {
			// A JSON error means nothing was sent, so it is thrown like the other failures.
			Logging.warn("BasePush", "JSON Convert Error", e);
			throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_JSON, "Notification can not be converted to JSON");
		} finally {
			client.getConnectionManager().shutdown();
		}

	}

}
