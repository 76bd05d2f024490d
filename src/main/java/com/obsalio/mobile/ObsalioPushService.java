package com.obsalio.mobile;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.Gravity;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.obsalio.mobile.util.StringUtils;
import com.obsalio.mobile.util.URLConstants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import static com.obsalio.mobile.ObsalioException.ErrorCode.EC_HTTP_PROTOCOL_EXCEPTION;
import static com.obsalio.mobile.ObsalioException.ErrorCode.EC_INVALID_JSON;
import static com.obsalio.mobile.ObsalioException.ErrorCode.EC_IO_EXCEPTION;
import static com.obsalio.mobile.ObsalioException.ErrorCode.EC_NULL_EXCEPTION;
import static com.obsalio.mobile.ObsalioException.ErrorCode.EC_PUSH_DEVICE_NOT_REGISTERED;
import static com.obsalio.mobile.ObsalioException.ErrorCode.EC_PUSH_ERROR;

/**
 * Service for push notification features. With this service devices can register to and unregister from push broadcast.</p>
 *
 * <p>GCM's sender and activity's
 * classes need to be specified before performing any operation on push notification. If they are not set, exceptions will be thrown.</p>
 *
 */
public class ObsalioPushService {
    static List<String> GROUPS; // device groups
    static ObsalioGeoLocation GEO_LOCATION; // device location
    static JSONObject CUSTOM_FIELDS;// custom fields
    static boolean OVERRIDE_TAGS = false;

    /**
     * GCM sender id
     */
    static String SENDER_ID;

    /**
     * Activity class of the application
     */
    static Class<? extends ObsalioActivity> PUSH_ACTIVITY_CLASS;

    /**
     * Registers the device to Obsalio Server to get push notifications.
     * No groups are given to the register device.
     *
     * @param context            Context of the application
     * @param senderId           Sender id of the application for GCM
     * @param pushActivityClass   Activity class of the application which is extended
     *                           from ObsalioActivity class.
     * @throws ObsalioException if something unexpected happens while running the
     *                          service.
     */
    public static void register(Context context, String senderId, Class<? extends ObsalioActivity> pushActivityClass) throws ObsalioException {
        // Only the sender id is checked here. The full set of checks runs in
        // register(ObsalioDeviceDetail).
        if (senderId == null) {
            throw new ObsalioException(ObsalioException.ErrorCode.EC_NULL_EXCEPTION, "Sender Id cannot be null");
        }
        ObsalioDeviceDetail device = new ObsalioDeviceDetail(context, senderId, pushActivityClass);
        register(device);
    }

    /**
     * Registers the device to Obsalio Server to get push notifications.
     *
     * @param deviceDetail device detail that can be set groups, custom fields and location data.
     * @throws ObsalioException if something unexpected happens while running the service.
     */
    public static void register(ObsalioDeviceDetail deviceDetail) throws ObsalioException {
        if (deviceDetail.getPushActivityClass() == null) {
            throw new ObsalioException(ObsalioException.ErrorCode.EC_NULL_EXCEPTION, "Activity Class cannot be null");
        }

        if (deviceDetail.getSenderId() == null) {
            throw new ObsalioException(ObsalioException.ErrorCode.EC_NULL_EXCEPTION, "Sender Id cannot be null");
        }

        // Only a non-empty tag list needs the PUSH_SEGMENTATION permission. Null or empty tags
        // skip this check.
        if (deviceDetail.tags != null && !deviceDetail.tags.isEmpty()) {
            AppConfig.checkServicePermission("PUSH_SEGMENTATION");
        }

        // These statics are overwritten on every register call. OVERRIDE_TAGS is read again when
        // GCM delivers a new registration id.
        SENDER_ID = deviceDetail.senderId;
        OVERRIDE_TAGS = deviceDetail.overrideTags;
        PUSH_ACTIVITY_CLASS = deviceDetail.pushActivityClass;

        // Custom fields are replaced only when new ones are given. With null, the fields from an
        // earlier register call stay and are sent again.
        if (deviceDetail.customFields != null) {
            CUSTOM_FIELDS = new JSONObject(deviceDetail.customFields);
        }

        String activityClass = PUSH_ACTIVITY_CLASS.getName();
        Context context = deviceDetail.context;
        // Tags and location are always replaced, so passing null here clears the values from an
        // earlier call.
        GROUPS = deviceDetail.tags;
        GEO_LOCATION = deviceDetail.deviceLocation;

        // The activity class name is stored in the local session so it can be looked up later by
        // name.
        ObsalioLocalSession.getInstance(context).put("ObsalioPushActivity", "class", activityClass);
        GCMRegistrar.checkDevice(context);
        GCMRegistrar.checkManifest(context);
        final String regId = GCMRegistrar.getRegistrationId(context);
        // An existing GCM id is sent straight to the server on a background thread. Otherwise GCM
        // is asked for an id, and server registration is not started here.
        if (!regId.equals("")) {
            registerInBackground(context, regId, GROUPS, OVERRIDE_TAGS);
        } else {
            GCMRegistrar.register(context, SENDER_ID);
        }
    }

