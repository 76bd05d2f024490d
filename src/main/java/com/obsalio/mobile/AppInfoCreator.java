/*
 * Collects a snapshot of device, app and environment data into an AppInfo object. fillAppInfo
 * calls each private getter once and passes the result to the matching setter. Most getters check
 * for or catch failures, log a warning and fall back to an empty string. The context given to the
 * constructor goes into a static field, so all instances read from the most recently supplied one.
 * The installation id is a random UUID kept in a private file and cached per instance in sID.
 */
package com.obsalio.mobile;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obsalio.mobile.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * This utility class creates the Information of running mobile application.
 *         
 */

final class AppInfoCreator {

    /**
     * Static, so constructing a new AppInfoCreator replaces the context used by every existing
     * instance.
     */
    private static Context context;
    private final String PERM_ACCESS_FINE_LOC = "android.permission.ACCESS_FINE_LOCATION";
    private final String PERM_ACCESS_NET_STATE = "android.permission.ACCESS_NETWORK_STATE";
    /**
     * Cached installation id, where null means it has not been read yet. After a read it holds the
     * file text, or "" if reading the file failed.
     */
    private String sID = null;
    private final String INSTALLATION = "INSTALLATION";
    private final String LOG_TAG_NAME = "Obsalio Analytics";

    protected AppInfoCreator(Context context) {
        AppInfoCreator.context = context;
    }

    protected void fillAppInfo(AppInfo appInfo) {
        // getIid runs first, so on a fresh install the installation file and the first-install
        // flag are written before any other value is gathered.
        appInfo.setIid(getIid());
        appInfo.setAppVersion(getAppVersion());
        appInfo.setResolution(getResolution());
        appInfo.setOperator(getOperator());
        appInfo.setConnType(getConnType());
        appInfo.setDid(getDeviceID());
        appInfo.setUserAgent(getUserAgent());
        appInfo.setLocation(getLocation());
        appInfo.setClientIp(getLocalIpAddress());
        appInfo.setOsVersion(getAndroidVersionNumber());
        appInfo.setLocale(getLocale());
        appInfo.setTimeZone(getTimeZone());
        appInfo.setDeviceName(getDeviceName());
        appInfo.setPackageName(getPackageName());
        appInfo.setAppName(getAppName());
        appInfo.setOrientation(getCurrentOrientation());
    }

