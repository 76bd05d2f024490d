/*
 * Tests the email and password user lifecycle against the back end: register, log in with a
 * callback and with a blocking call, restore the current user, update, log out, guest login, and
 * refusals. Each test registers under its own email, because registering an email that is already
 * taken fails with EC_USER_REGISTER_ERROR.
 */
package com.obsalio.mobile;

import static com.obsalio.mobile.ObsalioException.ErrorCode.EC_USER_LOGIN_ERROR;
import static com.obsalio.mobile.ObsalioException.ErrorCode.EC_USER_REGISTER_ERROR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pellenex.rossiya.AppTestRunner;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ObsalioUserTest {

	/**
	 * JUnit 4 builds a new instance for each test method, so each test gets a different email.
	 */
	private final String email = "ada" + System.nanoTime() + "@example.org";

	@Before
	public void setUp() {
		Sdk.start("users-app");
	}

	/**
	 * Returns the registered object itself, which the tests later update, deactivate and activate.
	 */
	private ObsalioUser register(String password) throws Exception {
		ObsalioUser user = new ObsalioUser();
		user.setEmail(email);
		user.setPassword(password);
		user.setNickname("ada");
		user.setName("Ada");
		user.register();
		return user;
	}

	/** S6: register, log in, the current user restored from the cache, update, log out, guest. */
	@Test
	public void registersLogsInUpdatesAndLogsOut() throws Exception {
		ObsalioUser ada = register("pw1");
		ObsalioUser in = Sdk.background(callback -> ObsalioUser.loginInBackground(email, "pw1", callback));
		assertEquals("Ada", in.getName());
		assertSame(in, ObsalioUser.getCurrentUser());

		// As after a restart: the current user comes back from the cache.
		Field current = ObsalioUser.class.getDeclaredField("currentUser");
		current.setAccessible(true);
		current.set(null, null);
		assertEquals(email, ObsalioUser.getCurrentUser().getEmail());

		ada.setNickname("countess");
		ada.setPassword("pw2");
		ada.update();
		// A login that only succeeds with pw2 shows that update changed the password as well as
		// the nickname.
		assertEquals("countess", ObsalioUser.login(email, "pw2").getNickname());

		ObsalioUser.logout();
		assertNull(ObsalioUser.getCurrentUser());
		ObsalioUser guest = ObsalioUser.loginAsGuest();
		assertTrue(guest.isGeneratedMail() && guest.isNewUser());
		assertSame(guest, ObsalioUser.getCurrentUser());
	}

	/** A wrong password, a deactivated user and a taken email are refused; activation undoes it. */
	@Test
	public void refusals() throws Exception {
		ObsalioUser ada = register("pw1");
		ObsalioUser.login(email, "pw1");
		// Comes right after a successful login, so the null check below shows that a failed login
		// also clears the current user.
		assertEquals(EC_USER_LOGIN_ERROR.getValue(), Sdk.failure(() -> ObsalioUser.login(email, "wrong")));
		assertNull(ObsalioUser.getCurrentUser());
		// Registering the same email a second time is refused.
		assertEquals(EC_USER_REGISTER_ERROR.getValue(), Sdk.failure(() -> register("pw3")));

		// Deactivation blocks even the correct password; activateUser restores login.
		ada.deactivateUser(email);
		assertEquals(EC_USER_LOGIN_ERROR.getValue(), Sdk.failure(() -> ObsalioUser.login(email, "pw1")));
		ada.activateUser(email);
		assertEquals(email, ObsalioUser.login(email, "pw1").getEmail());
	}
}
