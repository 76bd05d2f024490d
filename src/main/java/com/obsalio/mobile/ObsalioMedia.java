package com.obsalio.mobile;

import org.json.JSONException;

// SKELETON: to be written (issue 4)
public class ObsalioMedia {
	public enum PhotoSize { SMALL, MEDIUM, LARGE, THUMBNAIL }
	public ObsalioMedia(byte[] data) {}
	void setUrl(String url) {}
	String save(String appKey, String securityToken, String uploadUrl, String ownerId) throws ObsalioException, JSONException { return null; }
}
