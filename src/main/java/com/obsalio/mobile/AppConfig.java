/*
 * Holds the process-wide configuration, an offer name and a list of allowed service names, in one
 * static instance filled from JSON. retrieveAppConfig runs in the background and takes the JSON
 * from the local session if it was saved under a minute ago, or from the server otherwise, then
 * hands it to fillAppConfig. hasServicePermission and checkServicePermission consult the parsed
 * list. setConnectionHandler hooks a network listener so that message code 0 triggers a refresh
 * through Obsalio.retrieveAppConfig.
 */
package com.obsalio.mobile;

import android.os.Handler;
import android.os.Message;

import com.obsalio.mobile.util.StringUtils;
import com.obsalio.mobile.util.URLConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This utility class serves application configurations.
 *
 */
class AppConfig {

    /**
     * Created once in the static block. fillAppConfig changes its fields in place, so readers see
     * whatever the latest parse left.
     */
    protected static AppConfig appConfig;
    private String offerName;
    private List<String> services = new ArrayList<String>();
    private static NetworkConnectivityListener ncl;
    private static Handler connectionHandler;
    
    static {
        appConfig = new AppConfig();
        ncl = new NetworkConnectivityListener();
    }

    protected static void fillAppConfig(String appConfigResponse) throws ObsalioException {
        try {
            JSONObject jsonObject = new JSONObject(appConfigResponse);
            // offerName is assigned before services are parsed, so if the services array is
            // missing the new name is kept next to the old service list.
            appConfig.offerName = jsonObject.getString("offerName");

            JSONArray services = jsonObject.getJSONArray("services");
            appConfig.services = getListFromJSONArray(services);
        } catch (JSONException e) {
            throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_JSON, "JSON convert error in AppConfig creator!");
        }
    }

    protected static boolean hasServicePermission(String serviceName) throws ObsalioException {
        if (StringUtils.isNotBlank(serviceName)) {
            // An empty list grants every non-blank name; otherwise the name must match exactly.
            // Example: with services ["a"], "a" gives true and "b" gives false; with services [],
            // both give true. Blank names always give false.
            return appConfig.services.size() > 0 ? appConfig.services.contains(serviceName) : true;
        }
        else
            return false;
    }
    
    /**
     * Uses the same test as hasServicePermission, but a refusal becomes an EC_ACCOUNT_TYPE_LIMIT
     * exception that carries the service name.
     */
    protected static void checkServicePermission(String serviceName) throws ObsalioException {
        if(!hasServicePermission(serviceName))
            throw new ObsalioException(ObsalioException.ErrorCode.EC_ACCOUNT_TYPE_LIMIT,"Your account plan is not allowed to do this action: " + serviceName);
    }

    private static List<String> getListFromJSONArray(JSONArray jsonArray) throws JSONException {
        List<String> resultList = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); i++) {
            resultList.add(jsonArray.getString(i));
        }
        return resultList;
    }

    protected String getOfferName() {
        return offerName;
    }

    protected static void retrieveAppConfig(ObsalioCallback<Void> obsalioCallback) {
        BackgroundService<Void> appConfigRetriever = new BackgroundService<Void>(obsalioCallback) {
            @Override
            public Void run() throws ObsalioException {
                        boolean fetchFromServer = false;
                        
                        // get local session object for obsalio settings
                        ObsalioLocalSession nls = ObsalioLocalSession.getInstance(Obsalio.getContext());
                        
                        String appConfigResponse = null;
                        
                        // get last update time from shared pref
                        long lastUpdateTime = nls.getLong("appConfigData", "appConfigLastUpdateTime", 0L);
                        // The cache is fresh for 60 seconds: a save 30 000 ms ago reuses the
                        // stored JSON, while one 90 000 ms ago, or the default time of 0, forces a
                        // request.
                        if ((System.currentTimeMillis() - lastUpdateTime) < 60000L) {
                            appConfigResponse = nls.getString("appConfigData", "appConfigDataJson", null);
                            if (appConfigResponse == null)
                                fetchFromServer = true;
                        } else 
                            fetchFromServer = true;
                        
                        if (fetchFromServer) {
                            appConfigResponse = ObsalioConnectionUtils.makeGetRequest(URLConstants.APP_CONFIG_URL, null);                        
                             // write to shared pref
                            if (StringUtils.isNotBlank(appConfigResponse)) {
                                nls.put("appConfigData", "appConfigDataJson", appConfigResponse);
                                nls.put("appConfigData", "appConfigLastUpdateTime", System.currentTimeMillis());
                            }
                        }
                        
                        // Runs on the background thread. A thrown ObsalioException reaches the
                        // callback through BackgroundService.
                        fillAppConfig(appConfigResponse);
                        return null;
            }
        };
        BackgroundService.execute(appConfigRetriever);
    }
    
    protected static void setConnectionHandler() {
        // The Handler is built once, bound to the Looper of the first calling thread. Later calls
        // reuse it but register it again and start listening again with code 0.
        if (connectionHandler == null) {
            connectionHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                if (msg.what == 0)
                    Obsalio.retrieveAppConfig();
                }
            };
        }
        ncl.registerHandler(connectionHandler, 0);
        ncl.startListening(Obsalio.getContext());
    }
}
