package com.obsalio.mobile;

import android.content.Context;

import com.obsalio.mobile.util.AppUtils;
import com.obsalio.mobile.util.StringUtils;

import org.json.JSONObject;

/**
 * This class provides the main access point to use with Obsalio API. The
 * main method is {@link #init(Context, String)}.
 *
 * The init method must be called at the first time of application is
 * started, which means that it should be called at the entry point of the
 * application i.e Main activity.
 *
 * The other methods contain helper functions and used internally by the API.
 * But if needed, they can be used.
 */
public class Obsalio {

	/** INTERNET permission value. */
	private static String INTERNET_PERM = "android.permission.INTERNET";

	/** The application context. */
	private static Context appContext;

	/** Holder all application information. */
	protected static AppInfo appInfo;
	
	/**
	 * Holds the key that was stored before setLoggedUserSecurityToken replaced it; null while no
	 * swap is pending.
	 */
	private static String securityTokenBackup;

	/**
	 * Instantiates a new obsalio client.
	 */
	private Obsalio() {}

	/**
	 * Initializes the API with given application context and authentication
	 * token.
	 *
	 * This method should be called at the entry point of the application ,
	 * i.e from Main activity in application.
	 *
	 * @param context
	 * 			The application context
	 * @param apiKey
	 *          The unique authentication token that identifies your mobile
	 *          application
	 */
	public static void init(Context context, String apiKey) {

		// Checked before getApplicationContext, which would otherwise fail with a
		// NullPointerException.
		if (context == null) {
			throw new ObsalioRuntimeException("Context can not be null! Use getApplicationContext() or this instead null!");
		}

		/*
		 * Use application context to be able to use from objects anywhere.
		 */
		Obsalio.appContext = context.getApplicationContext();

		// Runs before anything is stored. A missing INTERNET permission aborts init, while being
		// offline only logs.
		checkConnection();

		// A blank apiKey is not written, so a key stored by an earlier init stays in effect.
		writeApiKeyToSharedPref(apiKey, appContext);
		initializeAppInfo();
		retrieveAppConfig();

		/**
		 *  Register unexpected exception handler
		 */
		ObsalioExceptionReporter.register();
	}

	/**
	 * Set the Context to the proper one. This Method is called to change the context
	 * since the context may change on some apps like games, which re-initialize the apps in
	 * onResume states.
	 *
	 * @param context The context object.
	 */
	public static void setContext(Context context) {
		// Unlike init, stores the given context without taking its application context, and
		// accepts null.
		appContext = context;
	}

	/**
	 * Returns the application context.
	 *
	 * @return The current application context.
	 */
	public static Context getContext() {
		return Obsalio.appContext;
	}

	/**
	 * Returns the installation ID, retrieved from LocalSession.
	 * @return the installation ID.
	 */
	public static String getInstallationID() {
		// Null until init has stored "appIIDStr".
		return ObsalioLocalSession.getInstance(getContext()).getString("generalSettings",
				"appIIDStr", null);
	}

	/**
	 * Gets the security token.
	 *
	 * @param context
	 *          Context instance
	 * @return the security token
	 */
	public static String getSecurityToken(Context context) {
		return ObsalioLocalSession.getInstance(getContext()).getString("generalSettings",
				"apiKey", null);
	}

	private static void checkConnection() {

		Boolean isOnline = AppUtils.isOnline(appContext);

		// A null result means connectivity is unknown, and nothing is logged for it.
		if (isOnline != null && !isOnline) {
			Logging.error("Obsalio", "NO CONNECTION! App can not connect to the internet. Please check your internet connection!");
		}

		if (!AppUtils.checkAppHasPermission(appContext, INTERNET_PERM)) {
			throw new ObsalioRuntimeException("No internet permission! Add this permission to Manifest.xml file: <uses-permission android:name=\"android.permission.INTERNET\" />");
		}
	}

	/**
	 * Initialize fixed mobile application info.
	 */
	private static void initializeAppInfo() {
		AppInfoCreator appInfoCreator = new AppInfoCreator(appContext);
		Obsalio.appInfo = new AppInfo();

		appInfoCreator.fillAppInfo(appInfo);
		storeAppProperties();
	}

