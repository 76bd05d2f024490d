/*
 * Collects sixteen installation and device values as strings, each set through its own setter, and
 * turns them into one JSON object whose keys are short codes (appVersion under "av", clientIp
 * under "ip", and so on). Nothing is checked or derived here: the object only carries what callers
 * set, and iid is the one value that can also be read back.
 */
package com.obsalio.mobile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fixed facts about this installation that every event carries under short keys.
 */
class AppInfo {

	/**
	 * Only iid has a getter; the other fields are written by setters and read solely by
	 * getAppInfoInJsonFormat.
	 */
	private String iid;
	private String appVersion;
	private String resolution;
	private String operator;
	private String connType;
	private String did;
	private String userAgent;
	private String location;
	private String clientIp;
	private String osVersion;
	private String locale;
	private String timeZone;
	private String deviceName;
	private String packageName;
	private String appName;
	private String orientation;

	String getIid() {
		return iid;
	}

	void setIid(String iid) {
		this.iid = iid;
	}

	void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	void setResolution(String resolution) {
		this.resolution = resolution;
	}

	void setOperator(String operator) {
		this.operator = operator;
	}

	void setConnType(String connType) {
		this.connType = connType;
	}

	void setDid(String did) {
		this.did = did;
	}

	void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	void setLocation(String location) {
		this.location = location;
	}

	void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	void setLocale(String locale) {
		this.locale = locale;
	}

	void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	void setAppName(String appName) {
		this.appName = appName;
	}

	void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	/**
	 * Null values are left out.
	 */
	JSONObject getAppInfoInJsonFormat() {
		// A new object is built on each call, so values set after one call appear in the next.
		JSONObject json = new JSONObject();
		try {
			// For example, with only setIid("a") and setOsVersion("14") called, the result is
			// {"iid":"a","os":"14"}.
			json.putOpt("iid", iid);
			json.putOpt("av", appVersion);
			json.putOpt("res", resolution);
			json.putOpt("op", operator);
			json.putOpt("ct", connType);
			json.putOpt("did", did);
			json.putOpt("ua", userAgent);
			json.putOpt("loc", location);
			json.putOpt("ip", clientIp);
			json.putOpt("os", osVersion);
			json.putOpt("lc", locale);
			json.putOpt("tz", timeZone);
			json.putOpt("dn", deviceName);
			json.putOpt("pn", packageName);
			json.putOpt("an", appName);
			json.putOpt("or", orientation);
		} catch (JSONException e) {
			// On failure the keys put so far stay, and the partial object is still returned.
			Logging.warn("Obsalio", "App info can not be converted to JSON", e);
		}
		return json;
	}
}
