/*
 * Initialises the SDK with an app key and sends a custom event, then on a worker thread registers
 * a new user, logs in, creates a note, searches for notes and sends a push, printing each result.
 * The main thread waits through Waits.until, which keeps idling the main looper while the worker
 * blocks on network calls; an exception on the worker is rethrown afterwards, so it fails the run.
 */
package com.pellenex.rossiya;

import android.content.Context;

import com.obsalio.mobile.Obsalio;
import com.obsalio.mobile.ObsalioContent;
import com.obsalio.mobile.ObsalioEvent;
import com.obsalio.mobile.ObsalioPushObject;
import com.obsalio.mobile.ObsalioPushSender;
import com.obsalio.mobile.ObsalioService;
import com.obsalio.mobile.ObsalioUser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the README's SDK example, what an app writes, run with Robolectric as its host
 * against the stub server.
 */
@RunWith(AppTestRunner.class)
public class SdkExample {

	@Test
	public void example() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Obsalio.init(context, "example-app-key");
		ObsalioEvent.sendCustomEvent("example:started");

		// Blocking calls go off the main thread, as in any app; a failure there fails the run.
		final Exception[] failure = new Exception[1];
		Thread worker = new Thread(() -> {
			try {
				// The time-based address keeps each run from registering an address an earlier run
				// already used on the stub server.
				String email = "ada" + System.currentTimeMillis() + "@example.org";
				ObsalioUser user = new ObsalioUser();
				user.setEmail(email);
				user.setPassword("secret");
				user.setNickname("ada");
				user.register();
				ObsalioUser.login(email, "secret");
				System.out.println("Logged in as " + ObsalioUser.getCurrentUser().getNickname());

				ObsalioContent note = new ObsalioContent("note");
				note.add("title", "Hello");
				note.add("stars", 5);
				note.create();
				System.out.println("Created " + note.getPath());

				// Finds the note just made (5 stars), and the printed count includes any matching
				// notes the server already held.
				List<ObsalioContent> found = new ObsalioService("note").whereGreaterThan("stars", 3).search();
				System.out.println("Found " + found.size() + " note(s) with more than 3 stars");

				ObsalioPushSender.setSendToAndroid(true);
				ObsalioPushSender.sendPushNotification(new ObsalioPushObject().setTitle("News").setMessage("Hello from the example"));
				System.out.println("Push sent");
			} catch (Exception e) {
				// A lambda cannot assign a local, so the exception is passed out through a
				// one-element array.
				failure[0] = e;
			}
		});
		worker.start();
		// Idling the looper on each pass lets work the SDK posts to the main thread run while the
		// worker waits on it.
		Waits.until("the example", () -> !worker.isAlive());
		if (failure[0] != null) {
			throw failure[0];
		}
	}
}
