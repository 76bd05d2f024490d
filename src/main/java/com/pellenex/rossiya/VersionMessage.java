/*
 * Builds one version notice from a JSON object: a version string, a store link, a message text and
 * an always-show flag, each with a getter and a setter.
 */
package com.pellenex.rossiya;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionMessage {
	private String version;
	private String marketLink;
	private String messageText;
	private Boolean alwaysShow = false;
	
	/**
	 * Reads the keys in order, and a missing or mistyped key throws JSONException, which is only
	 * logged. Fields read before the failure keep their values, while later ones stay null and
	 * alwaysShow stays false. For example, an object without market_link sets only version.
	 */
	public VersionMessage(JSONObject jo) {
		try {
			this.version = jo.getString("version");
			this.marketLink = jo.getString("market_link");
			this.messageText = jo.getString("message_text");
			// Only the integer 1 gives true; 0, 2 or any other number gives false.
			this.alwaysShow = jo.getInt("always_show") == 1;
		} catch (JSONException e) {
			Log.v("Russian Live TV version check", "Converting JSON is failed!");
		}
	}
	
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getMarketLink() {
		return marketLink;
	}
	public void setMarketLink(String marketLink) {
		this.marketLink = marketLink;
	}
	public String getMessageText() {
		return messageText;
	}
	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}
	public Boolean getAlwaysShow() {
		return alwaysShow;
	}
	public void setAlwaysShow(Boolean alwaysShow) {
		this.alwaysShow = alwaysShow;
	}

}