    /**
     * Checks whether if the device is registered to push notification broadcast.
     *
     * @param context Context of the application. It cannot be null.
     * @return 'true' if device is registered, 'false' otherwise.
     */
    public static boolean isRegistered(Context context) {
        return GCMRegistrar.isRegisteredOnServer(context);
    }

    /**
     * @param context Context of the application. It cannot be null.
     * @return Registration id of the device
     */
    public static String getRegistrationId(Context context) {
        return GCMRegistrar.getRegistrationId(context);
    }

    /**
     * @param callback the callback that will be invoked when the result is ready.
     * @throws ObsalioException if something unexpected happens while running the
     *                          service.
     */
    @Deprecated
    public static void getDeviceGroupsInBackground(ObsalioCallback<List<String>> callback) throws ObsalioException {
        getTagsInBackground(callback);
    }

    /**
     * @param callback the callback that will be invoked when the result is ready.
     * @throws ObsalioException if something unexpected happens while running the
     *                          service.
     */
    public static void getTagsInBackground(ObsalioCallback<List<String>> callback) throws ObsalioException {
        BackgroundService<List<String>> deviceGroupsService = new BackgroundService<List<String>>(callback) {
            @Override
            public List<String> run() throws ObsalioException {
                // Uses the default page size of 10 and the first page.
                return getTags(10, 0);
            }
        };
        BackgroundService.execute(deviceGroupsService);
    }

    /**
     * Gets tags of current device.
     *
     * @return Tags of the current device
     * @throws ObsalioException if something unexpected happens while running the
     *                          service.
     */
    @Deprecated
    public static List<String> getDeviceGroups() throws ObsalioException {
        return getTags(10, 0);
    }

    /**
     * Gets tags of current device.
     *
     * @return Tags of the current device
     * @throws ObsalioException if something unexpected happens while running the
     *                          service.
     */
    public static List<String> getTags() throws ObsalioException {
        return getTags(10, 0);
    }

    /**
     * @param max      the maximum number of tags to be brought in a page
     * @param page     the page number to be fetched
     * @param callback callback that will be invoked when the result is ready
     * @throws ObsalioException if something unexpected happens while running the
     *                          service.
     */
    @Deprecated
    public static void getDeviceGroupsInBackground(final int max, final int page, ObsalioCallback<List<String>> callback) throws ObsalioException {
        getTagsInBackground(max, page, callback);
    }

    /**
     * @param max      the maximum number of tags to be brought in a page
     * @param page     the page number to be fetched
     * @param callback callback that will be invoked when the result is ready
     * @throws ObsalioException if something unexpected happens while running the
     *                          service.
     */
    public static void getTagsInBackground(final int max, final int page, ObsalioCallback<List<String>> callback) throws ObsalioException {
        BackgroundService<List<String>> deviceGroupsService = new BackgroundService<List<String>>(callback) {
            @Override
            public List<String> run() throws ObsalioException {
                return getTags(max, page);
            }
        };
        BackgroundService.execute(deviceGroupsService);
    }

    /**
     * Gets tags of current device. This method sends a request to Obsalio Server and gets all
     * the tags of current device. If service does not throw any exceptions, then device has
     * requested tags.</p>
     *
     * @param max  the maximum number of tags to be brought in a page
     * @param page the page number to be fetched
     * @return the tags of current device
     * @throws ObsalioException if something unexpected happens while running the
     *                          service.
     */
    @Deprecated
    public static List<String> getDeviceGroups(int max, int page) throws ObsalioException {
        return getTags(max, page);
    }

