/*
 * Holds one broadcast of a channel, read from a JSON object using fixed keys. It is Serializable
 * so it can be passed around whole.
 */
package com.pellenex.rossiya;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Channel implements Serializable {

	private static final long serialVersionUID = 96965891226942475L;		
	
	String id;
	String name;
	String logodrawable;
	int deaktif;
	String content;
	int isFlash;
	String baseurl;
	String uniqueName;
	int sortOrder;
	
	public Channel(JSONObject jo) {
		try {
			this.id = jo.getString("id");
			this.name = jo.getString("name");
			this.logodrawable = jo.getString("logodrawable");
			this.deaktif = jo.getInt("deaktif");
			this.content = jo.getString("content");
			this.isFlash = jo.getInt("isflash");
			this.baseurl = jo.getString("baseurl");
			this.uniqueName = jo.getString("unique_name");
			this.sortOrder = jo.getInt("sort_order");
		} catch (JSONException e) {
			Log.v("Russian Live TV", "Converting JSON is failed!");
		}	
	}
	
}
