package com.obsalio.mobile;

import com.obsalio.mobile.ObsalioException.ErrorCode;
import com.obsalio.mobile.util.StringUtils;
import com.obsalio.mobile.util.URLConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * This class is for sending push notification behaviors as seperated from push receiving class.
 */
public class ObsalioPushSender {

	private static ObsalioGeoLocation centerPoint;
	private static double distance;
	private static ObsalioGeoLocation firstPoint;
	private static ObsalioGeoLocation secondPoint;

	private static Boolean type = null;

	private static Map<String, Object> customFields = new HashMap<String, Object>();
	private static List<String> tags = new ArrayList<String>();

	private static boolean sendToAndroid;
	private static boolean sendToIOS;

	/**
	 * Defines the circular zone coverage for sending location based push notification.
	 * 
	 * @param centerPoint
	 *            The center of the circle. Refers to any point on the Earth
	 *            specified by geographic longitude and latitude. Longitude
	 *            values are measured east or west from the Prime Meridian,
	 *            ranging from 0° at the meridian to +180° eastward and −180°
	 *            westward. Latitude values are measured north or south of the
	 *            equator, ranging from 0° at the equator to +90° northward and
	 *            −90° southward.
	 * @param distance
	 *            The distance of the circle's diameter.
	 */
	public static void setCirclePush(ObsalioGeoLocation centerPoint, double distance) {
		ObsalioPushSender.centerPoint = centerPoint;
		ObsalioPushSender.distance = distance;
		ObsalioPushSender.type = false;
	}

	/**
	 * Defines the rectangle zone coverage for sending location based push
	 * notification.
	 * 
	 * @param firstPoint
	 *            The first point of box diameter. Refers to any point on the
	 *            Earth specified by geographic longitude and latitude.
	 *            Longitude values are measured east or west from the Prime
	 *            Meridian, ranging from 0° at the meridian to +180° eastward
	 *            and −180° westward. Latitude values are measured north or south
	 *            of the equator, ranging from 0° at the equator to +90°
	 *            northward and −90° southward.
	 * @param secondPoint
	 *            The second point of the box diameter.
	 */
	public static void setBoxPush(ObsalioGeoLocation firstPoint, ObsalioGeoLocation secondPoint) {
		ObsalioPushSender.firstPoint = firstPoint;
		ObsalioPushSender.secondPoint = secondPoint;
		ObsalioPushSender.type = true;
	}

	/**
	 * Sends push notifications to the users defined custom fields.
	 * 
	 * @param key
	 *            Specific custom field key.
	 * @param value
	 *            The value of the specified custom field key.
	 */
	public static void whereCustomFieldEqual(String key, Object value) {
		customFields.put(key, value);
	}

	/**
	 * Sets the Android devices to send a push notification.
	 * 
	 * @param sendToAndroid
	 *            If true, and together with IOS Push Channel, then the
	 *            specified message will be sent to the Android devices.
	 */
	public static void setSendToAndroid(boolean sendToAndroid) {
		ObsalioPushSender.sendToAndroid = sendToAndroid;
	}

	/**
	 * Sets the iOS devices to send a push notification.
	 * 
	 * @param sendToIOS
	 *            If true, and together with Android Push Channel, then the
	 *            specified message will be sent to the iOS devices.
	 */
	public static void setSendToIOS(boolean sendToIOS) {
		ObsalioPushSender.sendToIOS = sendToIOS;
	}

	/**
	 * Sets a list of tags for sending push notification to the devices having
	 * specified tag.
	 * 
	 * @param tagList
	 *            A list of tags to be used for sending notification.
	 */
	public static void setTags(List<String> tagList) {
		ObsalioPushSender.tags = tagList;
	}

	/**
	 * Adds a tag to the tag list to be able to send notification to the devices
	 * having specified tag. Null or blank tags will be ignored.
	 * 
	 * @param tag
	 *            The tag to be added to the tag list.
	 */
	public static void addTag(String tag) {

		if (StringUtils.isNotBlank(tag) && tags != null)
			tags.add(tag);

	}

	/**
	 * @return the defined list of tags.
	 */
	public List<String> getTags() {
		return tags;
	}

	/**
	 * 
	 * Asynchronously sends a push notification which is defined by
	 * {@link ObsalioPushObject} to the devices by using the specified platforms
	 * and tags. Callback runs in the UI thread.
	 * 
	 * @param push
	 *            {@link ObsalioPushObject}
	 * @param callback
	 *            Callback after completing the operation. When the operation is
	 *            completed it runs in the UI thread.
	 * 
	 * @see ObsalioPushSender
	 * @see ObsalioPushObject
	 */
	public static void sendPushNotificationInBackground(final ObsalioPushObject push,
			ObsalioCallback<Void> callback) {

		BackgroundService<Void> pushService = new BackgroundService<Void>(callback) {

			@Override
			public Void run() throws ObsalioException {

				ObsalioPushSender.sendPushNotification(push);
				return null;
			}
		};

		BackgroundService.execute(pushService);

	}

	/**
	 * 
	 * Asynchronously sends a push notification which is defined by {@link ObsalioPushObject} to the devices by using the specified platforms and tags, without a callback.
	 * 
	 * @param push
	 *            {@link ObsalioPushObject}
	 * 
	 * @see ObsalioPushSender
	 * @see ObsalioPushObject
	 */
	public static void sendPushNotificationInBackground(final ObsalioPushObject push) {

		sendPushNotificationInBackground(push, null);

	}

