/*
 * Stand-in for Facebook sign-in (not available here): a plain stand-in that lets the project's
 * code run. Signing in completes at once with a stand-in access token (through the dialog), or
 * when the app hands the sign-in answer to authorizeCallback (single sign-on); request("me")
 * answers the profile of the one stand-in user.
 */
package com.obsalio.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

	private final String appId;
	private String accessToken;
	private int pendingCode;
	private DialogListener pendingListener;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/** A negative activity code signs in through the dialog; any other waits for authorizeCallback. */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		if (activityCode < 0) {
			complete(listener);
		} else {
			pendingCode = activityCode;
			pendingListener = listener;
		}
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (pendingListener == null || requestCode != pendingCode) {
			return;
		}
		DialogListener listener = pendingListener;
		pendingListener = null;
		if (resultCode == Activity.RESULT_OK) {
			complete(listener);
		} else {
			listener.onCancel();
		}
	}

	private void complete(DialogListener listener) {
		accessToken = appId + "|" + UUID.randomUUID();
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	/** Answers "me" with the fields named in the "fields" parameter, as JSON text. */
	public String request(String graphPath, Bundle parameters) throws IOException {
		if (accessToken == null || !"me".equals(graphPath)) {
			throw new IOException("no stand-in answer for " + graphPath + (accessToken == null ? " without a session" : ""));
		}
		try {
			JSONObject profile = new JSONObject().put("id", "100001")
					.put("first_name", "Stand").put("last_name", "In").put("email", "standin@example.com");
			JSONObject me = new JSONObject();
			for (String field : parameters.getString("fields", "id").split(",")) {
				me.putOpt(field.trim(), profile.opt(field.trim()));
			}
			return me.toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	public String getAccessToken() {
		return accessToken;
	}

	void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void asyncLogout(Context context) {
		accessToken = null;
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
