package com.obsalio.mobile;

import static org.junit.Assert.fail;

import android.app.Application;

import com.pellenex.rossiya.Waits;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;

/**
 * What the SDK tests share: starting the SDK as an app does, and waiting for background calls.
 */
final class Sdk {

	interface Call {
		void run() throws Exception;
	}

	private Sdk() {}

	/** Starts the SDK for the API key with nobody logged in, as after a fresh start. */
	static void start(String apiKey) {
		Application app = RuntimeEnvironment.getApplication();
		Obsalio.setContext(app);
		ObsalioUser.logout();
		Obsalio.init(app, apiKey);
	}

	/** The result a background call hands to its callback; its failure fails the test. */
	@SuppressWarnings("unchecked")
	static <T> T background(Consumer<ObsalioCallback<T>> call) {
		AtomicReference<Object> outcome = new AtomicReference<Object>();
		call.accept(new ObsalioCallback<T>() {
			@Override
			public void onSuccess(T result) {
				outcome.set(new Object[] {result});
			}

			@Override
			public void onFail(ObsalioException exception) {
				outcome.set(exception);
			}
		});
		Waits.until("the callback", () -> outcome.get() != null);
		if (outcome.get() instanceof ObsalioException) {
			throw new AssertionError(outcome.get());
		}
		return (T) ((Object[]) outcome.get())[0];
	}

	/** The error code of the ObsalioException the call throws. */
	static int failure(Call call) throws Exception {
		try {
			call.run();
		} catch (ObsalioException e) {
			return e.getCode();
		}
		fail("no ObsalioException");
		return 0;
	}
}
