package com.obsalio.mobile;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import com.obsalio.mobile.util.ObsalioMobileConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows popup pushes. A popup push waits in the local session under the event key that triggers
 * it; when that event is sent, the popup is shown over the app's activity in front, in a web view
 * holding its page from Obsalio Server, and nm:PopupShownEvent is sent.
 */
class ObsalioPopupService {

	private static final String LOG_TAG = "ObsalioPopupService";
	private static final String POPUPS = ObsalioMobileConstants.pushSharedPreferencesFile;

	private static ObsalioPopupService instance;

	private final Application application;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** Popups whose event was sent (push id to event key), shown when an activity is in front. */
	private final Map<String, String> popupMap = new LinkedHashMap<String, String>();
	/** Read and written on the main thread only. */
	private Activity frontActivity;

	private final Application.ActivityLifecycleCallbacks tracker = new Application.ActivityLifecycleCallbacks() {
		public void onActivityResumed(Activity activity) {
			frontActivity = activity;
			showPopups();
		}

		public void onActivityPaused(Activity activity) {
			if (frontActivity == activity) {
				frontActivity = null;
			}
		}

		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
		public void onActivityStarted(Activity activity) {}
		public void onActivityStopped(Activity activity) {}
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
		public void onActivityDestroyed(Activity activity) {}
	};

	private ObsalioPopupService(Application application) {
		this.application = application;
		application.registerActivityLifecycleCallbacks(tracker);
	}

	static synchronized ObsalioPopupService getInstance() throws ObsalioException {
		if (instance == null) {
			Context context = Obsalio.getContext();
			if (context == null) {
				throw new ObsalioException(ObsalioException.ErrorCode.EC_NULL_EXCEPTION, "Context is not set, please call Obsalio.init() method first!");
			}
			instance = new ObsalioPopupService((Application) context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Keeps a popup push until the event with the given key is sent.
	 */
	static synchronized void addPopup(Context context, String pushId, String eventKey) {
		ObsalioLocalSession session = ObsalioLocalSession.getInstance(context);
		String waiting = session.getString(POPUPS, eventKey, null);
		session.put(POPUPS, eventKey, waiting == null ? pushId : waiting + "," + pushId);
	}

	/**
	 * Takes the popups waiting for this event into the map of popups to show, and shows them.
	 */
	void addEventRelatedPopupsToMapIfAny(String eventKey) {
		List<String> ids;
		synchronized (ObsalioPopupService.class) {
			ObsalioLocalSession session = ObsalioLocalSession.getInstance(application);
			String waiting = session.getString(POPUPS, eventKey, null);
			if (waiting == null) {
				return;
			}
			session.removeAttribute(POPUPS, eventKey);
			ids = Arrays.asList(waiting.split(","));
		}
		synchronized (popupMap) {
			for (String id : ids) {
				popupMap.put(id, eventKey);
			}
		}
		mainHandler.post(new Runnable() {
			public void run() {
				showPopups();
			}
		});
	}

	private void showPopups() {
		if (frontActivity == null || frontActivity.isFinishing()) {
			return;
		}
		List<String> ids;
		synchronized (popupMap) {
			ids = new ArrayList<String>(popupMap.keySet());
			popupMap.clear();
		}
		for (String id : ids) {
			WebView webView = new WebView(frontActivity);
			Dialog dialog = new Dialog(frontActivity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			dialog.show();
			try {
				ObsalioPushService.handleRichPushWithId(webView, id);
				JSONObject data = new JSONObject();
				data.put(ObsalioMobileConstants.PUSH_ID, id);
				data.put(ObsalioMobileConstants.EVENT_ATTR_PUSH_TYPE, ObsalioMobileConstants.POPUP_PUSH_TYPE);
				ObsalioEvent.sendEvent(ObsalioMobileConstants.EVENT_TYPE_POPUP_SHOW, data);
			} catch (ObsalioException e) {
				Logging.error(LOG_TAG, "Popup can not be shown.", e);
			} catch (JSONException e) {
				Logging.error(LOG_TAG, "Popup event can not be built.", e);
			}
		}
	}

	/**
	 * Called when the app closes: stops following its activities. Popups still waiting for their
	 * event stay stored.
	 */
	static synchronized void unregister() {
		if (instance != null) {
			instance.application.unregisterActivityLifecycleCallbacks(instance.tracker);
			instance = null;
		}
	}
}
