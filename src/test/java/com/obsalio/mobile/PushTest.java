/*
 * Tests push registration, sending, delivery and display under Robolectric against the local stub
 * server, whose Push and Events classes record sent notifications, their targets and reported
 * events. registerDevice registers this device through the SDK, send and lastPush read back what
 * the stub recorded, and deliver feeds a stored message to the receiver and waits for the posted
 * notification. until polls a condition and, on each poll, runs the services the app asked to
 * start, since Robolectric only records those starts. reset clears the stub's records and the
 * static service and sender state, so that filters and flags from one test do not carry into the
 * next.
 */
package com.obsalio.mobile;

import static com.obsalio.mobile.ObsalioException.ErrorCode.EC_HTTP_PROTOCOL_EXCEPTION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pellenex.rossiya.AppTestRunner;
import com.pellenex.rossiya.ChannelActivity;
import com.pellenex.rossiya.Waits;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Events;
import stubserver.Push;
import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class PushTest {

	private static final String KEY = "push-test-key";
	/**
	 * A minimal page whose button calls the jsEventHandler bridge; tests compare the data the
	 * WebView loaded against this exact string.
	 */
	private static final String PAGE = "<html><body><button onclick=\"jsEventHandler.eventOccured('{}')\">Watch</button></body></html>";

	private Application app;

	@Before
	public void reset() {
		app = RuntimeEnvironment.getApplication();
		Push.clear();
		Events.clear();
		ObsalioPopupService.unregister();
		// Nulls the static register state on ObsalioPushService.
		ObsalioPushService.GROUPS = null;
		ObsalioPushService.CUSTOM_FIELDS = null;
		ObsalioPushService.GEO_LOCATION = null;
		// Both platform flags start off, so each test that sends must turn Android on itself.
		ObsalioPushSender.setSendToAndroid(false);
		ObsalioPushSender.setSendToIOS(false);
		ObsalioPushSender.setTags(new ArrayList<String>());
		// customFields has no public clear here, so reflection empties the map, and type is reset
		// the same way.
		ReflectionHelpers.<Map<?, ?>>getStaticField(ObsalioPushSender.class, "customFields").clear();
		ReflectionHelpers.setStaticField(ObsalioPushSender.class, "type", null);
	}

	@Test
	public void channelActivityRegistersTheDeviceOnTheServer() throws Exception {
		// Building ChannelActivity is enough to register the device; no register call is made
		// before the wait.
		Robolectric.buildActivity(ChannelActivity.class).setup();
		until("registered", () -> ObsalioPushService.isRegistered(app));
		String regId = ObsalioPushService.getRegistrationId(app);
		// A device registered without tags reads back an empty list.
		assertEquals(Collections.emptyList(), ObsalioPushService.getDeviceDetail(app).getTags());

		ObsalioDeviceDetail detail = new ObsalioDeviceDetail(app, "sender", ChannelActivity.class);
		detail.setTags(new ArrayList<String>(Arrays.asList("sport", "news")));
		detail.addCustomField("level", 3);
		detail.setDeviceLocation(new ObsalioGeoLocation(41.01, 28.97));
		ObsalioPushService.register(detail);
		until("tags", () -> ObsalioPushService.getTags().size() == 2);
		// Registering again with tags, a custom field and a location keeps the same registration
		// id.
		assertEquals(regId, ObsalioPushService.getRegistrationId(app));
		// A one-element array, because a lambda may not assign a local variable.
		final ObsalioDeviceDetail[] back = new ObsalioDeviceDetail[1];
		ObsalioPushService.getDeviceDetailInBackground(app, callback(result -> back[0] = result));
		until("device detail", () -> back[0] != null);
		assertEquals(Arrays.asList("sport", "news"), back[0].getTags());
		assertEquals(3, back[0].getCustomFields().get("level"));
		assertEquals(28.97, back[0].getDeviceLocation().getLongitude(), 0);

		ObsalioDeviceDetail some = new ObsalioDeviceDetail(app);
		some.addTag("news");
		// Unregistering with a detail that only carries tags removes just those tags (news), and
		// the device stays registered.
		ObsalioPushService.unregister(some);
		until("news dropped", () -> ObsalioPushService.getTags().equals(Arrays.asList("sport")));
		assertTrue(ObsalioPushService.isRegistered(app));
		// A full unregister clears the local id, and the server then answers 404 for the old
		// registration.
		ObsalioPushService.unregister(app);
		until("unregistered", () -> !ObsalioPushService.isRegistered(app) && ObsalioPushService.getRegistrationId(app).isEmpty());
		assertEquals(404, http("GET", "/push/1.1/registration/" + regId, null));
	}

	/** A new register call adds its tags to the device's, unless it overrides them. */
	@Test
	public void registerAddsTagsUnlessTheyAreOverridden() throws Exception {
		registerDevice("a");
		ObsalioDeviceDetail more = new ObsalioDeviceDetail(app, "sender", ChannelActivity.class);
		more.addTag("b");
		ObsalioPushService.register(more);
		// Tags from a plain register are appended to the ones already held, so a then b gives [a,
		// b].
		until("tags added", () -> ObsalioPushService.getTags().equals(Arrays.asList("a", "b")));
		ObsalioDeviceDetail only = new ObsalioDeviceDetail(app, "sender", ChannelActivity.class);
		only.addTag("c");
		// With override on, the server's tags are replaced: [a, b] becomes [c].
		only.setOverrideTags(true);
		ObsalioPushService.register(only);
		until("tags overridden", () -> ObsalioPushService.getTags().equals(Arrays.asList("c")));
	}

	@Test
	public void aPushBecomesANotificationThatOpensThePushActivityWithItsData() throws Exception {
		String regId = registerDevice();
		// Links the action title Watch to ChannelActivity; the _al list below names Watch in its
		// _at field, so the notification gets that action.
		ObsalioPushService.NotificationStyleActionController.addAction("Watch", ChannelActivity.class);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("update", "true");
		data.put("marketLink", "market://details?id=com.pellenex.rossiya");
		// The asserts show that _btm becomes the big text and that marketLink reaches the opened
		// activity as an extra.
		data.put("_pvt", "nm_BT");
		data.put("_btm", "Twelve new channels, all in HD");
		data.put("_al", Arrays.asList(Collections.singletonMap("_at", "Watch")));
		ObsalioPushSender.setSendToAndroid(true);
		ObsalioPushSender.sendPushNotification(new ObsalioPushObject().setMessage("New channels").setTitle("Rossiya").setCustomData(data));
		String pushId = lastPush();
		// Only this device is registered, so the push targets just its id.
		assertEquals(Arrays.asList(regId), Push.targets(pushId));

		// deliver runs the receiver, which posts the notification and reports a received event
		// carrying the push id as pid.
		Notification notification = deliver(pushId);
		assertEquals("Rossiya", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("New channels", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Twelve new channels, all in HD", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals("Watch", notification.actions[0].title);
		assertEquals(ChannelActivity.class.getName(), shadowOf(notification.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
		until("received event", () -> Events.types().contains("nm:PushReceivedEvent"));
		assertEquals(pushId, event("nm:PushReceivedEvent").getJSONObject("data").getString("pid"));

		// Firing the content intent starts ChannelActivity with the custom data as extras, and
		// building that activity from the intent reports the click.
		notification.contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(ChannelActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("market://details?id=com.pellenex.rossiya", opened.getStringExtra("marketLink"));
		Robolectric.buildActivity(ChannelActivity.class, opened).setup();
		until("click event", () -> Events.types().contains("nm:PushClickedEvent"));
		assertEquals(pushId, event("nm:PushClickedEvent").getJSONObject("data").getString("pid"));
	}

	/** With the push inbox enabled, a push opens the inbox activity, but only when the app has one. */
	@Test
	public void theEnabledPushInboxOpensWhenTheAppHasIt() throws Exception {
		registerDevice();
		// The inbox is on, but the app has no inbox activity yet, so the first push still opens
		// ChannelActivity.
		ObsalioPushService.enablePushInbox();
		ObsalioPushSender.setSendToAndroid(true);
		Map<String, Object> lines = new HashMap<String, Object>();
		lines.put("_pvt", "nm_IS");
		lines.put("_ilm", Arrays.asList("Sport 1", "Kino 2"));
		ObsalioPushSender.sendPushNotification(new ObsalioPushObject().setMessage("Two new channels").setCustomData(lines));
		Notification first = deliver(lastPush());
		assertEquals(ChannelActivity.class.getName(), shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());
		// The _ilm list becomes the inbox-style lines, so index 1 is Kino 2.
		assertEquals("Kino 2", first.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[1].toString());

		// Adding the inbox activity to the package manager by name is what gives the app an inbox,
		// and from then on pushes open it with pushId as an extra.
		ActivityInfo inbox = new ActivityInfo();
		inbox.name = "com.obsalio.pushinbox.ObsalioPushInboxActivity";
		inbox.packageName = app.getPackageName();
		shadowOf(app.getPackageManager()).addOrUpdateActivity(inbox);
		ObsalioPushSender.sendPushNotification(new ObsalioPushObject().setMessage("Inbox"));
		String pushId = lastPush();
		Intent opened = shadowOf(deliver(pushId).contentIntent).getSavedIntent();
		assertEquals(inbox.name, opened.getComponent().getClassName());
		assertEquals(pushId, opened.getStringExtra("pushId"));

		// After the inbox is disabled, pushes go back to opening ChannelActivity even though the
		// inbox activity still exists.
		ObsalioPushService.disablePushInbox();
		ObsalioPushSender.sendPushNotification(new ObsalioPushObject().setMessage("No inbox"));
		assertEquals(ChannelActivity.class.getName(), shadowOf(deliver(lastPush()).contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aRichPushShowsItsPageWhoseEventsReachTheServer() throws Exception {
		registerDevice();
		ObsalioRichPushObject push = new ObsalioRichPushObject().setRichPushHtml(PAGE);
		push.setMessage("Match tonight");
		// A flag set by the background callback; the callback's onFail throws, so a failed send
		// fails the test.
		final boolean[] sent = {false};
		ObsalioPushSender.setSendToAndroid(true);
		ObsalioPushSender.sendPushNotificationInBackground(push, callback(result -> sent[0] = true));
		until("sent", () -> sent[0]);
		String pushId = lastPush();
		deliver(pushId);
		// After delivery, the service keeps the last push's rich flag and message for
		// handleRichPush.
		assertTrue(ObsalioPushService.isRichPush());
		assertEquals("Match tonight", ObsalioPushService.getPushMessage());

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(ObsalioPushService.handleRichPush(activity));
		// handleRichPush adds a layout to the content view, and the WebView is that layout's first
		// child.
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEventsReachTheServer((WebView) layout.getChildAt(0), pushId, "nm:RichPushActionEvent", "RICH");
	}

	@Test
	public void aPopupPushShowsWhenItsEventIsSent() throws Exception {
		registerDevice();
		// The popup is posted to the server directly, as the dashboard would, with
		// autoTriggerOption naming the custom event that must show it.
		String popup = "{\"target\":{\"platforms\":[\"ANDROID\"]},\"notification\":{\"notificationMsg\":\"Quiz\","
				+ "\"pushType\":\"POPUP\",\"autoTriggerOption\":\"channel_opened\",\"richPushHtml\":" + JSONObject.quote(PAGE) + "}}";
		assertEquals(200, http("POST", "/push/1.2/notification", popup));
		String pushId = lastPush();
		// The Map overload is used because a popup posts no notification, so deliver(String) would
		// wait for one forever; the empty check below confirms it.
		deliver(Push.message(pushId));
		until("received", () -> Events.types().contains("nm:PushReceivedEvent"));
		assertTrue(notifications().isEmpty());

		Robolectric.buildActivity(Activity.class).setup();
		// Another event must not show the popup; idling the main looper runs anything queued, so
		// the null check cannot pass only because work is still pending.
		ObsalioEvent.sendCustomEvent("list_opened");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
		ObsalioEvent.sendCustomEvent("channel_opened");
		until("popup", () -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		until("shown event", () -> Events.types().contains("nm:PopupShownEvent"));
		assertEquals(pushId, event("nm:PopupShownEvent").getJSONObject("data").getString("pid"));
		// The dialog's content view holds the page's WebView as its first child.
		WebView page = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEventsReachTheServer(page, pushId, "nm:PopupActionEvent", "POPUP");
	}

	@Test
	public void pushSenderTargetsTheMatchingRegistrations() throws Exception {
		// Devices: this one (sport, level 3, at 41.01, 28.97), android-2 (news, level 1, at 39.93,
		// 32.85) and ios-1 (sport, at 41.05, 29.02).
		String me = registerOthersAnd();
		ObsalioPushSender.setSendToAndroid(true);
		// Android only: this device and android-2. Adding iOS and the tag sport drops android-2
		// and adds ios-1, and level 3 then leaves only this device, since ios-1 has no custom
		// fields.
		assertEquals(Arrays.asList(me, "android-2"), send());
		ObsalioPushSender.setSendToIOS(true);
		ObsalioPushSender.addTag("sport");
		assertEquals(Arrays.asList(me, "ios-1"), send());
		ObsalioPushSender.whereCustomFieldEqual("level", 3);
		assertEquals(Arrays.asList(me), send());

		// Tags and custom fields are cleared so that only the area filters below apply; iOS stays
		// on.
		ObsalioPushSender.setTags(new ArrayList<String>());
		ReflectionHelpers.<Map<?, ?>>getStaticField(ObsalioPushSender.class, "customFields").clear();
		// A circle of radius 50 around 41.0, 29.0 holds this device and ios-1, while android-2
		// lies far away. The box from 39.5, 32.5 to 40.5, 33.5 holds only android-2.
		ObsalioPushSender.setCirclePush(new ObsalioGeoLocation(41.0, 29.0), 50);
		assertEquals(Arrays.asList(me, "ios-1"), send());
		ObsalioPushSender.setBoxPush(new ObsalioGeoLocation(39.5, 32.5), new ObsalioGeoLocation(40.5, 33.5));
		assertEquals(Arrays.asList("android-2"), send());

		// A server failure fails the send, the deprecated one's too.
		ObsalioAndroidPush android = new ObsalioAndroidPush();
		android.setMessage("Tonight");
		// The stub is stopped so that a server answering 500 to every request can take its port.
		StubServer.stop();
		HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", StubServer.PORT), 0);
		failing.createContext("/", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		try {
			// A 500 answer fails the send with EC_HTTP_PROTOCOL_EXCEPTION, and the deprecated
			// ObsalioAndroidPush fails with the same code.
			assertEquals(EC_HTTP_PROTOCOL_EXCEPTION.getValue(), Sdk.failure(this::send));
			assertEquals(EC_HTTP_PROTOCOL_EXCEPTION.getValue(), Sdk.failure(android::sendNotification));
		} finally {
			// Runs in finally, so the stub server is back for later tests even when an assert
			// above fails.
			failing.stop(0);
			StubServer.start();
		}
	}

	@Test
	public void deprecatedPushesTargetTheirPlatformGroupsAndArea() throws Exception {
		String me = registerOthersAnd();
		ObsalioAndroidPush android = new ObsalioAndroidPush();
		android.setMessage("Old style");
		android.setDeviceGroup("sport");
		ObsalioIOSPush ios = new ObsalioIOSPush();
		ios.setMessage("Old style");
		ios.setCirclePush(new ObsalioGeoLocation(41.0, 29.0), 50);
		// The two pushes are read back in the order sent. The Android one with the group sport
		// reaches only this device, because android-2 has news. The iOS circle reaches ios-1.
		new ObsalioPushService().sendNotification(Arrays.<BasePush>asList(android, ios));
		List<String> sent = Push.notifications();
		assertEquals(Arrays.asList(me), Push.targets(sent.get(0)));
		assertEquals(Arrays.asList("ios-1"), Push.targets(sent.get(1)));
	}

	/** Registers this device with the given tags; returns its registration id. */
	private String registerDevice(String... tags) throws Exception {
		// Initializes with the test key before registering.
		Obsalio.init(app, KEY);
		ObsalioDeviceDetail detail = new ObsalioDeviceDetail(app, "sender", ChannelActivity.class);
		// The varargs are copied into an ArrayList; with no arguments the device registers with an
		// empty tag list.
		detail.setTags(new ArrayList<String>(Arrays.asList(tags)));
		detail.addCustomField("level", 3);
		detail.setDeviceLocation(new ObsalioGeoLocation(41.01, 28.97));
		ObsalioPushService.register(detail);
		until("registered", () -> ObsalioPushService.isRegistered(app));
		return ObsalioPushService.getRegistrationId(app);
	}

	/** This device (sport, level 3, Istanbul), another Android device (news, level 1, Ankara) and an iOS device (sport, Istanbul). */
	private String registerOthersAnd() throws Exception {
		String me = registerDevice("sport");
		// Other devices are registered with raw requests, as another device would make them;
		// latestLocation gives latitude then longitude, the same order as ObsalioGeoLocation.
		assertEquals(200, http("POST", "/push/1.1/registration", "{\"registrationId\":\"android-2\",\"platform\":\"ANDROID\","
				+ "\"tags\":[\"news\"],\"customFields\":{\"level\":1},\"latestLocation\":[39.93,32.85]}"));
		assertEquals(200, http("POST", "/push/1.1/registration", "{\"registrationId\":\"ios-1\",\"platform\":\"IOS\","
				+ "\"tags\":[\"sport\"],\"latestLocation\":[41.05,29.02]}"));
		return me;
	}

	private List<String> send() throws Exception {
		ObsalioPushSender.sendPushNotification(new ObsalioPushObject().setMessage("Tonight"));
		return Push.targets(lastPush());
	}

	private String lastPush() {
		List<String> sent = Push.notifications();
		// Throws if nothing was sent yet.
		return sent.get(sent.size() - 1);
	}

	/** Hands the notification's GCM message to the receiver, as GCM would, and returns the posted notification. */
	private Notification deliver(String pushId) {
		// A snapshot taken before delivery, so that the new notification can be told apart from
		// earlier ones.
		List<Notification> posted = notifications();
		deliver(Push.message(pushId));
		until("notification", () -> notifications().size() > posted.size());
		List<Notification> now = notifications();
		// Removing the earlier ones leaves only what this delivery posted, and the first of those
		// is returned.
		now.removeAll(posted);
		return now.get(0);
	}

	private void deliver(Map<String, String> message) {
		// The receive action, with the app's package as category, is aimed at
		// ObsalioBroadcastReceiver; each message field becomes a string extra.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.setClass(app, ObsalioBroadcastReceiver.class);
		for (Map.Entry<String, String> entry : message.entrySet()) {
			intent.putExtra(entry.getKey(), entry.getValue());
		}
		app.sendOrderedBroadcast(intent, null);
	}

	/** Calls the page's jsEventHandler bridge as the page's script would. */
	private void assertEventsReachTheServer(WebView page, String pushId, String type, String pushType) throws Exception {
		// The page loads asynchronously, so the wait runs before its data and bridge are read.
		until("page", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		assertEquals(PAGE, shadowOf(page).getLastLoadDataWithBaseURL().data);
		JavascriptEventHandler bridge = (JavascriptEventHandler) shadowOf(page).getJavascriptInterface("jsEventHandler");
		// The et field sets the event type. The server's record adds pid and pt (the push type)
		// and keeps the page's own data fields, such as button.
		bridge.eventOccured("{\"et\":\"" + type + "\",\"data\":{\"button\":\"watch\"}}");
		until(type, () -> Events.types().contains(type));
		JSONObject data = event(type).getJSONObject("data");
		assertEquals(pushId, data.getString("pid"));
		assertEquals(pushType, data.getString("pt"));
		assertEquals("watch", data.getString("button"));
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private JSONObject event(String type) throws Exception {
		// Returns the first recorded event of this type, which assumes Events.types() and
		// Events.all() list events in the same order.
		return new JSONObject(Events.all().get(Events.types().indexOf(type)));
	}

	/** Waits, starting the services the app asked for as Android would (Robolectric only records them). */
	private void until(String what, Callable<Boolean> condition) {
		Waits.until(what, () -> {
			Intent intent;
			// Every recorded service start is drained and run through ObsalioIntentService on each
			// poll, so work queued by an earlier run is picked up on the next one.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				Robolectric.buildService(ObsalioIntentService.class, intent).create().startCommand(0, 1);
			}
			return condition.call();
		});
	}

	private interface Result<T> {
		void got(T result);
	}

	private static <T> ObsalioCallback<T> callback(Result<T> result) {
		return new ObsalioCallback<T>() {
			public void onSuccess(T value) {
				result.got(value);
			}

			// Throws, so a failure reported by the SDK fails the test instead of going unnoticed.
			public void onFail(ObsalioException e) {
				throw new AssertionError(e);
			}
		};
	}

	/** A plain request to the stub server with the app's API key, as another device or the dashboard makes it. */
	private int http(String method, String path, String body) throws Exception {
		// Talks to port 8280 directly, which assumes the stub server listens there.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8280" + path).openConnection();
		connection.setRequestMethod(method);
		// The request carries the app's security token under the API key header, as the SDK's own
		// requests would.
		connection.setRequestProperty("X-obsalio-api-key", Obsalio.getSecurityToken(app));
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// getResponseCode sends the request and returns the status without reading the body, so a
		// 404 comes back as a number rather than an exception.
		int status = connection.getResponseCode();
		connection.disconnect();
		return status;
	}
}