    /**
     * Gets tags of current device. This method sends a request to Obsalio Server and gets all
     * the tags of current device. If service does not throw any exceptions, then device has
     * requested tags.</p>
     *
     * @param max  the maximum number of tags to be brought in a page
     * @param page the page number to be fetched
     * @return the tags of current device
     * @throws ObsalioException if something unexpected happens while running the
     *                          service.
     */
    public static List<String> getTags(int max, int page) throws ObsalioException {
        Obsalio.checkApiKey();
        AppConfig.checkServicePermission("PUSH_SEGMENTATION");

        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpget = null;
        List<String> result = new ArrayList<>();

        try {
            List<NameValuePair> nvp = new ArrayList<>();

            // A negative page becomes 0, and max of 0 or less becomes 10. So getTags(0, -2) sends
            // page=0&max=10.
            int pageIndex = page < 0 ? 0 : page;
            int pageSize = max <= 0 ? 10 : max;

            nvp.add(new BasicNameValuePair("page", String.valueOf(pageIndex)));
            nvp.add(new BasicNameValuePair("max", String.valueOf(pageSize)));
            nvp.add(new BasicNameValuePair("sid", Session.getSessionId()));

            String paramString = "?" + URLEncodedUtils.format(nvp, "utf-8");

            String apiKey = Obsalio.getSecurityToken(Obsalio.getContext());
            String url = URLConstants.PUSH_REST_URL + "/1.1/" + "tag"
                    + paramString;
            httpget = new HttpGet(url);

            httpget.setHeader("X-obsalio-api-key", apiKey);
            httpget.addHeader("Content-Type", "application/json;charset=UTF-8");

            HttpResponse httpResponse = httpClient.execute(httpget);

            if (httpResponse == null) {
                throw new ObsalioException(EC_NULL_EXCEPTION, "Response of get device groups is null");
            }

            int httpStatusCode = httpResponse.getStatusLine().getStatusCode();

            HttpEntity httpEntity = httpResponse.getEntity();

            if (httpEntity != null) {
                InputStream is = httpEntity.getContent();
                String responseStr = StringUtils.convertInputStreamToString(is);
                JSONObject json = new JSONObject(responseStr);

                // The body is parsed before the status is checked, because the error message comes
                // from its "message" field. A non-JSON error body therefore surfaces as
                // EC_INVALID_JSON.
                if (httpStatusCode != HttpStatus.SC_OK) {
                    throw new ObsalioException(EC_HTTP_PROTOCOL_EXCEPTION, json.getString("message"));
                }

                // Any body code other than 1000, or a body without "result", gives an empty list
                // rather than an error. Each entry of the "tag" array must be an object with a
                // "name" field.
                if (json.getInt("code") == 1000 && json.has("result")) {
                    json = json.getJSONObject("result");
                    JSONArray jsonArray = json.getJSONArray("tag");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject childJSONObject = jsonArray.getJSONObject(i);
                        String deviceGroup = childJSONObject.getString("name");
                        result.add(deviceGroup);
                    }
                }
            }
        } catch (IOException e) {
            throw new ObsalioException(EC_IO_EXCEPTION, "IO Exception occurred while getting device groups");
        } catch (JSONException e) {
            throw new ObsalioException(EC_INVALID_JSON, "Json in the response of get device groups is invalid.");
        } finally {
            if (httpget != null) {
                httpget.abort();
            }
            httpClient.getConnectionManager().shutdown();
        }

