/*
 * Stand-in for Twitter sign-in (not available here): a plain stand-in that lets the project's code
 * run. Signing in completes at once with stand-in tokens of the one stand-in user (an access
 * token starts with the user's id, as Twitter's do); the consumer is Signpost's, which really
 * signs requests with them.
 */
package com.obsalio.mobile.twitter;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public class Twitter {

	private static final String USER_ID = "200001";

	private final CommonsHttpOAuthConsumer consumer;
	private String accessToken;
	private String secretToken;

	public Twitter(String consumerKey, String consumerSecret) {
		consumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);
	}

	public void authorize(Activity activity, DialogListener listener) {
		setTokens(USER_ID + "-" + UUID.randomUUID().toString().replace("-", ""), UUID.randomUUID().toString().replace("-", ""));
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("secret_token", secretToken);
		listener.onComplete(values);
	}

	void setTokens(String accessToken, String secretToken) {
		this.accessToken = accessToken;
		this.secretToken = secretToken;
		consumer.setTokenWithSecret(accessToken, secretToken);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getSecretToken() {
		return secretToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setSecretToken(String token) {
		secretToken = token;
	}

	public CommonsHttpOAuthConsumer getConsumer() {
		return consumer;
	}

	public interface DialogListener {
		void onTwitterError(TwitterError e);

		void onComplete(Bundle values);

		void onCancel();
	}
}
