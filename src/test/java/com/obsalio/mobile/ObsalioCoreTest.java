/*
 * Tests the SDK core on Robolectric against the server run by StubServer. It covers init, with its
 * single install event and crash handler, and custom events and the nm: names they refuse. It also
 * covers crash reports, log levels, the open and close events that activities produce, the account
 * config that gates services, and unsent events kept in preferences and resent when connectivity
 * returns. Waiting rests on one rule, given at retrieve: the SDK's tasks run in order, so a
 * finished config request means everything queued before it is done. setUp clears the server's
 * events and the SDK's statics, and tearDown restores the server, the config, the log level and
 * the uncaught handler that a test may have changed.
 */
package com.obsalio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.pellenex.rossiya.AppTestRunner;
import com.pellenex.rossiya.ChannelActivity;
import com.pellenex.rossiya.Waits;
import com.pellenex.rossiya.WatchTV;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubserver.AppConfigApi;
import stubserver.Events;
import stubserver.StubServer;

/** Jobs S1, S2, S3, S13 and A11, then the config and unsent-event rules they rest on. */
@RunWith(AppTestRunner.class)
public class ObsalioCoreTest {

	private static final String KEY = "YOUR_OBSALIO_API_KEY";
	/**
	 * An empty service list that the tests treat as every service allowed: under it CUSTOM_EVENT
	 * passes.
	 */
	private static final String ALL_SERVICES = "{\"offerName\":\"\",\"services\":[]}";

