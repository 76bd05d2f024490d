package com.obsalio.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

// SKELETON: to be written (issue 6)
public class Facebook {
	public Facebook(String appId) {}
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {}
	public String request(String graphPath, Bundle parameters) throws IOException { return null; }
	public String getAccessToken() { return null; }
	public void asyncLogout(Context context) {}
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {}
	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}
}
