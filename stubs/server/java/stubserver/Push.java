/*
 * Part of the stub server (see StubServer): stands in for the Obsalio push back end.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push back end: device registrations (/push/1.1/registration, /push/1.1/tag), notifications
 * (/push/1.1/notification, /push/1.2/notification) that pick their target registrations by
 * platform, tags, custom fields and circle or box location, and a rich push's page
 * (/mobimera/app/push/1.0/getNotification). Registrations and notifications belong to the API key
 * that made them. The server can reach no device: message(id) is the GCM data a notification
 * carries to each of its targets.
 */
public class Push {

	private static final Map<String, JSONObject> registrations = new LinkedHashMap<String, JSONObject>();
	private static final Map<String, JSONObject> notifications = new LinkedHashMap<String, JSONObject>();

	static void register(HttpServer server) {
		server.createContext("/push/1.1/registration", Http.of(exchange -> {
			synchronized (Push.class) {
				String apiKey = apiKey(exchange);
				String path = exchange.getRequestURI().getPath();
				String regId = path.substring(path.lastIndexOf('/') + 1);
				if (apiKey == null) {
					Http.send(exchange, 401, "{\"code\":401,\"message\":\"api key required\"}");
				} else if ("POST".equals(exchange.getRequestMethod())) {
					save(exchange, apiKey, new JSONObject(Http.body(exchange)));
				} else if (!apiKey.equals(registration(regId).optString("apiKey"))) {
					Http.send(exchange, 404, "{\"code\":404,\"message\":\"registration not found\"}");
				} else if ("DELETE".equals(exchange.getRequestMethod())) {
					String tags = Http.query(exchange).get("tags");
					if (tags == null) {
						registrations.remove(regId);
					} else {
						Set<String> kept = strings(registrations.get(regId).getJSONArray("tags"));
						kept.removeAll(strings(new JSONArray(tags)));
						registrations.get(regId).put("tags", new JSONArray(kept));
					}
					Http.send(exchange, 200, "{\"code\":1000}");
				} else {
					Http.send(exchange, 200, result("registration", view(registrations.get(regId))));
				}
			}
		}));
		server.createContext("/push/1.1/tag", Http.of(exchange -> {
			synchronized (Push.class) {
				// The device is the one whose installation id begins the session id.
				String apiKey = apiKey(exchange);
				Map<String, String> query = Http.query(exchange);
				String sid = String.valueOf(query.get("sid"));
				String iid = sid.substring(0, Math.max(sid.lastIndexOf('.'), 0));
				List<String> tags = new ArrayList<String>();
				for (JSONObject registration : registrations.values()) {
					if (registration.optString("apiKey").equals(apiKey) && registration.optString("iid").equals(iid)) {
						tags.addAll(strings(registration.getJSONArray("tags")));
					}
				}
				int max = Integer.parseInt(query.get("max"));
				int from = Math.min(Integer.parseInt(query.get("page")) * max, tags.size());
				JSONArray page = new JSONArray();
				for (String tag : tags.subList(from, Math.min(from + max, tags.size()))) {
					page.put(new JSONObject().put("name", tag));
				}
				Http.send(exchange, 200, result("tag", page));
			}
		}));
		// 1.1 holds the target and the notification in one object; 1.2 splits them.
		server.createContext("/push/1.1/notification", Http.of(exchange -> {
			JSONObject body = new JSONObject(Http.body(exchange));
			notify(exchange, body, body);
		}));
		server.createContext("/push/1.2/notification", Http.of(exchange -> {
			JSONObject body = new JSONObject(Http.body(exchange));
			notify(exchange, body.optJSONObject("target"), body.optJSONObject("notification"));
		}));
		server.createContext("/mobimera/app/push/1.0/getNotification", Http.of(exchange -> {
			JSONObject request = new JSONObject(Http.pairs(Http.body(exchange)).get("pushNotification"));
			JSONObject notification;
			synchronized (Push.class) {
				notification = notifications.get(request.optString("pushId"));
			}
			if (notification == null || !notification.getString("apiKey").equals(request.optString("apiKey"))) {
				Http.send(exchange, 404, "{\"code\":404,\"result\":\"notification not found\"}");
				return;
			}
			JSONObject page = new JSONObject().put("richPushHtml", notification.optString("richPushHtml"))
					.put("customData", notification.optJSONObject("customJson") == null ? new JSONObject() : notification.getJSONObject("customJson"));
			Http.send(exchange, 200, result(null, page));
		}));
	}