	/**
	 * Synchronously sends a push notification which is defined by
	 * {@link ObsalioPushObject} to the devices by using the specified platforms
	 * and tags.
	 * <p>
	 * Will throw a {@link ObsalioException} exception related to the following errors:
	 * <ul>
	 * <li>Null entity provided.</li>
	 * <li>Unsupported encoding provided.</li>
	 * <li>Protocol exception occurred.</li>
	 * <li>IO Exception occurred.</li>
	 * </ul>
	 * 
	 * @param push
	 *            {@link ObsalioPushObject}
	 * 
	 * @see ObsalioPushSender
	 * @see ObsalioPushObject
	 * @throws ObsalioException
	 */
	public static void sendPushNotification(ObsalioPushObject push) throws ObsalioException {

		Obsalio.checkApiKey();
		AppConfig.checkServicePermission("PUSH_BROADCAST");

		if (push == null)
			throw new ObsalioException(ErrorCode.EC_NULL_EXCEPTION, "Push notification cannot be null!");
		
		if (!StringUtils.isNotBlank(push.getMessage()))
			throw new ObsalioException(ErrorCode.EC_NULL_EXCEPTION, "Push message cannot be null!");

		List<String> pushChannels = new ArrayList<String>();

		if (sendToAndroid) {
			pushChannels.add("ANDROID");
		}

		if (sendToIOS) {
			pushChannels.add("IOS");
		}
		
		if (pushChannels.size() == 0) {
			throw new ObsalioException(ErrorCode.EC_NULL_EXCEPTION, "You should define at least one push channel. Use setSendToAndroid(boolean) and setSendToIOS(boolean) methods.");
		}
		
		JSONArray platformsArray = new JSONArray(pushChannels);

		JSONObject target = new JSONObject();
		JSONObject notification = new JSONObject();
		JSONObject params = new JSONObject();
		HttpClient client = new DefaultHttpClient();
		try {

			notification
					.put("title",
							StringUtils.isNotBlank(push.getTitle()) ? push.getTitle() : "Sent from Android SDK");
			notification.put("notificationMsg", push.getMessage());
			if (push.getCustomData() != null) {
				JSONObject object = new JSONObject(push.getCustomData());
				notification.put("customJson", object);
			}

			if (push instanceof ObsalioRichPushObject) {
				String html = ((ObsalioRichPushObject) push).getRichPushHtml();
				notification.put("richPushHtml", html);
			}

			if (type != null) {

				AppConfig.checkServicePermission("RICHPUSH_LOCATION");

				JSONObject loc = new JSONObject();

				if (type) {
					loc.put("locationType", "BOX");
					loc.put("lat1", Double.toString(firstPoint.getLatitude()));
					loc.put("lng1", Double.toString(firstPoint.getLongitude()));

					loc.put("lat2", Double.toString(secondPoint.getLatitude()));
					loc.put("lng2", Double.toString(secondPoint.getLongitude()));
				}
				else {
					loc.put("locationType", "CIRCLE");
					loc.put("lat1", Double.toString(centerPoint.getLatitude()));
					loc.put("lng1", Double.toString(centerPoint.getLongitude()));
					loc.put("distance", Double.toString(distance));

				}
				target.put("pushLocation", loc);
			}

			target.put("platforms", platformsArray);

			if (!(tags == null || tags.isEmpty())) {
				
				AppConfig.checkServicePermission("PUSH_SEGMENTATION");
				
				JSONArray tagsArray = new JSONArray(tags);
				target.put("tags", tagsArray);
			}

			if (!customFields.isEmpty()) {
				
				AppConfig.checkServicePermission("PUSH_SEGMENTATION");
				
				JSONObject object = new JSONObject(customFields);
				target.put("customFields", object);
			}

			params.put("target", target);
			params.put("notification", notification);
			params.put("sid", Session.getSessionId());

			String securityToken = Obsalio.getSecurityToken(Obsalio.getContext());

			String requestURL = URLConstants.PUSH_REST_URL + "/1.2/"
					+ "notification";
			HttpPost request = new HttpPost(requestURL);

			request.setHeader("X-obsalio-api-key", securityToken);
			request.addHeader("Content-Type", "application/json;charset=UTF-8");

			StringEntity entity = new StringEntity(params.toString(), "UTF-8");
			request.setEntity(entity);

			HttpResponse response = client.execute(request);
			int httpStatusCode = response.getStatusLine().getStatusCode();
			if (httpStatusCode != HttpStatus.SC_OK) {
				throw new ObsalioException(ErrorCode.EC_HTTP_PROTOCOL_EXCEPTION,
						"Http exception occurred while sending notification to devices with HTTP Code : " + httpStatusCode);
			}

		}
		catch (UnsupportedEncodingException e) {
			throw new ObsalioException(ErrorCode.EC_UNSUPPORTED_ENCODING, "Entity encoding is not supported!");
		}
		catch (ClientProtocolException e) {
			throw new ObsalioException(ErrorCode.EC_HTTP_PROTOCOL_EXCEPTION,
					"Protocol exception occurred while sending notification to devices!");
		}
		catch (IOException e) {
			throw new ObsalioException(ErrorCode.EC_IO_EXCEPTION,
					"IO Exception occurred while sending notification to devices!");
		}
		catch (JSONException e) {
			Logging.warn("ObsalioPushSender", "JSON Convert Error!", e);
			throw new ObsalioException(ErrorCode.EC_INVALID_JSON, "Notification can not be converted to JSON!");
		}
		finally {
			client.getConnectionManager().shutdown();
		}
	}

}