	private static void storeAppProperties() {

		ObsalioLocalSession nls = ObsalioLocalSession.getInstance(getContext());

		/*
		 * Store client information in LocalSession. We will not access to
		 * AppInfo again at runtime, instead we will use stored data in the
		 * session.
		 */
		nls.put("generalSettings", "appInfoStr", appInfo.getAppInfoInJsonFormat().toString());
		// Stored here so getInstallationID reads it from the session instead of from appInfo.
		nls.put("generalSettings", "appIIDStr", appInfo.getIid());

		/*
		 * Check if app installed for first time, if so, send event to server.
		 */
		boolean isFirstInstall = nls.getBoolean("generalSettings", "isFirst", false);

		// "isFirst" defaults to false here, so the event is sent only when the stored value is
		// true. The flag is cleared only after a successful send, so a failed send is tried again
		// on the next init.
		if (isFirstInstall) {
			try {
				ObsalioEvent.sendEvent("nm:InstallAppEvent", new JSONObject());
				nls.put("generalSettings", "isFirst", false);
			} catch (ObsalioException e) {
				Logging.error("Obsalio Event", "Exception when storing app properties", e);
			}
		}
	}
	
	static void setLoggedUserSecurityToken(String securityToken) {
		// The current key is saved before it is overwritten. A second call before finish replaces
		// the backup with whatever key is stored at that moment.
		securityTokenBackup = getSecurityToken(getContext());
		writeApiKeyToSharedPref(securityToken, getContext());
	}
	
	private static void setRootSecurityToken() {
		// The null check makes finish a no-op when no swap is pending, and a second finish does
		// nothing.
		if(securityTokenBackup != null) {
			writeApiKeyToSharedPref(securityTokenBackup, getContext());
			securityTokenBackup = null;
		}
	}

	static void finish() {
		setRootSecurityToken();
	}

	static void checkApiKey() throws ObsalioException {
		// Null means no non-blank key has been stored by init or by setLoggedUserSecurityToken.
		if(Obsalio.getSecurityToken(Obsalio.getContext()) == null ) {
			throw new ObsalioException(ObsalioException.ErrorCode.EC_NULL_EXCEPTION, "Apikey cannot be null, please call Obsalio.init() method first!");
		}

	}

	/**
	 * Write api key to shared pref.
	 *
	 * @param apiKey
	 *          the api key
	 * @param context
	 *          the context
	 */
	private static void writeApiKeyToSharedPref(String apiKey, Context context) {

		// write apiKey to shared preferences

		if (StringUtils.isNotBlank(apiKey)) {
			ObsalioLocalSession.getInstance(getContext()).put("generalSettings", "apiKey", apiKey);
		}

	}

	protected static void retrieveAppConfig() {

		AppConfig.retrieveAppConfig(new ObsalioCallback<Void>() {

			@Override
			public void onSuccess(Void result) {

				Logging.info("Obsalio", "App config data retrieved successfully.");

				// Location tracking starts only after the config has been retrieved successfully.
				startLocationTracking();
			}

			@Override
			public void onFail(ObsalioException exception) {

				AppConfig.setConnectionHandler();
			}
		});
	}

	private static void startLocationTracking() {

		try {
			// Probes for Google Play Services on the classpath, so the SDK still runs without it
			// and only skips tracking.
			Class.forName("com.google.android.gms.location.LocationListener");
		} catch (ClassNotFoundException e) {
			Logging.warn("Obsalio", "You did not include Google Play Services library project to your application. Location tracking can not be started.");
			return;
		}

		// check location update permission
		final String PERM_ACCESS_COARSE_LOC = "android.permission.ACCESS_COARSE_LOCATION";
		final String PERM_ACCESS_FINE_LOC = "android.permission.ACCESS_FINE_LOCATION";

		// Either coarse or fine location permission is enough.
		if (!(AppUtils.checkAppHasPermission(getContext(), PERM_ACCESS_COARSE_LOC) || AppUtils
				.checkAppHasPermission(getContext(), PERM_ACCESS_FINE_LOC))) {
			Logging.warn("Obsalio Geofence", "App does not have location permission, Geofence Service can not be started.");
		} else {

			/*
			 * INIT geofence service
			 */
			ObsalioGeofence geofence = new ObsalioGeofence();
			// 10 * 60 * 1000 = 600000 is passed as the interval, and the fastest interval of
			// 300000 is half of that.
			geofence.setIntervalSeconds(10 * 60 * 1000).setIntervalMeters(100).setFastestInterval(300000).setPriority(ObsalioGeofence.PRIORITY_LOW_POWER);

			try {
				// init must run before startGeofenceService.
				ObsalioGeofenceService.init(geofence, getContext());
				ObsalioGeofenceService.startGeofenceService();

			} catch (ObsalioException e) {
				Logging.error("Obsalio Geofence", "Geofence Service can not be started. Cause: ", e);
			}
		}
	}
}