        return result;
    }

    /**
     * @param context  Current context. Cannot be null.
     * @param callback the callback that will be invoked when the result is ready.
     * @throws ObsalioException if something unexpected happens while running the
     *                          service.
     */
    public static void getDeviceDetailInBackground(final Context context, ObsalioCallback<ObsalioDeviceDetail> callback)
            throws ObsalioException {
        if (context == null) {
            throw new ObsalioException(EC_NULL_EXCEPTION, "Context cannot be null");
        }

        // These checks run on the caller's thread, so they throw right away instead of reaching
        // the callback.
        if (!isRegistered(context)) {
            throw new ObsalioException(EC_PUSH_DEVICE_NOT_REGISTERED, "This device is not registered");
        }
        final ObsalioDeviceDetail deviceDetail = new ObsalioDeviceDetail(context, ObsalioPushService.getRegistrationId(context));
        BackgroundService<ObsalioDeviceDetail> deviceDetailService = new BackgroundService<ObsalioDeviceDetail>(callback) {
            @Override
            public ObsalioDeviceDetail run() throws ObsalioException {
                return getDeviceDetail(deviceDetail);
            }
        };
        BackgroundService.execute(deviceDetailService);
    }

    /**
     * @param context Current context. Cannot be null.
     * @return detail of the current device
     * @throws ObsalioException if something unexpected happens while running the
     *                          service.
     */
    public static ObsalioDeviceDetail getDeviceDetail(Context context) throws ObsalioException {
        if (context == null) {
            throw new ObsalioException(EC_NULL_EXCEPTION, "Context cannot be null");
        }
        if (!isRegistered(context)) {
            throw new ObsalioException(EC_PUSH_DEVICE_NOT_REGISTERED, "This device is not registered");
        }
        final ObsalioDeviceDetail deviceDetail = new ObsalioDeviceDetail(context, ObsalioPushService.getRegistrationId(context));
        return getDeviceDetail(deviceDetail);
    }

    /**
     * Gets device details for the given registration id.
     *
     * @param deviceDetail device detail containing app id (context) and registration id
     * @return device detail
     * @throws ObsalioException if something unexpected happens while running the
     *                          service.
     */
    private static ObsalioDeviceDetail getDeviceDetail(ObsalioDeviceDetail deviceDetail) throws ObsalioException {
        Obsalio.checkApiKey();
        // Reading device details needs PUSH_BROADCAST, not PUSH_SEGMENTATION.
        AppConfig.checkServicePermission("PUSH_BROADCAST");

        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpget = null;
        List<String> result = new ArrayList<>();

        try {
            String apiKey = Obsalio.getSecurityToken(Obsalio.getContext());
            String url = URLConstants.PUSH_REST_URL + "/1.1/" + "registration" + "/" + deviceDetail.regId;
            httpget = new HttpGet(url);

            httpget.setHeader("X-obsalio-api-key", apiKey);
            httpget.addHeader("Content-Type", "application/json;charset=UTF-8");

            HttpResponse httpResponse = httpClient.execute(httpget);
            if (httpResponse == null) {
                throw new ObsalioException(EC_NULL_EXCEPTION, "Response of get device info is null");
            }

            int httpStatusCode = httpResponse.getStatusLine().getStatusCode();

            HttpEntity httpEntity = httpResponse.getEntity();

            if (httpEntity != null) {
                InputStream is = httpEntity.getContent();
                String responseStr = StringUtils.convertInputStreamToString(is);
                JSONObject jsonResponse = new JSONObject(responseStr);

                if (httpStatusCode != HttpStatus.SC_OK) {
                    throw new ObsalioException(EC_HTTP_PROTOCOL_EXCEPTION, jsonResponse.getString("message"));
                }

                // The passed detail is filled in place and returned. When the body code is not
                // 1000, it comes back with only what it already held.
                if (jsonResponse.getInt("code") == 1000 && jsonResponse.has("result")) {
                    jsonResponse = jsonResponse.getJSONObject("result");
                    jsonResponse = jsonResponse.getJSONObject("registration");

                    // location
                    if (jsonResponse.has("latestLocation") && !jsonResponse.isNull("latestLocation")) {
                        JSONObject latestLocationObj = jsonResponse.getJSONObject("latestLocation");
                        double lat = Double.parseDouble(latestLocationObj.getString("latitude"));
                        double lng = Double.parseDouble(latestLocationObj.getString("longitude"));
                        deviceDetail.setDeviceLocation(new ObsalioGeoLocation(lat, lng));
                    }
                    // tags
                    JSONArray jsonArray = jsonResponse.getJSONArray("tags");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String tag = jsonArray.getString(i);
                        result.add(tag);
                    }
                    deviceDetail.setTags(result);

                    // custom fields
                    if (jsonResponse.has("customFields")) {
                        JSONObject customFieldsJson = jsonResponse.getJSONObject("customFields");

                        // Custom field values are copied as the JSON library returns them, so
                        // nested objects stay JSONObject and JSONArray.
                        Iterator<String> nameItr = customFieldsJson.keys();
                        Map<String, Object> customFields = new HashMap<>();
                        while (nameItr.hasNext()) {
                            String key = nameItr.next();
                            customFields.put(key, customFieldsJson.get(key));
                        }
                        deviceDetail.setCustomFields(customFields);
                    }
                }
            }
        } catch (IOException e) {
            throw new ObsalioException(EC_IO_EXCEPTION, "IO Exception occurred while getting device details");
        } catch (JSONException e) {
            throw new ObsalioException(EC_INVALID_JSON, "Json in the response of get device info is invalid.");
        } finally {
            if (httpget != null) {
                httpget.abort();
            }
            httpClient.getConnectionManager().shutdown();
        }

        return deviceDetail;
    }

    static boolean register(final Context context, final String regId, List<String> tags, boolean overrideTags) throws ObsalioException {
        boolean isRegistered = false;
        // The context must be set before the token lookup below, because getSecurityToken reads it
        // back through Obsalio.getContext().
        Obsalio.setContext(context);
        Obsalio.checkApiKey();
        AppConfig.checkServicePermission("PUSH_BROADCAST");
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httppost = null;
        JSONObject pushObject = new JSONObject();
        try {
            pushObject.put("sid", Session.getSessionId());
            pushObject.put("registrationId", regId);
            pushObject.put("iid", Obsalio.getInstallationID());

            //Timezone offset
            String timezone = Integer.toString((Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET)) / (60 * 60 * 1000));
            pushObject.put("timeZoneHourOffset", timezone);
            pushObject.put("platform", "ANDROID");

            String did = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // An id that is blank, shorter than 15 characters or equal to this fixed value is sent
            // as an empty string instead.
            if(!StringUtils.isNotBlank(did) || did.equals("9774d56d682e549c") || did.length() < 15){
                did="";
            }
            pushObject.put("did", did);
            // This uses the static flag stored by register(ObsalioDeviceDetail), not the
            // overrideTags parameter. It is sent as the string "true" or "false", not as a JSON
            // boolean.
            pushObject.put("overrideTags", OVERRIDE_TAGS ? "true" : "false");

            if (GEO_LOCATION != null) {
                // Sent as a two-element array with latitude first and longitude second. Incoming
                // device details carry the location as an object with named fields instead.
                List<Double> locationData = new ArrayList<>();
                locationData.add(GEO_LOCATION.getLatitude());
                locationData.add(GEO_LOCATION.getLongitude());

                pushObject.put("latestLocation", new JSONArray(locationData));
            }

            if (CUSTOM_FIELDS != null) {
                pushObject.put("customFields", CUSTOM_FIELDS);
            }

            // Blank tags are dropped. If no tags are left, the "tags" key is left out of the
            // request entirely rather than sent as an empty array.
            if (tags != null && tags.size() > 0) {
                List<String> tagsAddList = new ArrayList<>();
                for (String group : tags) {
                    if (StringUtils.isNotBlank(group)) {
                        tagsAddList.add(group);
                    }
                }
                if (tagsAddList.size() > 0) {
                    JSONArray tagsJsonArray = new JSONArray(tagsAddList);
                    pushObject.put("tags", tagsJsonArray);
                }
            }

            String apiKey = Obsalio.getSecurityToken(Obsalio.getContext());
            String url = URLConstants.PUSH_REST_URL + "/1.1/" + "registration";
            httppost = new HttpPost(url);
            httppost.setHeader("X-obsalio-api-key", apiKey);
            httppost.addHeader("Content-Type", "application/json;charset=UTF-8");
            httppost.setEntity(new StringEntity(pushObject.toString(), "UTF-8"));
            HttpResponse httpResponse = httpClient.execute(httppost);
            if (httpResponse == null) {
                throw new ObsalioException(EC_NULL_EXCEPTION, "Response of register push notification method is null");
            }
            int httpStatusCode = httpResponse.getStatusLine().getStatusCode();

            HttpEntity httpEntity = httpResponse.getEntity();

            if (httpEntity != null) {
                InputStream is = httpEntity.getContent();

                String responseStr = StringUtils.convertInputStreamToString(is);
                JSONObject json = new JSONObject(responseStr);

                if (httpStatusCode != HttpStatus.SC_OK) {
                    throw new ObsalioException(EC_HTTP_PROTOCOL_EXCEPTION, json.getString("message"));
                }

                int responseCode = json.getInt("code");

                // The device counts as registered only with HTTP 200 and body code 1000. Any other
                // body code, or a response with no entity, returns false without throwing.
                if (responseCode == 1000) {
                    GCMRegistrar.setRegisteredOnServer(context, true);
                    isRegistered = true;
                }
            }
        } catch (IOException e) {
            throw new ObsalioException(EC_IO_EXCEPTION, "IO Exception occurred while registering device to get push notification");
        } catch (JSONException e) {
            throw new ObsalioException(EC_INVALID_JSON, "Json in the response of registering device is invalid.");
        } finally {
            if (httppost != null) {
                httppost.abort();
            }
            httpClient.getConnectionManager().shutdown();
        }
        return isRegistered;
    }

    /**
     * Registers the device to Obsalio Server to get push notifications.
     * <p>This service runs on a background thread.</p>
     *
     * @param context  Context of the application
     * @param regId    Registration id of the device which is coming from GCM
     * @param groups   Device groups, can be null
     * @param overrideTags override tags or concat tags
     */
    private static void registerInBackground(final Context context, final String regId, final List<String> groups, final boolean overrideTags) {
        BackgroundService<Void> registerService = new BackgroundService<Void>(null) {
            @Override
            public Void run() throws ObsalioException {
                // If the server did not accept the registration, the GCM registration is dropped
                // too, so the next register call asks GCM for a new id. An exception from register
                // skips this step.
                boolean isRegistered = register(context, regId, groups, overrideTags);
                if (!isRegistered) {
                    GCMRegistrar.unregister(context);
                }
                return null;
            }
        };
        BackgroundService.execute(registerService);
    }

    /**
     * Unregisters the device from Obsalio Server for the app.</p>
     *
     * @param context Context of the application. It cannot be null.
     */
    public static void unregister(final Context context) {
        String registerId = ObsalioPushService.getRegistrationId(context);
        ObsalioDeviceDetail device = new ObsalioDeviceDetail(context, registerId);
        unregister(device);
    }

    /**
     * Unregisters the device from Obsalio Server.</p>
     *
     * @param pushDeviceDetail Detail of the device to unregister. It cannot be null.
     */
    public static void unregister(final ObsalioDeviceDetail pushDeviceDetail) {
        final Context context = pushDeviceDetail.getContext();
        // The registration id is read from the registrar for the detail's context. Only the
        // detail's context and tags are used.
        final String regId = ObsalioPushService.getRegistrationId(context);
        final List<String> groups = pushDeviceDetail.tags;
        BackgroundService<Void> unregisterService = new BackgroundService<Void>(null) {
            @Override
            public Void run() throws ObsalioException {
                unregisterDevice(context, regId, groups);
                return null;
            }
        };
        BackgroundService.execute(unregisterService);
    }

    /**
     * Unregisters the device from Obsalio Server.</p>
     *
     * @param context  Context of the application. It cannot be null.
     * @param regId    Registration id of the device, can be gotten from Google Cloud
     *                 Messaging.
     * @param groups   Groups to unregister from
     */
    private static void unregisterDevice(Context context, String regId, List<String> groups) throws ObsalioException {
        Obsalio.setContext(context);
        Obsalio.checkApiKey();
        HttpClient httpClient = new DefaultHttpClient();
        HttpDelete httpDelete = null;
        String groupString = null;

        try {
            String apiKey = Obsalio.getSecurityToken(Obsalio.getContext());
            String url = URLConstants.PUSH_REST_URL + "/1.1/"
                    + "registration" + "/" + regId;
            // With tags, the DELETE carries them as a JSON array in the "tags" query parameter,
            // and the session id goes with them. Without tags, the URL holds only the registration
            // id and the whole registration is removed.
            if (groups != null && !groups.isEmpty()) {
                List<NameValuePair> nvp = new ArrayList<>();

                JSONArray jsonArray = new JSONArray(groups);
                groupString = jsonArray.toString();
                nvp.add(new BasicNameValuePair("tags", groupString));
                nvp.add(new BasicNameValuePair("sid", Session.getSessionId()));

                String paramString = "?" + URLEncodedUtils.format(nvp, "utf-8");

                url += paramString;
            }
            httpDelete = new HttpDelete(url);
            httpDelete.setHeader("X-obsalio-api-key", apiKey);
            httpDelete.addHeader("Content-Type", "application/json;charset=UTF-8");

            HttpResponse httpResponse = httpClient.execute(httpDelete);
            if (httpResponse == null) {
                throw new ObsalioException(EC_NULL_EXCEPTION, "Response of unregister push notification method is null");
            }
            int httpStatusCode = httpResponse.getStatusLine().getStatusCode();

            HttpEntity httpEntity = httpResponse.getEntity();
            if (httpEntity != null) {
                InputStream is = httpEntity.getContent();

                String responseStr = StringUtils.convertInputStreamToString(is);
                JSONObject json = new JSONObject(responseStr);

                if (httpStatusCode != HttpStatus.SC_OK) {
                    throw new ObsalioException(EC_HTTP_PROTOCOL_EXCEPTION, json.getString("message"));
                }

                int responseCode = json.getInt("code");

                // groupString is non-null only when tags were sent. In that case only those tags
                // are removed, and the local registration state is kept.
                if (responseCode == 1000 && groupString == null) {
                    // No tags were given, so the whole registration was removed.
                    GCMRegistrar.setRegisteredOnServer(context, false);

                    GCMRegistrar.unregister(context);
                }
            }
        } catch (IOException e) {
            throw new ObsalioException(EC_IO_EXCEPTION, "IO Exception occurred while unregistering device from getting push notification");
        } catch (JSONException e) {
            throw new ObsalioException(EC_INVALID_JSON, "Json in the response of unregistering device is invalid.");
        } finally {
            if (httpDelete != null) {
                httpDelete.abort();
            }
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Sends push notifications to with the devices specified in the push
     * objects.
     *
     * @param pushNotifications the push notifications that will be sent to the devices
     * @throws ObsalioException if something unexpected happens while
     *                          running the service.
     */
    @Deprecated
    public void sendNotification(List<BasePush> pushNotifications) throws ObsalioException {
        // Notifications are sent in list order, and the first failure stops the remaining sends.
        for (BasePush push : pushNotifications) {
            push.sendNotification();
        }
    }

    /**
     * Gets the content of rich push notification
     *
     * @param richMessageId rich push id
     * @param callback      the callback that will be invoked when the result is
     *                      ready to shown.
     */
    private static void getRichPushContentInBackground(final String richMessageId,
                                                       ObsalioCallback<JSONObject> callback) {
        BackgroundService<JSONObject> getContentService = new BackgroundService<JSONObject>(callback) {
            @Override
            public JSONObject run() throws ObsalioException {
                return ObsalioPushService.getRichPushContent(richMessageId);
            }
        };
        BackgroundService.execute(getContentService);
    }

    /**
     * Gets the content of rich push notification
     *
     * @param richMessageId rich push id
     * @return html content
     * @throws ObsalioException if something unexpected happens while running the
     *                          service.
     */
    private static JSONObject getRichPushContent(final String richMessageId)
            throws ObsalioException {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httppost = null;
        JSONObject result = null;

        try {
            List<NameValuePair> nvp = new ArrayList<>();
            JSONObject pushObject = new JSONObject();

            // This endpoint takes the API key inside the form-encoded JSON body, not in a header
            // like the other push calls.
            pushObject.put("apiKey",
                    Obsalio.getSecurityToken(Obsalio.getContext()));
            pushObject.put("pushId", richMessageId);
            pushObject.put("sid", Session.getSessionId());

            nvp.add(new BasicNameValuePair("pushNotification", pushObject
                    .toString()));

            String url = URLConstants.DEFAULT_OBSALIO_URL + "/mobimera/app/push/"
                    + "1.0/" + "getNotification";
            httppost = new HttpPost(url);
            httppost.setEntity(new UrlEncodedFormEntity(nvp));

            HttpResponse httpResponse = httpClient.execute(httppost);
            if (httpResponse == null) {
                throw new ObsalioException(EC_NULL_EXCEPTION,
                        "Response of get push notification content method is null");
            }

            int httpStatusCode = httpResponse.getStatusLine().getStatusCode();

            // Here the status is checked before reading the body, so the error message holds only
            // the HTTP code.
            if (httpStatusCode != HttpStatus.SC_OK) {
                throw new ObsalioException(EC_HTTP_PROTOCOL_EXCEPTION,
                        "Http exception occurred while getting push notification content with HTTP Code : " + httpStatusCode);
            }

            HttpEntity httpEntity = httpResponse.getEntity();

            if (httpEntity != null) {
                InputStream is = httpEntity.getContent();

                String responseStr = StringUtils.convertInputStreamToString(is);

                JSONObject jsonObj = new JSONObject(responseStr);

                int code = jsonObj.getInt("code");

                // When code is not 1000, the "result" field holds the error message string, not an
                // object.
                if (code != 1000) {
                    String message = jsonObj.getString("result");
                    throw new ObsalioException(EC_PUSH_ERROR, message);
                }

                if (jsonObj.has("result")) {
                    result = jsonObj.getJSONObject("result");
                }
            }
            // The result is never null. An empty object is returned when there is no entity or no
            // "result".
            if (result == null) {
                result = new JSONObject();
            }
        } catch (IOException e) {
            throw new ObsalioException(EC_IO_EXCEPTION,
                    "IO Exception occurred while getting push notification content");
        } catch (JSONException e) {
            throw new ObsalioException(EC_INVALID_JSON, "Json is invalid");
        } finally {
            if (httppost != null) {
                httppost.abort();
            }
            httpClient.getConnectionManager().shutdown();
        }

        return result;
    }

    private static void handleRichPush(WebView richPushWebView) throws ObsalioException {
        String richPushId = ObsalioIntentService.getPushId();
        handleRichPushWithId(richPushWebView, richPushId);
    }

    /**
     * Downloads rich push with given id and renders it to web view
     *
     * @param richPushWebView Web view object that rich push will be showed on
     * @param messageId       rich push id
     * @throws ObsalioException If the user data cannot be converted to JSON
     */
    public static void handleRichPushWithId(final WebView richPushWebView, final String messageId) throws ObsalioException {

        JSONObject jsonUserObject = new JSONObject();

        try {
            ObsalioUser currentUser = ObsalioUser.getCurrentUser();
            if (currentUser != null) {
                // With no current user, an empty object {} is passed to the page.
                jsonUserObject.put("name", currentUser.getName());
                jsonUserObject.put("surname", currentUser.getSurname());
            }

            final String user = toScriptLiteral(jsonUserObject.toString());

            getRichPushContentInBackground(messageId,
                    new ObsalioCallback<JSONObject>() {

                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
                                final String pushData = response.getString("richPushHtml");
                                final String clientJson = toScriptLiteral(response.getString("customData"));
                                // The web view must have been created with an Activity context, or
                                // this cast throws. The callback may run off the UI thread, so all
                                // web view work is posted to runOnUiThread.
                                Activity activity = (Activity) richPushWebView.getContext();
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // The page may not define getClientParams, so the
                                        // try/catch keeps a missing function or a script error
                                        // from surfacing. Both arguments are literals made by
                                        // toScriptLiteral.
                                        final String jScript = "javascript:try{getClientParams(" + clientJson + "," + user + ");}catch(e){}";

                                        // JavaScript is needed for both the injected
                                        // getClientParams call and the jsEventHandler bridge.
                                        richPushWebView.getSettings().setJavaScriptEnabled(true);

                                        richPushWebView.addJavascriptInterface(new JavascriptEventHandler(messageId), "jsEventHandler");

                                        richPushWebView.loadDataWithBaseURL("", pushData, "text/html",
                                                "UTF-8", "");

                                        richPushWebView.setWebChromeClient(new WebChromeClient() {
                                            @Override
                                            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                                                Logging.warn("ObsalioPushService",
                                                        cmsg.message() + " -- From line " + cmsg.lineNumber() + " of " + cmsg.sourceId());
                                                // Returning true marks the console message as
                                                // handled after it is logged as a warning.
                                                return true;
                                            }
                                        });

                                        // The script runs from onPageFinished so that it is
                                        // evaluated against the loaded rich push page.
                                        richPushWebView.setWebViewClient(new WebViewClient() {
                                            @Override
                                            public void onPageFinished(WebView view, String url) {
                                                super.onPageFinished(richPushWebView, url);
                                                richPushWebView.loadUrl(jScript);
                                            }
                                        });
                                    }
                                });
                            } catch (JSONException e) {
                                Logging.warn("ObsalioPushService", "Json is invalid");
                            }
                        }

                        @Override
                        public void onFail(ObsalioException e) {
                            Logging.error("ObsalioPushService",
                                    "Failed to load rich push.", e);
                        }

                    });
        } catch (JSONException e) {
            throw new ObsalioException(EC_INVALID_JSON, "Json is invalid");
        }
    }

    /**
     * Re-serializes the given JSON text as a single JavaScript literal.
     */
    private static String toScriptLiteral(String json) throws JSONException {
        // Parses the text and writes it out again as one JavaScript expression. Strings go through
        // JSONObject.quote, so quotes and backslashes are escaped and the text cannot end the
        // getClientParams call early. Any value that is not a string, number, object, array or
        // boolean becomes null.
        Object value = new JSONTokener(json).nextValue();
        String literal;
        if (value instanceof String) {
            literal = JSONObject.quote((String) value);
        } else if (value instanceof Number) {
            literal = JSONObject.numberToString((Number) value);
        } else if (value instanceof JSONObject || value instanceof JSONArray || value instanceof Boolean) {
            literal = value.toString();
        } else {
            literal = "null";
        }
        return literal.replace("%", "\\u0025");
    }

    /**
     * @return true if push notification received is rich push
     */
    public static boolean isRichPush() {
        String pushType = ObsalioIntentService.getPushType();
        // The match is exact and case-sensitive, and a null type counts as not rich.
        return pushType != null && pushType.equals("RICH");
    }

    public static String getPushMessage() {
        return ObsalioIntentService.getMessage();
    }

    /**
     * Handles rich push
     *
     * @param pushActivity - activity to show the rich push
     * @return boolean if push was rich push, else false
     */
    public static boolean handleRichPush(Activity pushActivity)
            throws ObsalioException {
        boolean isRichPush = true;
        // Only a rich push replaces the activity's content, with a layout holding one web view
        // that fills it. For any other push the activity is left untouched and false is returned.
        if (isRichPush()) {
            LinearLayout layout = new LinearLayout(pushActivity);
            WebView richPushWebView = new WebView(pushActivity);
            layout.setGravity(Gravity.CENTER);
            layout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            pushActivity.setContentView(layout);
            layout.addView(richPushWebView, params);
            handleRichPush(richPushWebView);
        } else {
            isRichPush = false;
        }
        return isRichPush;
    }

    public static class NotificationStyleActionController {

        public static void addAction(final String actionTitle, final Class<? extends ObsalioActivity> actionActivity) {
            // The activity's class name is stored under the action title in the local session.
            ObsalioLocalSession.getInstance(Obsalio.getContext()).put("notificationStyleActions", actionTitle, actionActivity.getName());
        }

    }

    /**
     * Enable push inbox.
     */
    public static void enablePushInbox() throws ObsalioException {
        // The API key is checked before the flag is stored, so without a key the stored setting is
        // not changed.
        Obsalio.checkApiKey();
        ObsalioLocalSession.getInstance(Obsalio.getContext()).put("pushInboxEnabled", "pushInboxEnabled", true);
    }

    /**
     * Disable push inbox.
     */
    public static void disablePushInbox() throws ObsalioException {
        Obsalio.checkApiKey();
        ObsalioLocalSession.getInstance(Obsalio.getContext()).put("pushInboxEnabled", "pushInboxEnabled", false);
    }

}
