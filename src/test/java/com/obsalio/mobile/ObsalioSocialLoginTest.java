/*
 * Tests Facebook and Twitter login end to end. Each test initializes the provider's utility with
 * app keys and logs in through a helper that waits for the user the callback returns. It then
 * checks the user's fields and that the user became the current user, and calls initialize again
 * to act as a restart. Last, it logs out and checks that the current user, the live token and the
 * stored token are all gone. The Twitter test also checks that GET, POST and caller-built requests
 * are signed with the token that login stored.
 */
package com.obsalio.mobile;

import static com.obsalio.mobile.ObsalioException.ErrorCode.EC_INVALID_JSON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pellenex.rossiya.AppTestRunner;

import java.util.Collections;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * S7 and S8: Facebook and Twitter logins against the back end (and Twitter's API stand-in).
 */
@RunWith(AppTestRunner.class)
public class ObsalioSocialLoginTest {

	/**
	 * Requests built on this base come back as JSON carrying the method, the query or form fields
	 * and the oauth_token they were signed with, which the asserts below read.
	 */
	private static final String TWITTER = "https://api.twitter.com/1.1/";

	private Activity activity;

	@Before
	public void setUp() {
		// The nanoTime suffix gives the started SDK a name that differs on each call.
		Sdk.start("social-" + System.nanoTime());
		// Clearing both static provider objects makes the next initialize build them anew, so the
		// restart checks read stored tokens rather than an object left by an earlier test.
		ObsalioFacebookUtils.setFacebook(null);
		ObsalioTwitterUtils.setTwitter(null);
		// The login calls take an activity, so a fully set-up one is built.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * A functional type whose start may throw the checked ObsalioException, so login calls fit in
	 * a lambda.
	 */
	private interface Login {
		void start(ObsalioCallback<ObsalioUser> callback) throws ObsalioException;
	}

	/**
	 * Hands a callback to Sdk.background and returns the user it yields; a start that throws turns
	 * into an AssertionError, which fails the test.
	 */
	private static ObsalioUser login(Login login) {
		return Sdk.background(callback -> {
			try {
				login.start(callback);
			} catch (ObsalioException e) {
				throw new AssertionError(e);
			}
		});
	}

	/** S7: the basic login makes the user (nickname from the names, no email asked) and logs out. */
	@Test
	public void facebookLoginSetsTheCurrentUserAndLogoutEndsBothSessions() throws Exception {
		ObsalioFacebookUtils.initialize("fb-app");
		ObsalioUser user = login(callback -> ObsalioFacebookUtils.login(activity, callback));
		// The nickname matches the name and surname, lower-cased and joined by an underscore:
		// Stand and In give stand_in.
		assertEquals("stand_in", user.getNickname());
		assertEquals("Stand", user.getName());
		assertEquals("In", user.getSurname());
		// No email permission was asked, so the account is new and its mail is generated.
		assertTrue(user.isNewUser() && user.isGeneratedMail());
		assertSame(user, ObsalioUser.getCurrentUser());

		// As after a restart: the Facebook session comes back from its store.
		ObsalioFacebookUtils.initialize("fb-app");
		// initialize runs without clearing the object first, so a non-null token here shows it was
		// reloaded from storage.
		assertNotNull(ObsalioFacebookUtils.getFacebook().getAccessToken());

		// Logout must end both sessions: the SDK's current user and the Facebook token, both live
		// and stored, as the re-initialize below shows.
		ObsalioFacebookUtils.logout();
		assertNull(ObsalioUser.getCurrentUser());
		assertNull(ObsalioFacebookUtils.getFacebook().getAccessToken());
		ObsalioFacebookUtils.initialize("fb-app");
		assertNull(ObsalioFacebookUtils.getFacebook().getAccessToken());
	}

	/** Single sign-on completes through authorizeCallback; asking for "email" sends it; the user is found again. */
	@Test
	public void facebookSingleSignOnWithEmailFindsTheSameUserAgain() {
		ObsalioFacebookUtils.initialize("fb-app");
		ObsalioUser first = login(callback -> {
			ObsalioFacebookUtils.loginSSO(activity, new String[] {"email"}, callback);
			// Calling authorizeCallback at once with SSO_REQUEST_CODE, RESULT_OK and no data
			// intent plays the activity result that completes single sign-on.
			ObsalioFacebookUtils.authorizeCallback(ObsalioFacebookUtils.SSO_REQUEST_CODE, Activity.RESULT_OK, null);
		});
		assertEquals("standin@example.com", first.getEmail());
		assertTrue(first.isNewUser());
		// Asking for email gives the real address, so it is not a generated one.
		assertFalse(first.isGeneratedMail());

		// A later plain login resolves to the same account, so isNewUser is now false and the
		// email is kept.
		ObsalioUser again = login(callback -> ObsalioFacebookUtils.login(activity, callback));
		assertFalse(again.isNewUser());
		assertEquals("standin@example.com", again.getEmail());
	}

	/** S8: login asks verify_credentials and the back end; signed requests; logout drops the tokens. */
	@Test
	public void twitterLoginSignsRequestsAndLogoutClearsTheSession() throws Exception {
		ObsalioTwitterUtils.initialize("consumer-key", "consumer-secret");
		ObsalioUser user = login(callback -> ObsalioTwitterUtils.login(activity, callback));
		assertEquals("standin200001", user.getNickname());
		assertEquals("Stand", user.getName());
		assertEquals("In", user.getSurname());
		assertSame(user, ObsalioUser.getCurrentUser());
		// Kept to check that the requests below are signed with this same token after the restart.
		String token = ObsalioTwitterUtils.getTwitter().getAccessToken();

		// As after a restart: requests are signed with the stored tokens.
		ObsalioTwitterUtils.initialize("consumer-key", "consumer-secret");
		// trim_user comes from the URL and count and q from the map, and all three arrive. q holds
		// non-Latin letters, spaces and an ampersand, so it comes back whole only if it is
		// encoded.
		JSONObject get = new JSONObject(ObsalioTwitterUtils.requestGet(TWITTER + "statuses/home_timeline.json?trim_user=1",
				Map.of("count", "5", "q", "Россия 1 & NTV")));
		assertEquals("GET", get.getString("method"));
		assertEquals("1", get.getJSONObject("query").getString("trim_user"));
		assertEquals("5", get.getJSONObject("query").getString("count"));
		assertEquals("Россия 1 & NTV", get.getJSONObject("query").getString("q"));
		assertEquals(token, get.getString("oauth_token"));
		JSONObject post = new JSONObject(ObsalioTwitterUtils.requestPost(TWITTER + "statuses/update.json",
				Collections.singletonMap("status", "watching Россия 1")));
		assertEquals("POST", post.getString("method"));
		assertEquals("watching Россия 1", post.getJSONObject("form").getString("status"));
		assertEquals(token, post.getString("oauth_token"));
		// requestSign adds an Authorization header to a request the caller built, and that header
		// carries the stored token.
		HttpGet own = new HttpGet(TWITTER + "statuses/mentions_timeline.json");
		ObsalioTwitterUtils.requestSign(own);
		assertTrue(own.getFirstHeader("Authorization").getValue().contains(token));

		// An answer without the user, as for an expired token, fails the login.
		ObsalioTwitterUtils.getTwitter().getConsumer().setTokenWithSecret("expired", "secret");
		assertEquals(EC_INVALID_JSON.getValue(), Sdk.failure(ObsalioTwitterUtils::getTwitterData));

		ObsalioTwitterUtils.logout();
		assertNull(ObsalioUser.getCurrentUser());
		// After logout, requests go out without valid credentials and Twitter answers with its
		// authentication error text.
		assertTrue(ObsalioTwitterUtils.requestPost(TWITTER + "statuses/update.json").contains("Bad Authentication data"));
		ObsalioTwitterUtils.initialize("consumer-key", "consumer-secret");
		// Re-initializing finds no stored token, so logout also cleared the store.
		assertNull(ObsalioTwitterUtils.getTwitter().getAccessToken());
	}
}
