/*
 * Keeps a content item's key-value pairs in two JSON objects. add checks each value's type and
 * routes it: locations become three string entries in data, media objects go to mediaData, a user
 * only sets the session token, and everything else goes into data as given. The typed getters read
 * only from data. They return a default (null, 0, 0.0 or false) when the key is absent or the
 * stored value has another type, and turn lookup errors into ObsalioException. Nothing here
 * assigns data or mediaData, so both must be non-null before any call.
 */
package com.obsalio.mobile;

import com.obsalio.mobile.util.HttpUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseContent {

	/**
	 * Plain values and flattened location entries; every getter, including the media URL lookup,
	 * reads from here.
	 */
	JSONObject data;
	/**
	 * Filled only by add with ObsalioMedia values; no getter in this class reads it.
	 */
	JSONObject mediaData;

	/**
	 * A null key or value fails with EC_NULL_EXCEPTION before the type check, so value.getClass()
	 * in that check never sees null.
	 */
	public void add(String key, Object value) throws ObsalioException {
		if (key == null) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_NULL_EXCEPTION, "key");
		}
		if (value == null) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_NULL_EXCEPTION, "value");
		}
		// Anything outside this list fails with EC_INVALID_DATA_TYPE and its class name in the
		// message, before any entry is written.
		if (!(value instanceof JSONObject) && !(value instanceof JSONArray) && !(value instanceof String)
				&& !(value instanceof Number) && !(value instanceof Boolean) && (value != JSONObject.NULL)
				&& !(value instanceof Date) && !(value instanceof ObsalioMedia)
				&& !(value instanceof ObsalioGeoLocation) && !(value instanceof ObsalioUser)
				&& !(value instanceof byte[])  && !(value instanceof Character)) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_DATA_TYPE,
					value.getClass().toString());
		}
		try {
			if (value instanceof ObsalioGeoLocation) {
				// The permission is checked before anything is written, so if it throws, data
				// gains none of the three entries.
				AppConfig.checkServicePermission("LOCATION_CONTENT");
				double latitude = ((ObsalioGeoLocation) value).getLatitude();
				double longitude = ((ObsalioGeoLocation) value).getLongitude();

				// For example, latitude 41.0 and longitude 29.5 under key "home" give
				// home_obsalio_mobile_loc "41.0,29.5", plus latitude and longitude entries of
				// "41.0" and "29.5".
				String location = latitude + "," + longitude;

				// A location is stored as three string entries derived from the key
				data.put(key + "_obsalio_mobile_loc", location);
				// getObsalioGeoLocation parses these two entries back, but it tests only the _loc
				// entry to decide whether a location exists.
				data.put(key + "_obsalio_mobile_latitude", String.valueOf(latitude));
				data.put(key + "_obsalio_mobile_longitude", String.valueOf(longitude));

			} else if (value instanceof ObsalioUser) {
				// A user is not stored under the key. Only the static ObsalioUser.securityToken is
				// passed on, not anything read from the given instance.
				Obsalio.setLoggedUserSecurityToken(ObsalioUser.securityToken);
			} else if (value instanceof ObsalioMedia) {
				// Media is kept apart from data, so get and the typed getters return nothing under
				// this key.
				mediaData.put(key, value);
			} else {
				// Date, byte[] and Character are stored as given; if JSONObject.put rejects a
				// value, such as a non-finite double, it surfaces as EC_INVALID_JSON.
				data.put(key,value);
			}
		} catch (JSONException e) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_JSON, "Json with key : ["+key+"], value : ["+value+"] pairs is invalid.");
		}

	}

	/**
	 * A null or absent key gives null instead of an exception. A location added under "home" is
	 * not found here, only under its three derived keys.
	 */
	public Object get(String key) throws ObsalioException {
		Object value = null;
		if (key != null) {
			if (data.has(key)) {
				try {
					value = data.get(key);
				} catch (JSONException e) {
					throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_KEY, "Json with key [" + key + "] is invalid.");
				}
			}
		}
		return value;
	}

	/**
	 * A present value of another type gives null rather than its text, so an Integer 5 reads as
	 * null.
	 */
	public String getString(String key) throws ObsalioException {
		if (!data.has(key)) {
			return null;
		}

		Object result = null;
		try {
			result = data.get(key);
		} catch (JSONException e) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_KEY, "Json with key [" + key + "] is invalid.");
		}

		return (result instanceof String) ? (String) result : null;
	}

	/**
	 * Only an Integer counts, so a stored 5L or 5.0 gives 0. That is the same as an absent key, so
	 * 0 cannot tell a missing value from a stored zero.
	 */
	public int getInt(String key) throws ObsalioException {
		int intValue = 0;

		if (data.has(key)) {
			Object obj = null;
			try {
				obj = data.get(key);
			} catch (JSONException e) {
				throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_KEY, "Json with key [" + key + "] is invalid.");
			}

			if (obj instanceof Integer) {
				intValue = (Integer) obj;
			}

		}
		return intValue;
	}

	/**
	 * Widens an Integer, so 7 stored as Integer reads as 7L; any other type or an absent key gives
	 * 0.
	 */
	public long getLong(String key) throws ObsalioException {
		long longValue = 0;

		if (data.has(key)) {
			Object obj = null;
			try {
				obj = data.get(key);
			} catch (JSONException e) {
				throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_KEY, "Json with key [" + key + "] is invalid.");
			}

			if (obj instanceof Long) {
				longValue = (Long) obj;
			} else if (obj instanceof Integer) {
				longValue = (Integer) obj;
			}

		}
		return longValue;
	}

	/**
	 * Only a Boolean counts, so the string "true" reads as false.
	 */
	public boolean getBoolean(String key) throws ObsalioException {
		boolean value = false;
		if (data.has(key)) {
			Object result = null;
			try {
				result = data.get(key);
			} catch (JSONException e) {
				throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_KEY, "Json with key [" + key + "] is invalid.");
			}

			if (result instanceof Boolean) {
				value = (Boolean) result;
			}
		}
		return value;
	}

	/**
	 * Unlike getLong, nothing is widened: an Integer 3 reads as 0.0.
	 */
	public double getDouble(String key) throws ObsalioException {
		double doubleValue = 0.0d;

		if (data.has(key)) {
			Object obj = null;
			try {
				obj = data.get(key);
			} catch (JSONException e) {
				throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_KEY, "Json with key [" + key + "] is invalid.");
			}
			if (obj instanceof Double) {
				doubleValue = (Double) obj;
			}
		}
		return doubleValue;
	}

	public JSONObject getJSONObject(String key) throws ObsalioException {

		if (!data.has(key)) {
			return null;
		}

		Object result = null;
		try {
			result = data.get(key);
		} catch (JSONException e) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_KEY, "Json with key [" + key + "] is invalid.");
		}

		return (result instanceof JSONObject) ? (JSONObject) result : null;
	}

	public JSONArray getJSONArray(String key) throws ObsalioException {
		if (!data.has(key)) {
			return null;
		}
		Object result = null;
		try {
			result = data.get(key);
		} catch (JSONException e) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_KEY, "Json with key [" + key + "] is invalid.");
		}

		return (result instanceof JSONArray) ? (JSONArray) result : null;
	}

	/**
	 * getMediaUrl uses matches(), so the whole string must fit, starting with an http or https
	 * scheme.
	 */
	private static final String URL_PATTERN = "(http|https):\\/\\/(\\w+:{0,1}\\w*@)?(\\S+)(:[0-9]+)?(\\/|\\/([\\w#!:.?+=&%@!\\-\\/]))?";

	private String getMediaUrl(String key) throws ObsalioException {
		if (data.has(key)) {
			Object value = null;
			try {
				value = data.get(key);
			} catch (JSONException e) {
				throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_KEY, "Json with key [" + key + "] is invalid.");
			}
			if (value instanceof String) {
				Pattern p = Pattern.compile(URL_PATTERN);
				Matcher matcher = p.matcher((String) value);
				if (!matcher.matches()) {
					throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_URL, key);
				}
			} else {
				return null;
			}

			return (String) value;
		} else {
			return null;
		}
	}

	/**
	 * Bytes are fetched from a sized URL made by replacing every "/org". For example,
	 * ".../org/a.jpg" with SMALL becomes ".../small/a.jpg". Any other size, including null,
	 * fetches the original URL. An absent or non-string key gives null.
	 */
	public ObsalioMedia getObsalioMedia(String key, ObsalioMedia.PhotoSize size) throws ObsalioException {

		String url = getMediaUrl(key);
		if (url == null)
			return null;
		String changedUrl = url;

		if (size == ObsalioMedia.PhotoSize.SMALL)
			changedUrl = url.replace("/org", "/small");
		else if (size == ObsalioMedia.PhotoSize.MEDIUM)
			changedUrl = url.replace("/org", "/medium");
		else if (size == ObsalioMedia.PhotoSize.LARGE)
			changedUrl = url.replace("/org", "/large");
		else if (size == ObsalioMedia.PhotoSize.THUMBNAIL)
			changedUrl = url.replace("/org", "/thumbnail");

		// Bytes come from the sized URL.
		ObsalioMedia nm = getMediaData(changedUrl);
		// This overwrites the sized URL that getMediaData set, so the returned media reports the
		// stored unsized URL.
		nm.setUrl(url);
		return nm;
	}

	public ObsalioMedia getObsalioMedia(String key) throws ObsalioException {

		String url = getMediaUrl(key);
		// No size rewriting, so the stored URL is fetched exactly as found.
		return getMediaData(url);
	}

	public void getObsalioMediaInBackground(String key, ObsalioCallback<ObsalioMedia> callback) {
		// The fetch runs inside a BackgroundService built on callback, which receives the result
		// of getObsalioMedia(key).
		BackgroundService<ObsalioMedia> getMediaService = new BackgroundService<ObsalioMedia>(callback) {

			@Override
			public ObsalioMedia run() throws ObsalioException {
				return BaseContent.this.getObsalioMedia(key);
			}
		};
		BackgroundService.execute(getMediaService);
	}

	/**
	 * Downloads the bytes and wraps them with the fetched URL. Any exception that is not an
	 * IOException becomes an unchecked ObsalioRuntimeException whose message points to network use
	 * on the main thread.
	 */
	private ObsalioMedia getMediaData(String url) throws ObsalioException {

		byte[] imageBytes;
		try {
			imageBytes = HttpUtils.toByteArray(new URL(url));
		} catch (MalformedURLException e) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_DATA_TYPE, e.getMessage());
		} catch (IOException e) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_IO_EXCEPTION, e.getMessage());
		} catch (Exception e) {
			throw new ObsalioRuntimeException(
					"Exception occurred while executing your request. Probably Obsalio api call code is written on a main thread. Network operations must work on background threads on Android SDK version 3.1 or higher.",
					e);
		}
		ObsalioMedia nm = new ObsalioMedia(imageBytes);

		nm.setUrl(url);
		return nm;
	}

	public ObsalioGeoLocation getObsalioGeoLocation(String key) throws ObsalioException {

		ObsalioGeoLocation geo = null;

		String location = key + "_obsalio_mobile_loc";
		String latitude = key + "_obsalio_mobile_latitude";
		String longitude = key + "_obsalio_mobile_longitude";

		// Presence is judged only by the _loc entry. If the latitude or longitude entry is then
		// missing, getString throws and the error names the _loc key.
		if (!data.has(location)) {
			return null;
		}

		try {
			String lat = data.getString(latitude);
			String longi = data.getString(longitude);

			geo = new ObsalioGeoLocation(Double.parseDouble(lat), Double.parseDouble(longi));

		} catch (JSONException e) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_KEY, "Json with key [" + location + "] is invalid.");
		}
		return geo;

	}

	/**
	 * Reads fixed key names instead of a key argument, copying only those present. Absent fields
	 * stay as the new ObsalioUser leaves them. A user passed to add is not stored, so this
	 * reflects plain entries added under these names.
	 */
	public ObsalioUser getObsalioUser() throws ObsalioException {

		ObsalioUser user = new ObsalioUser();

		try {

			if (data.has("email")) {
				user.setEmail(data.getString("email"));
			}
			if (data.has("password")) {
				user.setPassword(data.getString("password"));
			}
			if (data.has("defaultNickname")) {
				user.setNickname(data.getString("defaultNickname"));
			}
			if (data.has("name")) {
				user.setName(data.getString("name"));
			}
			if (data.has("surname")) {
				user.setSurname(data.getString("surname"));
			}
		} catch (JSONException e) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_JSON,
					"Json exception occurred while retrieving user information.");
		}
		return user;

	}

}