	private Application app;
	/**
	 * Saved so tearDown can put back the handler that init or a test replaced.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Events.clear();
		AppConfigApi.reset();
		// The SDK's statics outlive a test: no activity open, every service allowed.
		Field tracker = AppLifeCycleTracker.class.getDeclaredField("TRACKER");
		tracker.setAccessible(true);
		tracker.set(null, null);
		// Resets the static config in case an earlier test left a narrower service list.
		AppConfig.fillAppConfig(ALL_SERVICES);
	}

	@After
	public void tearDown() throws Exception {
		// Restarts the server in case a test stopped it and failed before restarting it.
		StubServer.start();
		AppConfigApi.reset();
		AppConfig.fillAppConfig(ALL_SERVICES);
		// logLevelFiltersMessages changes the level, and later tests must see ERROR again.
		Logging.setLogLevel(Logging.ERROR);
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
	}

	@Test
	public void initStoresTheInstallationFetchesTheConfigAndSendsTheInstallEventOnce() throws Exception {
		Obsalio.init(app, KEY);
		assertEquals(KEY, Obsalio.getSecurityToken(app));
		String iid = Obsalio.getInstallationID();
		assertNotNull(iid);
		// The installed handler is checked through its enclosing class because it is a nested type
		// of ObsalioExceptionReporter.
		assertSame(ObsalioExceptionReporter.class, Thread.getDefaultUncaughtExceptionHandler().getClass().getEnclosingClass());
		// The config allows RICHPUSH_GEOFENCE and the app holds the location permissions.
		Waits.until("location tracking", () -> geofenceStarted());
		JSONObject install = event("nm:InstallAppEvent");
		assertEquals(iid, install.getString("iid"));
		assertEquals(app.getPackageName(), install.getJSONObject("info").getString("pn"));

		// A second init sends no second install event: once secondStart arrives, the server holds
		// exactly two event types, and the installation id is unchanged.
		Obsalio.init(app, KEY);
		ObsalioEvent.sendCustomEvent("secondStart");
		Waits.until("custom event", () -> Events.types().contains("secondStart"));
		assertEquals(Arrays.asList("nm:InstallAppEvent", "secondStart"), Events.types());
		assertEquals(iid, Obsalio.getInstallationID());
	}

	@Test
	public void customEventsReachTheServerAndNmKeysAreRefused() throws Exception {
		init();
		ObsalioEvent.sendCustomEvent("channelListShown");
		ObsalioEvent.sendCustomEventWithData("channelWatched", new JSONObject().put("channel", "Rossiya 1"));
		ObsalioEvent.sendEvent("favoriteAdded", null);
		try {
			// Names beginning with nm: are refused at once with EC_INVALID_KEY, and the refused
			// event never reaches the server, as the list below shows.
			ObsalioEvent.sendCustomEventWithData("nm:OpenAppEvent", new JSONObject());
			fail();
		} catch (ObsalioException e) {
			assertEquals(ObsalioException.ErrorCode.EC_INVALID_KEY.getValue(), e.getCode());
		}
		Waits.until("custom events", () -> Events.types().contains("favoriteAdded"));
		// The server receives events in the order they were sent.
		assertEquals(Arrays.asList("nm:InstallAppEvent", "channelListShown", "channelWatched", "favoriteAdded"), Events.types());
		assertEquals("Rossiya 1", event("channelWatched").getJSONObject("data").getString("channel"));

		// A send on a slow network (the server holds its answer for three seconds) keeps no caller waiting.
		CountDownLatch held = new CountDownLatch(1);
		// This thread holds the lock on Events.class for three seconds; held.await makes sure it
		// holds the lock before either send starts.
		new Thread(() -> {
			synchronized (Events.class) {
				held.countDown();
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}).start();
		held.await();
		ObsalioEvent.sendCustomEvent("slow");
		// Half a second on, slow is still waiting on the held lock; quick must still return to its
		// caller in under a second.
		Thread.sleep(500);
		long start = System.currentTimeMillis();
		ObsalioEvent.sendCustomEvent("quick");
		assertTrue(System.currentTimeMillis() - start < 1000);
		Waits.until("both events", () -> Events.types().contains("quick"));
	}

	@Test
	public void crashesAreReportedThenHandedToThePreviousHandler() throws Exception {
		final List<Throwable> handed = Collections.synchronizedList(new ArrayList<Throwable>());
		// The previous default handler only records what it is given, so the test can see whether
		// the reporter passes a crash on.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed.add(e));
		init();
		// A screen whose stop came unpaired, then its start: no open time is kept in memory.
		Activity screen = Robolectric.buildActivity(Activity.class).get();
		ObsalioEvent.onStop(screen);
		ObsalioEvent.onStart(screen);
		Thread player = new Thread(() -> {
			throw new IllegalStateException("stream lost");
		}, "player");
		// join makes sure the crash has reached the handlers before handed is read.
		player.start();
		player.join();
		assertEquals("stream lost", handed.get(0).getMessage());
		Waits.until("exception report", () -> Events.types().contains("nm:AppExceptionEvent"));
		JSONObject report = event("nm:AppExceptionEvent").getJSONObject("data");
		assertTrue(report.getString("st").startsWith("java.lang.IllegalStateException: stream lost"));
		assertEquals("player", report.getString("threadName"));
		// ih is false for this crash, which nothing caught, and true for the report sent by hand
		// below.
		assertFalse(report.getBoolean("ih"));

		ObsalioExceptionReporter.sendExceptionReport(Thread.currentThread(), new RuntimeException("caught"));
		Waits.until("manual report", () -> Collections.frequency(Events.types(), "nm:AppExceptionEvent") == 2);
		report = event("nm:AppExceptionEvent").getJSONObject("data");
		assertEquals("caught", report.getString("em"));
		assertTrue(report.getBoolean("ih"));
		// The manual report goes to the server only and is not passed to the previous handler, so
		// handed still holds one throwable.
		assertEquals(1, handed.size());
	}

	@Test
	public void logLevelFiltersMessages() {
		// At WARNING, info is dropped while warn and error pass; at NONE even error is dropped,
		// which leaves two entries for the tag.
		Logging.setLogLevel(Logging.WARNING);
		Logging.info("CoreTest", "hidden");
		Logging.warn("CoreTest", "shown");
		Logging.error("CoreTest", "failed", new IllegalStateException("cause"));
		Logging.setLogLevel(Logging.NONE);
		Logging.error("CoreTest", "silenced");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CoreTest");
		assertEquals(2, logs.size());
		assertEquals("shown", logs.get(0).msg);
		// An error entry carries the message, a newline, then the throwable's text.
		assertTrue(logs.get(1).msg.startsWith("failed\njava.lang.IllegalStateException: cause"));
	}

	@Test
	public void activitiesOpenAndCloseTheAppAndTheCloseEventWaitsForTheNetwork() throws Exception {
		init();
		ActivityController<ChannelActivity> list = Robolectric.buildActivity(ChannelActivity.class).setup();
		ActivityController<WatchTV> player = Robolectric.buildActivity(WatchTV.class,
				new Intent(app, WatchTV.class).putExtra("url", "http://localhost:8280/live/rt.m3u8")).setup();
		list.pause().stop();
		// Only the list has stopped while the player is still open, so after the queue drains the
		// server has seen the install event and one open event.
		retrieve();
		assertEquals(Arrays.asList("nm:InstallAppEvent", "nm:OpenAppEvent"), Events.types());
		StubServer.stop();
		// With the server down, the 1.1-second wait lets the tas and WatchTV timings checked below
		// reach at least 1.
		Thread.sleep(1100);
		player.pause().stop();
		// The close event fails to send and is kept for resending.
		Waits.until("close-app event kept", () -> keptSoFar() == 1);
		StubServer.start();
		// The connectivity broadcast makes the SDK resend what it kept.
		connectivityReturns();
		Waits.until("close-app event resent", () -> Events.types().contains("nm:CloseAppEvent"));
		JSONObject data = event("nm:CloseAppEvent").getJSONObject("data");
		assertTrue(data.getLong("tas") >= 1);
		Map<String, Long> screens = new HashMap<String, Long>();
		for (int i = 0; i < data.getJSONArray("timeInScreens").length(); i++) {
			JSONObject screen = data.getJSONArray("timeInScreens").getJSONObject(i);
			screens.put(screen.getString("screen"), screen.getLong("timeInScreen"));
		}
		assertTrue(screens.containsKey("ChannelActivity"));
		assertTrue(screens.get("WatchTV") >= 1);
		// Once resent, the kept event is gone from the store.
		assertTrue(unsent().isEmpty());
	}

	@Test
	public void servicesFollowTheAccountsConfig() throws Exception {
		// The config served on init lists only CRUD, so CUSTOM_EVENT is refused with
		// EC_ACCOUNT_TYPE_LIMIT.
		AppConfigApi.allow("CRUD");
		init();
		assertFalse(AppConfig.hasServicePermission("CUSTOM_EVENT"));
		assertTrue(AppConfig.hasServicePermission("CRUD"));
		try {
			ObsalioEvent.sendCustomEvent("refused");
			fail();
		} catch (ObsalioException e) {
			assertEquals(ObsalioException.ErrorCode.EC_ACCOUNT_TYPE_LIMIT.getValue(), e.getCode());
		}
		// Without RICHPUSH_GEOFENCE no location tracking starts.
		assertFalse(geofenceStarted());

		AppConfig.fillAppConfig(ALL_SERVICES);
		assertTrue(AppConfig.hasServicePermission("CUSTOM_EVENT"));
		// A blank service name is refused even when the list is empty.
		assertFalse(AppConfig.hasServicePermission(" "));
		try {
			// A config without offerName is rejected as EC_INVALID_JSON.
			AppConfig.fillAppConfig("{\"services\":[]}");
			fail();
		} catch (ObsalioException e) {
			assertEquals(ObsalioException.ErrorCode.EC_INVALID_JSON.getValue(), e.getCode());
		}
	}

	@Test
	public void configIsCachedForAMinuteAndFetchedAgainWhenTheNetworkReturns() throws Exception {
		init();
		AppConfigApi.allow("CRUD");
		// The server now allows only CRUD, but the config was fetched within the minute, so it is
		// answered from the cache and CUSTOM_EVENT still passes.
		retrieve();
		assertTrue("served from the cache", AppConfig.hasServicePermission("CUSTOM_EVENT"));
		expireCachedConfig();
		// After backdating, retrieve fetches again and applies the CRUD-only list.
		retrieve();
		assertFalse(AppConfig.hasServicePermission("CUSTOM_EVENT"));

		AppConfigApi.allow("CRUD", "CUSTOM_EVENT");
		expireCachedConfig();
		StubServer.stop();
		// This fetch fails because the server is down.
		Obsalio.retrieveAppConfig();
		// Tasks run in order, so once this one fails the one above has failed too.
		retrieve();
		StubServer.start();
		// The broadcast makes the SDK fetch the config again, and the new list allows CUSTOM_EVENT
		// once more.
		connectivityReturns();
		Waits.until("config fetched again", () -> AppConfig.hasServicePermission("CUSTOM_EVENT"));
	}

	@Test
	public void unsentEventsAreKeptUntilTheyGoAndClearingDropsThem() throws Exception {
		init();
		StubServer.stop();
		ObsalioEvent.sendCustomEvent("first");
		// The count reaches 1 with the first keep; the failed resend takes it to 2 and leaves only
		// event_id_2, so the event is stored again under the new count and the old id is gone.
		Waits.until("event kept", () -> keptSoFar() == 1);
		// Still offline: the resend fails and the event is kept again under a new id.
		connectivityReturns();
		Waits.until("event kept again", () -> keptSoFar() == 2);
		assertEquals(Collections.singleton("event_id_2"), unsent().keySet());
		StubServer.start();
		connectivityReturns();
		Waits.until("event resent", () -> Events.types().contains("first"));
		assertTrue(unsent().isEmpty());

		StubServer.stop();
		ObsalioEvent.sendCustomEvent("dropped");
		Waits.until("event kept", () -> keptSoFar() == 3);
		// Clearing drops the kept dropped event, so after the reconnect only last arrives.
		ObsalioEvent.clearUnSendedEvents();
		StubServer.start();
		connectivityReturns();
		ObsalioEvent.sendCustomEvent("last");
		Waits.until("last event", () -> Events.types().contains("last"));
		assertEquals(Arrays.asList("nm:InstallAppEvent", "first", "last"), Events.types());
	}

	/** Starts the SDK as the app does and waits until its first-install event and config are done. */
	private void init() {
		Obsalio.init(app, KEY);
		retrieve();
	}