	/** Creates or updates a registration; tags are added to the earlier ones unless overrideTags is "true". */
	private static void save(HttpExchange exchange, String apiKey, JSONObject body) throws Exception {
		String regId = body.optString("registrationId");
		if (regId.isEmpty()) {
			Http.send(exchange, 400, "{\"code\":400,\"message\":\"registrationId required\"}");
			return;
		}
		JSONObject registration = registration(regId);
		if (!apiKey.equals(registration.optString("apiKey"))) {
			registration = new JSONObject().put("registrationId", regId).put("apiKey", apiKey).put("tags", new JSONArray());
		}
		for (String key : new String[] {"platform", "iid", "did", "timeZoneHourOffset"}) {
			registration.put(key, body.opt(key));
		}
		if (body.has("customFields")) {
			registration.put("customFields", body.getJSONObject("customFields"));
		}
		// Sent as [latitude, longitude]; a registration without it has no location any more.
		registration.put("latestLocation", body.optJSONArray("latestLocation"));
		Set<String> tags = "true".equals(body.optString("overrideTags")) ? new LinkedHashSet<String>() : strings(registration.getJSONArray("tags"));
		tags.addAll(strings(body.optJSONArray("tags")));
		registration.put("tags", new JSONArray(tags));
		registrations.put(regId, registration);
		Http.send(exchange, 200, result("registration", view(registration)));
	}

	private static void notify(HttpExchange exchange, JSONObject target, JSONObject notification) throws Exception {
		String apiKey = apiKey(exchange);
		if (apiKey == null) {
			Http.send(exchange, 401, "{\"code\":401,\"message\":\"api key required\"}");
			return;
		}
		boolean popup = notification != null && "POPUP".equals(notification.optString("pushType"));
		if (target == null || notification == null || notification.optString("notificationMsg").isEmpty()
				|| target.optJSONArray("platforms") == null || popup && notification.optString("autoTriggerOption").isEmpty()) {
			Http.send(exchange, 400, "{\"code\":400,\"message\":\"platforms and notificationMsg required (autoTriggerOption for a popup)\"}");
			return;
		}
		synchronized (Push.class) {
			JSONArray targets = new JSONArray();
			for (JSONObject registration : registrations.values()) {
				if (apiKey.equals(registration.optString("apiKey")) && targets(target, registration)) {
					targets.put(registration.getString("registrationId"));
				}
			}
			String id = "push-" + (notifications.size() + 1);
			JSONObject kept = new JSONObject(notification.toString()).put("id", id).put("apiKey", apiKey).put("targets", targets)
					.put("type", popup ? "POPUP" : notification.optString("richPushHtml").isEmpty() ? "ANDROID" : "RICH");
			notifications.put(id, kept);
			Http.send(exchange, 200, result(null, new JSONObject().put("notificationId", id).put("targetCount", targets.length())));
		}
	}

