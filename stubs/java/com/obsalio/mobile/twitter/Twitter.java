package com.obsalio.mobile.twitter;

import android.app.Activity;
import android.os.Bundle;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

// SKELETON: to be written (issue 6)
public class Twitter {
	private final CommonsHttpOAuthConsumer consumer;
	public Twitter(String consumerKey, String consumerSecret) { consumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret); }
	public void authorize(Activity activity, DialogListener listener) {}
	public String getAccessToken() { return null; }
	public String getSecretToken() { return null; }
	public void setAccessToken(String token) {}
	public void setSecretToken(String token) {}
	public CommonsHttpOAuthConsumer getConsumer() { return consumer; }
	public interface DialogListener {
		void onTwitterError(TwitterError e);
		void onComplete(Bundle values);
		void onCancel();
	}
}