	/**
	 * Asks for the app config and waits for the answer, fetched or cached. The SDK's tasks run in
	 * order, so every task queued before has run too.
	 */
	private void retrieve() {
		final AtomicBoolean done = new AtomicBoolean();
		AppConfig.retrieveAppConfig(new ObsalioCallback<Void>() {
			@Override
			public void onSuccess(Void result) {
				done.set(true);
			}

			@Override
			public void onFail(ObsalioException exception) {
				// A failure also ends the wait, so tests that stop the server still get past this
				// call.
				done.set(true);
			}
		});
		Waits.until("app config", done::get);
	}

	private void expireCachedConfig() {
		// Backdates the last fetch by 61000 ms, one second past the minute the cache is kept.
		app.getSharedPreferences("appConfigData", 0).edit()
				.putLong("appConfigLastUpdateTime", System.currentTimeMillis() - 61000).commit();
	}

	private void connectivityReturns() {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast is queued on the main looper; idle runs its receivers now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean geofenceStarted() {
		Intent started = shadowOf(app).peekNextStartedService();
		// peekNextStartedService looks at the next started service without removing it from the
		// record.
		return started != null && GeofenceService.class.getName().equals(started.getComponent().getClassName());
	}

	/** How many events were ever kept for resending; written after the event itself. */
	private int keptSoFar() {
		return app.getSharedPreferences("UNSENDED_EVENTS", 0).getInt("UNSENDED_EVENT_SIZE", 0);
	}

	/** The events kept for resending, by id. */
	private Map<String, ?> unsent() {
		SharedPreferences store = app.getSharedPreferences("UNSENDED_EVENTS", 0);
		Map<String, ?> events = new HashMap<String, Object>(store.getAll());
		// The count is kept in the same store; removing it leaves only the events.
		events.remove("UNSENDED_EVENT_SIZE");
		return events;
	}

	/** The last event of this type the server received. */
	private JSONObject event(String type) throws Exception {
		JSONObject found = null;
		for (String text : Events.all()) {
			JSONObject event = new JSONObject(text);
			// Each match overwrites the last, so the last one received wins; assertNotNull names
			// the type if there is none.
			if (type.equals(event.getString("et"))) {
				found = event;
			}
		}
		assertNotNull(type, found);
		return found;
	}
}
