/*
 * Runs GCM intents one at a time on the IntentService worker thread, after runIntentInService
 * retargets the broadcast intent at this service. onHandleIntent branches on the action: a
 * registration result stores the GCM id and registers it with the server, and a received message
 * goes to onMessage. onMessage records the push id, type and text in static fields shared with the
 * getters. It then either queues a popup or builds a notification through notify, which uses icon
 * and bitmap for its pictures, and finally reports the push as received.
 */
package com.obsalio.mobile;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obsalio.mobile.util.ObsalioMobileConstants;
import com.obsalio.mobile.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the GCM intents that {@link ObsalioBroadcastReceiver} hands on, off the main thread:
 * a registration id is stored and registered to Obsalio Server; a push message is kept for
 * {@link #getPushId()}, {@link #getPushType()} and {@link #getMessage()} and becomes a
 * notification, or a waiting popup when its type is POPUP.
 */
public class ObsalioIntentService extends IntentService {

	private static final String LOG_TAG = "ObsalioIntentService";
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/**
	 * Written on the worker thread and read from others; each message overwrites all three, so
	 * they describe only the latest push.
	 */
	private static volatile String pushId;
	private static volatile String pushType;
	private static volatile String message;

	public ObsalioIntentService() {
		super(LOG_TAG);
	}

	/**
	 * Starts this service with the GCM intent; called from the receiver on the main thread.
	 */
	static void runIntentInService(Context context, Intent intent) {
		// The same intent, with its action and extras, is redirected to this service; the caller's
		// object is modified.
		intent.setClassName(context, ObsalioIntentService.class.getName());
		context.startService(intent);
	}

	static String getPushId() {
		return pushId;
	}

	static String getPushType() {
		return pushType;
	}

	static String getMessage() {
		return message;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		// Sets the SDK context when none is set, so SDK code reached from here that reads
		// Obsalio.getContext has one.
		if (Obsalio.getContext() == null) {
			Obsalio.setContext(context);
		}
		if (GCMRegistrar.REGISTRATION.equals(intent.getAction())) {
			String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			// No id means GCM answered with an error extra; nothing is stored and the server is
			// not called.
			if (regId == null) {
				Logging.error(LOG_TAG, "GCM registration failed: " + intent.getStringExtra("error"));
				return;
			}
			// Stored before the server call, so the id stays even when that call throws.
			GCMRegistrar.setRegistrationId(context, regId);
			try {
				// As in a register call with a known id: a refused registration drops the GCM id, so
				// the next register call asks GCM again.
				if (!ObsalioPushService.register(context, regId, ObsalioPushService.GROUPS, ObsalioPushService.OVERRIDE_TAGS)) {
					GCMRegistrar.unregister(context);
				}
			} catch (ObsalioException e) {
				// On an exception the GCM id is kept and GCM is not unregistered.
				Logging.error(LOG_TAG, "Device can not be registered to Obsalio.", e);
			}
		} else if (RECEIVE.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}

	private void onMessage(Context context, Intent intent) {
		// Set before branching, so the getters already return this push while its popup or
		// notification is built; a missing extra becomes null.
		pushId = intent.getStringExtra(ObsalioMobileConstants.OBSALIO_PUSH_ID);
		pushType = intent.getStringExtra(ObsalioMobileConstants.OBSALIO_PUSH_TYPE);
		message = intent.getStringExtra(ObsalioMobileConstants.OBSALIO_PUSH_MESSAGE);
		try {
			// Called on the constant, so a null type takes the notification branch.
			if (ObsalioMobileConstants.POPUP_PUSH_TYPE.equals(pushType)) {
				// A popup is shown when the event it waits for is sent, not as a notification.
				ObsalioPopupService.addPopup(context, pushId, intent.getStringExtra(ObsalioMobileConstants.POPUP_AUTO_TRIGGER_OPTION));
			} else {
				String text = intent.getStringExtra(ObsalioMobileConstants.OBSALIO_PUSH_DATA);
				// Missing or blank data gives an empty object; text that is not JSON throws here
				// and is caught below, and then neither a notification nor the received event
				// follows.
				notify(context, intent, StringUtils.isNotBlank(text) ? new JSONObject(text) : new JSONObject());
			}
			// Reached also when notify returned early without posting, so the received event is
			// sent in that case too.
			JSONObject event = new JSONObject();
			event.put(ObsalioMobileConstants.PUSH_ID, pushId);
			event.put(ObsalioMobileConstants.EVENT_ATTR_PUSH_TYPE, pushType);
			ObsalioEvent.sendEvent(ObsalioMobileConstants.EVENT_TYPE_PUSH_RECEIVED, event);
		} catch (ObsalioException e) {
			Logging.error(LOG_TAG, "Push can not be handled.", e);
		} catch (JSONException e) {
			Logging.error(LOG_TAG, "Push data is not valid JSON.", e);
		}
	}

	/**
	 * Posts the notification. Its click opens the push activity stored by
	 * ObsalioPushService.register (or the push inbox, when enabled and present) with push_clicked
	 * and the push's custom data as extras; the data's keys choose the title, style and actions.
	 */
	private void notify(Context context, Intent intent, JSONObject data) throws JSONException {
		ObsalioLocalSession session = ObsalioLocalSession.getInstance(context);
		String activityClass = session.getString(ObsalioMobileConstants.OBSALIO_PUSH_ACTIVITY_CLASS, "class", null);
		Intent open = new Intent();
		Iterator<String> keys = data.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			open.putExtra(key, data.getString(key));
		}
		open.putExtra(ObsalioMobileConstants.EVENT_MESSAGE_PUSH_CLICKED, ObsalioMobileConstants.EVENT_MESSAGE_PUSH_CLICKED);
		String inbox = ObsalioMobileConstants.OBSALIO_PUSH_INBOX_ACTIVITY_CLASS;
		if (session.getBoolean(ObsalioMobileConstants.OBSALIO_PUSH_INBOX_SETTINGS, ObsalioMobileConstants.OBSALIO_PUSH_INBOX_SETTINGS, false)) {
			try {
				// Throws NameNotFoundException when the app declares no such activity; the stored
				// push activity is then kept.
				context.getPackageManager().getActivityInfo(new ComponentName(context, inbox), 0);
				activityClass = inbox;
				open.putExtra(ObsalioMobileConstants.OBSALIO_PUSHINBOX_PUSH_ID, pushId);
			} catch (PackageManager.NameNotFoundException e) {
				Logging.warn(LOG_TAG, "Push inbox is enabled but the app has no " + inbox);
			}
		}
		if (activityClass == null) {
			Logging.warn(LOG_TAG, "No push activity is registered, the push is not shown.");
			return;
		}
		// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
		open.setClassName(context, activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The same number is the notification id and the content intent's request code, so a later
		// push with the same id replaces this one; "42" gives 52*31+50 = 1662, and a null id is
		// hashed as the text "null".
		int id = String.valueOf(pushId).hashCode();
		// The data's title wins, then the title extra; a blank result falls back to the app's
		// label.
		String title = data.optString(ObsalioMobileConstants.NOTIFICATION_CUSTOM_PUSH_TITLE,
				intent.getStringExtra(ObsalioMobileConstants.obsalioPushTitle));
		if (!StringUtils.isNotBlank(title)) {
			title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}
		// FLAG_UPDATE_CURRENT lets a repeated request code carry the new extras instead of the old
		// ones.
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(icon(context, data.optString(ObsalioMobileConstants.NOTIFICATION_SMALL_ICON_PATH)))
				.setLargeIcon(bitmap(data.optString(ObsalioMobileConstants.OBSALIO_PUSH_BIG_ICON_PATH)))
				.setContentTitle(title).setContentText(message).setTicker(message)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND)
				.setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT));

		// A missing view type gives an empty string, which matches no style and leaves the plain
		// notification.
		String view = data.optString(ObsalioMobileConstants.NOTIFICATION_VIEW_TYPE);
		if (ObsalioMobileConstants.NOTIFICATION_BIG_TEXT_STYLE.equals(view)) {
			builder.setStyle(new Notification.BigTextStyle()
					.setBigContentTitle(data.optString(ObsalioMobileConstants.NOTIFICATION_BIG_TEXT_CONTENT_TITLE, title))
					.bigText(data.optString(ObsalioMobileConstants.NOTIFICATION_BIG_TEXT_MESSAGE, message)));
		} else if (ObsalioMobileConstants.NOTIFICATION_INBOX_STYLE.equals(view)) {
			Notification.InboxStyle style = new Notification.InboxStyle()
					.setSummaryText(data.optString(ObsalioMobileConstants.NOTIFICATION_SUMMARY_TEXT, null));
			JSONArray lines = data.optJSONArray(ObsalioMobileConstants.NOTIFICATION_INBOX_LINE_MESSAGES);
			for (int i = 0; lines != null && i < lines.length(); i++) {
				style.addLine(lines.getString(i));
			}
			builder.setStyle(style);
		} else if (ObsalioMobileConstants.NOTIFICATION_BIG_PIC_STYLE.equals(view)) {
			builder.setStyle(new Notification.BigPictureStyle()
					.bigPicture(bitmap(data.optString(ObsalioMobileConstants.NOTIFICATION_BIG_PIC_BIG_PIC_PATH)))
					.bigLargeIcon(bitmap(data.optString(ObsalioMobileConstants.NOTIFICATION_BIG_PIC_LARGE_ICON)))
					.setSummaryText(data.optString(ObsalioMobileConstants.NOTIFICATION_SUMMARY_TEXT, message)));
		}

		// Each action, {"_at": title, "_app": icon}, opens the activity that
		// NotificationStyleActionController.addAction stored under its title.
		JSONArray actions = data.optJSONArray(ObsalioMobileConstants.NOTIFICATION_ACTION_LIST);
		// Action request codes start after the content's: with id 1662 the first two actions use
		// 1663 and 1664.
		for (int i = 0; actions != null && i < actions.length(); i++) {
			JSONObject action = actions.getJSONObject(i);
			// A missing title throws JSONException out of notify, so no notification is posted and
			// onMessage logs the error.
			String actionTitle = action.getString(ObsalioMobileConstants.NOTIFICATION_ACTION_TITLE);
			String actionClass = session.getString(ObsalioMobileConstants.OBSALIO_PUSH_STYLE_ACTION_LIST, actionTitle, null);
			// An action whose title has no stored class is left out.
			if (actionClass != null) {
				// A copy of the content intent with all its extras; only the target activity
				// changes.
				Intent actionIntent = new Intent(open).setClassName(context, actionClass);
				builder.addAction(icon(context, action.optString(ObsalioMobileConstants.NOTIFICATION_ACTION_PICTURE_PATH)), actionTitle,
						PendingIntent.getActivity(context, id + i + 1, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			}
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
	}

	/** The app's drawable of that name, else the app's icon. */
	private static int icon(Context context, String name) {
		int icon = StringUtils.isNotBlank(name) ? context.getResources().getIdentifier(name, "drawable", context.getPackageName()) : 0;
		if (icon == 0) {
			icon = context.getApplicationInfo().icon;
		}
		// The system chat icon is the last fallback, used when the app has no icon either.
		return icon != 0 ? icon : android.R.drawable.stat_notify_chat;
	}

	/** The picture at that address, or null. */
	private static Bitmap bitmap(String url) {
		if (!StringUtils.isNotBlank(url)) {
			return null;
		}
		try {
			// A network read on the worker thread; any IOException, a malformed address included,
			// ends in null.
			InputStream in = new URL(url).openStream();
			try {
				// decodeStream gives null for data that is not a picture; the stream is closed
				// either way.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Logging.warn(LOG_TAG, "Picture can not be loaded: " + url, e);
			return null;
		}
	}
}