	/** Whether the notification's target takes in this registration. */
	private static boolean targets(JSONObject target, JSONObject registration) throws JSONException {
		if (!strings(target.getJSONArray("platforms")).contains(registration.optString("platform"))) {
			return false;
		}
		Set<String> tags = strings(target.optJSONArray("tags"));
		if (!tags.isEmpty()) {
			tags.retainAll(strings(registration.getJSONArray("tags")));
			if (tags.isEmpty()) {
				return false;
			}
		}
		JSONObject fields = target.optJSONObject("customFields");
		JSONObject own = registration.optJSONObject("customFields");
		for (Iterator<String> keys = fields == null ? null : fields.keys(); keys != null && keys.hasNext();) {
			String key = keys.next();
			if (own == null || !String.valueOf(fields.get(key)).equals(String.valueOf(own.opt(key)))) {
				return false;
			}
		}
		JSONObject area = target.optJSONObject("pushLocation");
		if (area == null) {
			return true;
		}
		JSONArray at = registration.optJSONArray("latestLocation");
		if (at == null) {
			return false;
		}
		double lat = at.getDouble(0), lng = at.getDouble(1);
		double lat1 = area.getDouble("lat1"), lng1 = area.getDouble("lng1");
		if ("CIRCLE".equals(area.optString("locationType"))) {
			// The distance is the circle's radius in kilometres.
			double dLat = Math.toRadians(lat - lat1), dLng = Math.toRadians(lng - lng1);
			double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat1)) * Math.pow(Math.sin(dLng / 2), 2);
			return 2 * 6371 * Math.asin(Math.sqrt(h)) <= area.getDouble("distance");
		}
		double lat2 = area.getDouble("lat2"), lng2 = area.getDouble("lng2");
		return lat >= Math.min(lat1, lat2) && lat <= Math.max(lat1, lat2) && lng >= Math.min(lng1, lng2) && lng <= Math.max(lng1, lng2);
	}

	/** The registration as the SDK reads it back; the location as {"latitude","longitude"} strings. */
	private static JSONObject view(JSONObject registration) throws JSONException {
		JSONObject view = new JSONObject().put("registrationId", registration.getString("registrationId"))
				.put("platform", registration.opt("platform")).put("tags", registration.getJSONArray("tags"))
				.put("customFields", registration.has("customFields") ? registration.getJSONObject("customFields") : new JSONObject());
		JSONArray at = registration.optJSONArray("latestLocation");
		if (at != null) {
			view.put("latestLocation", new JSONObject().put("latitude", at.getString(0)).put("longitude", at.getString(1)));
		}
		return view;
	}

	private static JSONObject registration(String regId) {
		JSONObject registration = registrations.get(regId);
		return registration == null ? new JSONObject() : registration;
	}

	private static String apiKey(HttpExchange exchange) {
		String apiKey = exchange.getRequestHeaders().getFirst("X-obsalio-api-key");
		return apiKey == null || apiKey.trim().isEmpty() ? null : apiKey;
	}

	private static String result(String name, Object value) throws JSONException {
		return new JSONObject().put("code", 1000).put("result", name == null ? value : new JSONObject().put(name, value)).toString();
	}

	private static Set<String> strings(JSONArray array) throws JSONException {
		Set<String> strings = new LinkedHashSet<String>();
		for (int i = 0; array != null && i < array.length(); i++) {
			strings.add(array.getString(i));
		}
		return strings;
	}

	/** The ids of the notifications sent so far, in order. */
	public static synchronized List<String> notifications() {
		return new ArrayList<String>(notifications.keySet());
	}

	/** The registration ids a notification targeted. */
	public static synchronized List<String> targets(String id) {
		try {
			return new ArrayList<String>(strings(notifications.get(id).getJSONArray("targets")));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The GCM data the notification carries to each targeted Android device. */
	public static synchronized Map<String, String> message(String id) {
		JSONObject notification = notifications.get(id);
		Map<String, String> data = new LinkedHashMap<String, String>();
		data.put("obsalio_pushId", id);
		data.put("obsalio_push_type", notification.optString("type"));
		data.put("message", notification.optString("notificationMsg"));
		data.put("pushTitle", notification.optString("title"));
		if (notification.has("customJson")) {
			data.put("obsalio_push_data", notification.opt("customJson").toString());
		}
		if (notification.has("autoTriggerOption")) {
			data.put("autoTriggerOption", notification.optString("autoTriggerOption"));
		}
		return data;
	}

	public static synchronized void clear() {
		registrations.clear();
		notifications.clear();
	}
}
