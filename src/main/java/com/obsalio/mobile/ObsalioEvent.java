/*
 * Sends analytics events to the event endpoint on a background task, and stores failed ones
 * locally so they can be resent when network connectivity returns. Public send methods check the
 * key, turn null data into an empty object and register any popups tied to the event. They then
 * queue a background send and make sure the connectivity listener is running. The background task
 * builds the JSON payload and posts it; a non-OK status or an exception stores the event under a
 * numbered id and bumps a counter kept in the same file. When the listener delivers message 0, the
 * handler reads the stored events, resends each through sendEvent and deletes its stored copy.
 */
package com.obsalio.mobile;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.obsalio.mobile.util.StringUtils;
import com.obsalio.mobile.util.URLConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObsalioEvent {

	/**
	 * Only static members exist, so the private constructor stops the class from being
	 * instantiated.
	 */
	private ObsalioEvent() {}


	private static String LOG_TAG = "Obsalio Event";
	/**
	 * Preference file holding each stored failed event under a key "event_id_N", plus the counter
	 * below.
	 */
	private static final String UNSENDED_EVENTS_FILE = "UNSENDED_EVENTS";
	/**
	 * Counter of stored events; the next failed event is numbered counter+1. deleteEvent leaves
	 * the counter unchanged, so ids keep growing until clearUnSendedEvents runs.
	 */
	private static final String UNSENDED_EVENT_SIZE = "UNSENDED_EVENT_SIZE";
	/**
	 * Read by getAppOpenTime from OBSALIO_EVENT_SETTINGS; nothing in this class writes it.
	 */
	private static final String APP_OPEN_TIME = "APP_OPEN_TIME";
	private static final String OBSALIO_EVENT_SETTINGS = "ObsalioEvent";
	/**
	 * Created lazily by setConnectionHandler on first send and reused for every later send.
	 */
	private static Handler connectionHandler;
	/**
	 * Created once and registered with connectionHandler under message code 0.
	 */
	private static NetworkConnectivityListener ncl;

	public static synchronized void sendCustomEvent(String eventKey) throws ObsalioException {
		// Keys starting with "nm:" are the ones sendEvent treats as internal and exempts from the
		// permission check, so callers cannot use that prefix here.
		if(eventKey.startsWith("nm:")){
			throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_KEY,
					"Your custom event key can not start with 'nm:', use another prefix.");
		}
		sendEvent(eventKey,null);
	}

	public static synchronized void sendCustomEventWithData(String eventKey, JSONObject data) throws ObsalioException{
		if(eventKey.startsWith("nm:")){
			throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_KEY,
					"Your custom event key can not start with 'nm:', use another prefix.");
		}
		sendEvent(eventKey,data);
	}

	public static synchronized void sendEvent(final String eventKey, final JSONObject data) throws ObsalioException {

		if (!StringUtils.isNotBlank(eventKey)){
			throw new ObsalioException(ObsalioException.ErrorCode.EC_REQUIRED_FIELD, "Event key is required!");
		}

		// Internal "nm:" events skip the permission check. Custom keys must pass it before any
		// popup or send work starts.
		if (isCustomEvent(eventKey)) {
			AppConfig.checkServicePermission("CUSTOM_EVENT");
		}

		JSONObject eventData = data;
		if(data == null){
			eventData = new JSONObject();
		}

		// A popup registration failure is only logged and does not stop the event from being sent.
		try {
			ObsalioPopupService.getInstance().addEventRelatedPopupsToMapIfAny(eventKey);
		} catch (ObsalioException e){
			Logging.error(LOG_TAG, "Event can not be added to the pop up show list.",e);
		}
		

		// The send is asynchronous, so network failures never reach the caller; they end up in the
		// stored-event file instead.
		sendEventInBackground(eventKey, eventData);
		// Runs on every send, and startListening is called each time even when the listener
		// already exists.
		setConnectionHandler();
	}

	private static boolean isCustomEvent(String eventKey) {
		return !eventKey.startsWith("nm:");
	}

	private static void sendEventInBackground(final String eventKey, final JSONObject data) {
		// Exceptions are caught inside run, so a failed background send only logs; failed requests
		// have already been stored by onSendingEventFail.
		BackgroundService<Void> eventService = new BackgroundService<Void>(null) {
			@Override
			public Void run() throws ObsalioException {
				try {
					sendEventToServer(eventKey, data);
				} catch (Exception e) {
					Logging.warn(LOG_TAG, "Sending event is failed.", e);
				}
				return null;
			}
		};
		BackgroundService.execute(eventService);
	}

	/**
	 * Payload fields: "et" is the key, "data" the event data, "info" the stored app info plus
	 * current time "cts" and session id "sid", and "iid" the installation id. Not synchronized on
	 * the class, so the public send methods never wait for a request; the background tasks run one
	 * at a time, so only one send runs at a time.
	 */
	private static void sendEventToServer(String eventKey, JSONObject data) throws ObsalioException{

		Map<String, Object> jsonValues = new HashMap<String, Object>();
		jsonValues.put("et", eventKey);
		jsonValues.put("data", data);

		// When the stored app info is missing or cannot be parsed, the payload is sent without an
		// "info" field.
		String appInfoStr = ObsalioLocalSession.getInstance(getContext()).getString(
				"generalSettings", "appInfoStr", null);

		JSONObject appInfo = null;

		if (appInfoStr != null) {
			try {
				appInfo = new JSONObject(appInfoStr);
				// The timestamp is taken when the background task runs, so a resent event carries
				// its resend time, not the time it first happened.
				appInfo.putOpt("cts", new Date().getTime());
				appInfo.put("sid", Session.getSessionId());
			} catch (JSONException e) {
				Logging.warn(LOG_TAG, "Error when converting application info to JSONObject", e);
			}
		}

		if (appInfo != null) {
			jsonValues.put("info", appInfo);
		}

		jsonValues.put("iid", Obsalio.getInstallationID());

		JSONObject json = new JSONObject(jsonValues);

		Logging.info(LOG_TAG, json.toString());

		// Ending the session and unregistering popups happen before the request, so they take
		// effect even when the post fails; "sid" was already captured above.
		if(eventKey.equals("nm:CloseAppEvent")){
			Session.endSession();
			ObsalioPopupService.unregister();
		}

		// A new client is built for every event and shut down in the finally block below.
		String url = URLConstants.DEFAULT_OBSALIO_URL + "/event/1.0/fireEvent";
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		try {
			ByteArrayEntity entity = null;

			try {
				entity = new ByteArrayEntity(json.toString().getBytes("UTF-8"));
				entity.setContentType(new BasicHeader("Content-Type", "application/json"));
				httppost.setEntity(entity);
				httppost.setHeader("X-obsalio-api-key", Obsalio.getSecurityToken(Obsalio.getContext()));
				HttpResponse response = httpclient.execute(httppost);
				// Any status other than 200, for example 500, stores the event for a later resend.
				if (response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					if(response != null){
						Logging.warn(LOG_TAG, response.getStatusLine().getStatusCode()+ "");
					}
					onSendingEventFail(eventKey, data);
				}
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					Logging.info(LOG_TAG, eventKey + " sent!" + " Data :" + data.toString());
				}

			} catch (Exception e1) {
				Logging.error(LOG_TAG, "Sending event failed!", e1);
				onSendingEventFail(eventKey, data);
			}

		} finally {
			// Aborting the post and shutting down the connection manager releases this single-use
			// client's connections.
			if (httppost != null) {
				httppost.abort();
			}
			httpclient.getConnectionManager().shutdown();
		}
	}

	protected static void sendPushClickedEvent(){

		JSONObject data = new JSONObject();
		try {
			data.put("pid", ObsalioIntentService.getPushId());
			data.put("pt", ObsalioIntentService.getPushType());

			// "as" is "0" only when no open time is stored and an earlier close event has set the
			// registered flag; otherwise it is "1".
			if(getAppOpenTime() == 0 && isAppRegisteredToEvent()){
				data.put("as", "0");
			} else {
				data.put("as", "1");
			}
			sendEvent("nm:PushClickedEvent", data);
		} catch (Exception e) {
			Logging.warn(LOG_TAG, "Error when sending app open analytic for push click.", e);
		}
	}

	private static void sendAppOpenedEventInternal(){
		JSONObject data = new JSONObject();
		try {
			sendEvent("nm:OpenAppEvent", data);
		} catch (Exception e) {
			Logging.warn(LOG_TAG, "Sending app open event is failed.", e);
		}
	}

	public static void onStart(Activity activity){
		AppLifeCycleTracker.getInstance().onStart(activity);
	}

	public static void onStop(Activity activity){
		AppLifeCycleTracker.getInstance().onStop(activity);
	}

	protected static void sendAppOpenedEvent() {
		sendAppOpenedEventInternal();
	}

	protected static void sendAppClosedEventInternal(long appOpenTime, long appCloseTime, Map<String, AppLifeCycleTracker.ActivityStats> timeInActivityMap) {

		JSONObject data = new JSONObject();

		// An open time of 0 means it is unknown, and the close event goes out with empty data.
		// Example: open 10,000 ms and close 75,500 ms give 65,500 / 1000 = 65 seconds in "tas".
		if (appOpenTime != 0) {
			long timeInApp = (appCloseTime - appOpenTime) / 1000;
			// A session shorter than one second truncates to 0, so the data stays empty and the
			// registered flag is not set.
			if (timeInApp > 0) {
				// Sets the flag that sendPushClickedEvent reads to choose "as".
				registerAppToEvent();
				try {
					data.put("tas", timeInApp);
					data.put("timeInScreens", convertActivityStatsIntoJson(timeInActivityMap));
				} catch (JSONException e) {
					Logging.warn(LOG_TAG, "Sending event is failed. Invalid JSON.", e);
				}
			}
		}

		try {
			sendEvent("nm:CloseAppEvent", data);
		} catch (ObsalioException e) {
			Logging.warn(LOG_TAG, "Sending event is failed.", e);
		}
	}

	private static JSONArray convertActivityStatsIntoJson(Map<String, AppLifeCycleTracker.ActivityStats> activityStats){

		Set<String> keys = activityStats.keySet();
		JSONArray activityInfo = new JSONArray();

		for(String key : keys){
			try {
				JSONObject object = new JSONObject();
				object.put("screen", key);
				AppLifeCycleTracker.ActivityStats s = activityStats.get(key);
				// Milliseconds become whole seconds by truncation, for example 2,999 ms gives 2.
				object.put("timeInScreen", s.totalTimeInActivity / 1000);
				activityInfo.put(object);
			} catch (JSONException e) {
				// An entry that fails to build is skipped, and the remaining screens are still
				// included.
				e.printStackTrace();
			}
		}
		return activityInfo;
	}

	private static void onSendingEventFail(String key, JSONObject value) {
		Logging.error(LOG_TAG, key + " can not be sent!");
		saveUnSendedEvent(key, value);
	}


	private static void setConnectionHandler() {
		if (connectionHandler == null) {
			connectionHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Resend the stored events once the network is connected again
					if (msg.what == 0) {

						// Events come back newest first, because getUnSendedEvents counts down
						// from the counter.
						ArrayList<JSONObject> unSendedEvents = getUnSendedEvents();
						for (int i = 0; i < unSendedEvents.size(); i++) {
							JSONObject event = unSendedEvents.get(i);
							String key = null;
							String eventId = null;
							JSONObject value = null;
							try {
								key = event.getString("key");
								eventId = event.getString("eventId");
								value = event.getJSONObject("value");
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// Records missing any of the three fields are left in storage
							// untouched.
							if (key != null && eventId != null && value != null) {
								try {
									// This only queues a new background send, so the stored copy
									// is deleted before the server answers. If the resend fails,
									// the event is stored again under a new id.
									sendEvent(event.getString("key"), event.getJSONObject("value"));
									deleteEvent(eventId);
								} catch (Exception e) {
									Logging.warn(LOG_TAG, "Sending unsended event is failed.", e);
								}
							}
						}
					}
				}
			};
		}

		if (ncl == null) {
			ncl = new NetworkConnectivityListener();
			// The listener posts to connectionHandler with code 0, which matches the check in
			// handleMessage.
			ncl.registerHandler(connectionHandler, 0);
		}
		ncl.startListening(getContext());
	}

	private static ArrayList<JSONObject> getUnSendedEvents() {
		ArrayList<JSONObject> events = new ArrayList<JSONObject>();
		// A counter of 0 means nothing has been stored. Otherwise ids from the counter down to 0
		// are tried; for example, counter 3 tries event_id_3, 2, 1 and 0, and skips any that are
		// deleted or absent.
		if (getUnSendedEventSize() != 0) {
			for (int i = getUnSendedEventSize(); i >= 0; i--) {
				String eventId = "event_id_" + i;
				JSONObject event = getEvent(eventId);
				if (event != null) {
					events.add(event);
				}
			}
			return events;
		} else {
			return events;
		}
	}

	public static void clearUnSendedEvents() {
		ObsalioLocalSession.getInstance(getContext()).clearAttributes(UNSENDED_EVENTS_FILE);
	}

	private static JSONObject getEvent(String id) {
		JSONObject event = null;
		// Null comes back when the id is absent, and also when the stored string is not valid
		// JSON.
		String strJson = ObsalioLocalSession.getInstance(getContext()).getString(UNSENDED_EVENTS_FILE, id, null);
		if (strJson != null) {
			try {
				event = new JSONObject(strJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return event;
	}

	private static void saveUnSendedEvent(String key, JSONObject value) {
		JSONObject unsendedEventJSon = new JSONObject();
		// Example: with the counter at 2, this event is stored as event_id_3 and the counter
		// becomes 3.
		int eventNumber = getUnSendedEventSize()+1;
		try {
			unsendedEventJSon.put("key", key);
			unsendedEventJSon.put("value", value);
			unsendedEventJSon.put("eventId", "event_id_" + eventNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The event is written before the counter is incremented, so the counter ends up matching
		// the highest stored id.
		ObsalioLocalSession.getInstance(getContext()).put(UNSENDED_EVENTS_FILE, "event_id_" + eventNumber, unsendedEventJSon.toString());
		incrementUnSendedEventSize();
	}

	private static void deleteEvent(String id) {
		ObsalioLocalSession.getInstance(getContext()).removeAttribute(
				UNSENDED_EVENTS_FILE, id);
	}

	private static void incrementUnSendedEventSize() {

		ObsalioLocalSession nls = ObsalioLocalSession.getInstance(getContext());
		int size = nls.getInteger(
				UNSENDED_EVENTS_FILE,UNSENDED_EVENT_SIZE, 0);
		nls.put(UNSENDED_EVENTS_FILE, UNSENDED_EVENT_SIZE, size + 1);
	}

	private static int getUnSendedEventSize() {
		ObsalioLocalSession nls = ObsalioLocalSession.getInstance(getContext());
		return nls.getInteger(UNSENDED_EVENTS_FILE,UNSENDED_EVENT_SIZE,0);
	}

	private static Context getContext(){
		return Obsalio.getContext();
	}

	/**
	 * Returns 0 when no open time has been stored.
	 */
	protected static long getAppOpenTime() {
		final ObsalioLocalSession nls = ObsalioLocalSession.getInstance(getContext());
		return nls.getLong(OBSALIO_EVENT_SETTINGS, APP_OPEN_TIME, 0L);
	}

	private static void registerAppToEvent(){
		final ObsalioLocalSession nls = ObsalioLocalSession.getInstance(getContext());
		nls.put(OBSALIO_EVENT_SETTINGS, "APP_REGISTERED_TO_EVENT", true);
	}

	private static boolean isAppRegisteredToEvent(){
		final ObsalioLocalSession nls = ObsalioLocalSession.getInstance(getContext());
		return nls.getBoolean(OBSALIO_EVENT_SETTINGS, "APP_REGISTERED_TO_EVENT", false);
	}
}