    private String getCurrentOrientation() {
        WindowManager windowService = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        
        // Maps display rotation to a name. ROTATION_270, and any other value, falls to
        // LandscapeLeft.
        switch (windowService.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0: return "Portrait";
            case Surface.ROTATION_90: return "LandscapeRight";
            case Surface.ROTATION_180: return "PortraitUpsideDown";
            default: return "LandscapeLeft";
        }
    }

    
    private String getAppName() {
        String retval = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            // GET_META_DATA is requested, but only the label is read. On NameNotFoundException the
            // name stays "".
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            
            retval = packageManager.getApplicationLabel(applicationInfo).toString();
            
        } catch (PackageManager.NameNotFoundException e) {
            Logging.warn(LOG_TAG_NAME,"Error when reading app name.", e);
        }
        return retval;
    }
    
    private String getPackageName() {
        return context.getPackageName();
    }

    private String getUserAgent() {
        // A temporary WebView is created only to read its default user-agent string, and it is
        // destroyed right away.
        WebView wv = new WebView(context);
        WebSettings ws = wv.getSettings();
        String userAgent = ws.getUserAgentString();
        wv.destroy();
        return userAgent;
    }

    
    private String getDeviceID() {
            return Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
    }

    
    private String getTimeZone() {
        String timeZoneText = "";
        TimeZone timeZone = TimeZone.getDefault();
        
        if(timeZone != null) {
            // Takes the raw offset in whole hours, truncated toward zero, without daylight saving.
            // Examples: 19 800 000 ms (5.5 h) gives "+5"; -18 000 000 ms gives "-5", since the
            // minus comes from the number itself; 0 gives "0" with no sign.
            int offsetHours = timeZone.getRawOffset() / (60 * 60 * 1000);
            timeZoneText = (offsetHours > 0 ? "+" : "") + offsetHours;
        } 
        
        return timeZoneText;
    }

    private String getLocale() {
        String language = "";
        Locale locale = Locale.getDefault();
        
        if(locale != null)
            language = locale.getLanguage();
        
        return language;
    }

    
    private String getConnType() {
        // Needs ACCESS_NETWORK_STATE. Without it, or with no active network, the result is "".
        if (AppUtils.checkAppHasPermission(context, PERM_ACCESS_NET_STATE)) {
            ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connMgr != null && connMgr.getActiveNetworkInfo() != null) {
                    return connMgr.getActiveNetworkInfo().getTypeName();
            }
        }
        
        Logging.warn(LOG_TAG_NAME,
                                "Connection type can not be read: No permission!");

        return "";
    }

    
    private String getOperator() {
        String operatorName = "";
        TelephonyManager tMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
                // If the telephony service is unavailable, the operator name stays "".
                if (tMgr != null ) {
                    operatorName = tMgr.getNetworkOperatorName();
                }
                else
                    Logging.warn(LOG_TAG_NAME,
                                            "Network operator name can not be read: No permission to read!");
          
        return operatorName;
    }

    
    private String getAndroidVersionNumber() {
        // Reports the API level number, such as "29", not the release name.
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    
    private String getAppVersion() {
        String version = "";
        PackageInfo pInfo = null;
        try {
            // Flags 0 asks only for basic package data. If the lookup fails or the manager is
            // null, pInfo stays null and "" is returned.
            if (context.getPackageManager() != null) {
                pInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                }
        } catch (PackageManager.NameNotFoundException e) {
            Logging.warn(LOG_TAG_NAME,
                    "Error when reading package name: Package name not found.");
        }

        if (pInfo != null) {
            version = pInfo.versionName;
        } else {
            Logging.warn(LOG_TAG_NAME,
                    "Error when reading version name.");
        }
        return version;
    }

    private String getResolution() {
        int h = 0;
        int w = 0;

        if (context.getResources() != null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            if (dm != null) {
                h = dm.heightPixels;
                w = dm.widthPixels;

                // Width comes first, so a 1080 by 1920 metric yields "1080x1920".
                return w + "x" + h;
            }
        }

        Logging.warn(LOG_TAG_NAME,
                "Error when getting screen resolution: Display metrics is null.");

        return "";
    }

    
    private String getLocalIpAddress() {
        try {
            // Walks every interface and address in enumeration order and returns the first
            // non-loopback one, which may be IPv4 or IPv6. Any exception, including a null
            // enumeration, gives "".
            for (Enumeration<NetworkInterface> en = NetworkInterface
                         .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                         .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Logging.warn(LOG_TAG_NAME,"Error when reading IP: IP address can not be read.");
        }

        return "";
    }

    
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
                
        if (model != null) {
        // The prefix check is case-sensitive and avoids repeating the maker: manufacturer "acme"
        // with model "X1" gives "Acme X1", while "Acme" with "Acme X1" gives "Acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
            }
        }
        else
            return "";
    }

    
    private String capitalize(String s) {
        // Upper-cases only the first character and leaves the rest as it is; null or empty input
        // gives "".
        if (s == null || s.length() == 0)
            return "";
            
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    
    private String getLocation() {
        if (AppUtils.checkAppHasPermission(context, PERM_ACCESS_FINE_LOC)) {
            LocationManager lm = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = null;
            
            if (lm != null) { 
                providers = lm.getAllProviders();
            }
            
            if (providers != null) {
                // Providers are tried from last to first. The first non-null last-known fix wins
                // and is formatted as "lat,lon", for example "47.5,19.04".
                for (int i = providers.size() - 1; i >= 0; i--) {
                    Location loc = lm
                            .getLastKnownLocation(providers.get(i));
                    if (loc != null)
                        try {
                            return loc.getLatitude() + "," + loc.getLongitude();
                        } catch (Exception e) {
                            Logging.error(LOG_TAG_NAME,
                                    "Error when getting last known location: Latitude - longtitude values is not in range.");
                            // A failure while formatting returns null, while the other failure
                            // paths return "".
                            return null;
                        }
                }
                // Reached when no provider has a cached fix; the method then falls through to "".
                // A null LocationManager skips this warning and also returns "".
                Logging.warn(LOG_TAG_NAME,"Error when getting last known location: There is not a last known location.");
            }
        } else {
            Logging.warn(LOG_TAG_NAME,
                                    "Error when getting last known location: This requires a permission: "
                                            + PERM_ACCESS_FINE_LOC);
        }

        return "";
    }

    /**
     * Synchronized, so concurrent callers on one instance cannot both create the file. The id is
     * always read back from disk, even right after writing, so the file contents decide the value.
     */
    public synchronized String getIid() {
        if (sID == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                        // The file is written before the first-install flag, and only when it did
                        // not exist, so the flag is set once per installation file.
                        writeInstallationFile(installation);
                    
                    writeFirstInstall();
                }
                sID = readInstallationFile(installation);
            } catch (Exception e) {
                Logging.error(LOG_TAG_NAME,
                        "Error when reading installation id: File operation fails.");
            }
        }
        return sID;
    }

    private void writeFirstInstall() {
        ObsalioLocalSession.getInstance(context).put("generalSettings", "isFirst", true);
    }

    private String readInstallationFile(File installation) {
        String str = "";
        try {
            RandomAccessFile f = new RandomAccessFile(installation, "r");
            // Reads the whole file into a buffer sized from its length and decodes it with the
            // platform default charset, the same one writeInstallationFile uses to encode it.
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            f.close();
            str = new String(bytes);
        } catch (Exception e) {
            Logging.error(LOG_TAG_NAME, "Installation file can not be read.");
        }

        return str;
    }

    private void writeInstallationFile(File installation) {
        try {
            FileOutputStream out = new FileOutputStream(installation);
            // A fresh 36-character random UUID string becomes the installation id. Failures are
            // only logged and can leave the file missing or partial.
            String id = UUID.randomUUID().toString();
            try {
                out.write(id.getBytes());
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Logging.error(LOG_TAG_NAME,
                    "Installation id can not be written in installation file.");
        }

    }
}
