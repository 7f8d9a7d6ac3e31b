/*
 * Gathers device, app, network and screen details for analytics and memoizes most of them in one
 * static map keyed by fixed names. The static block fills the hardware-derived keys once at class
 * load. The public getters fill their own keys on first call and then return the stored value.
 * Each getter checks permissions through hasPermission before using a protected API. Each getter
 * also catches its own failures and returns a fallback string such as "", "UNKNOWN" or a cached
 * value instead of throwing, except getWifiName and isEmulator, which have no catch.
 */
package analytics;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebSettings;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.device.DeviceIdUtils;

/**
 * Encapsulates the various states of the app and device as we know it.
 */
public class DeviceInfo {
    /**
     * The one shared store for every getter and init method, keyed by names such as "AndroidID",
     * "Carrier" and "MacAddressByInterface". The static block below reads and writes it, so it
     * must stay declared above that block.
     */
    static private Map<String, Object> cache = new HashMap<String, Object>();

    // Runs before the lookup tables below are assigned.
    static {
        // Each init here writes one cache key and does not depend on the others, but
        // initManufacturer reads knownManufacturers, which is still null at this point.
        initOs();
        initOsVersion();
        initCpuCores();
        initDevice();
        initManufacturer();
        initMacAddress();
    }

    /**
     * The keys are all five characters long and distinct, so at most one can prefix a given IMSI
     * and the HashMap's iteration order cannot change the result.
     */
    private static final Map<String, String> carrierNames = new HashMap<String, String>() {{
        put("46000", "中国移动");
        put("46002", "中国移动");
        put("46007", "中国移动");
        put("46008", "中国移动");
        put("46001", "中国联通");
        put("46006", "中国联通");
        put("46009", "中国联通");
        put("46003", "中国电信");
        put("46005", "中国电信");
        put("46011", "中国电信");
        put("46004", "中国卫通");
        put("46020", "中国铁通GSM-R");
        put("46010", "联通Femto家庭基站");
        put("46060", "移动TD家庭基站");
    }};

    private static final List<String> knownManufacturers = new ArrayList<String>() {{
        add("HUAWEI");
        add("OPPO");
        add("vivo");
    }};

    /**
     * Returns the label of the first table key that the IMSI starts with. For example, an IMSI
     * starting "46001" yields the entry stored under "46001". Null or empty input, or an IMSI with
     * no matching prefix, gets the fallback label.
     */
    private static String carrierFromImsi(String imsi) {

        try {
            if (!TextUtils.isEmpty(imsi)) {

                for (Map.Entry<String, String> carrier : carrierNames.entrySet()) {
                    if (imsi.startsWith(carrier.getKey())) {
                        return carrier.getValue();
                    }

                }
            }
        } catch (Exception e) {
            Logger.printException(e);
        }

        return "其他";
    }

    /**
     * Answers false only when ContextCompat.checkSelfPermission, called reflectively, reports
     * something other than PERMISSION_GRANTED, and logs the manifest line to add. Any reflection
     * failure is logged and treated as granted, so callers still wrap the protected call in their
     * own try.
     */
    public static boolean hasPermission(Context context, String permission) {
        Class<?> compatClass = null;
        try {
            compatClass = androidx.core.content.ContextCompat.class;
        } catch (Exception e) {
            // Do nothing.
        }
        if (compatClass == null) {
            return true;
        }
        try {
            if ((Integer) compatClass
                    .getMethod("checkSelfPermission", Context.class, String.class)
                    .invoke(null, context, permission) != PackageManager.PERMISSION_GRANTED) {
                Logger.info("QA.Applicats",
                        "You can fix this by adding the following to your AndroidManifest.xml file:\n<uses-permission android:name=\""
                        + permission + "\" />");
                return false;
            }
            return true;
        } catch (Exception e) {
            Logger.info("QA.Applicats", e.toString());
            return true;
        }
    }

    /**
     * Get the unique Android ID for the device.
     *
     * @param context
     * @return The Android ID for this device.
     */
    public static String getAndroidId(Context context) {
        // A cached empty string is non-null, so it also counts as a hit here.
        if (cache.get("AndroidID") == null) {
            String result = "";
            try {

                result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                cache.put("AndroidID", result);
                Logger.printException(e);
                return "";
            }

            // Values shorter than five characters, for example "1234", are replaced by the
            // DeviceIdUtils identifier before being cached.
            if (result == null || TextUtils.isEmpty(result) || result.length() < 5) {
                result = DeviceIdUtils.getDeviceId(context);
            }

            cache.put("AndroidID", result);

            return result;
        }
        else {
            return cache.get("AndroidID").toString();
        }
    }

    /**
     * Get the app version name (i.e. the release identifier), or "UNKNOWN" if it
     * cannot be read.
     *
     * @param context
     * @return The app version name, or "UNKNOWN".
     *
     */
    static String getAppVersion(Context context) {
        String packageVersionName;
        try {
            // Flag 0 requests no extra package data; only versionName is read.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageVersionName = pInfo.versionName;
        } catch (Exception e) {
            Logger.infoWithThrowable("QA.Applicats", "Exception getting app version name", e);
            Logger.printException(e);
            packageVersionName = "UNKNOWN";
        }
        return packageVersionName;
    }

    /**
     * Tries the value as a string first and then as an int with default -1. For example, an int
     * entry 42 makes getString return null, so getInt gives 42 and "42" is returned. An int entry
     * of -1 is indistinguishable from an absent one, and a key holding neither type returns the
     * null string value. Any exception, such as missing metaData, yields "".
     */
    public static String getMetaData(Context context, String valueName) {
        String value = "";
        int intVal = -1;
        try {
            ApplicationInfo appInfo = context.getApplicationContext().getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            value = appInfo.metaData.getString(valueName);
            if(null == value) {
                intVal = appInfo.metaData.getInt(valueName, -1);
            }
        } catch(Exception e) {
            value = "";
        }
        return (-1 != intVal) ? String.valueOf(intVal) : value;
    }

    /**
     * Prefers the network operator name and falls back to the IMSI lookup only when that name is
     * null or empty. Whatever results, even "", is cached and returned on later calls.
     */
    static String getCarrier(Context context) {
        if (cache.get("Carrier") == null) {
            String carrier = "";
            try {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null) {
                    carrier = manager.getNetworkOperatorName();
                    if (carrier == null || carrier.length() == 0) {

                        carrier = getCarrierName(context, manager);

                    }
                }
            } catch (Exception e) {
                Logger.printException(e);
            }

            cache.put("Carrier", carrier);
            return carrier;
        }
        else {
            return cache.get("Carrier").toString();
        }
    }

    /**
     * Only a successful permitted lookup is cached. A denied permission or an exception returns
     * "UNKNOWN" uncached, so the check runs again on the next call.
     */
    static String getCarrierName(Context context, TelephonyManager manager) {

        if (cache.get("CarrierName") == null) {
            try {
                if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {

                    String name = carrierFromImsi(manager.getSubscriberId());
                    cache.put("CarrierName", name);

                    return name;
                }
            } catch (Exception e) {
                Logger.printException(e);
            }
            return "UNKNOWN";
        }
        else {
            return cache.get("CarrierName").toString();
        }
    }

    /**
     * Hands out the live shared map, so writes by callers change what every getter returns.
     */
    public static Map getCache() {
        return cache;
    }

    /**
     * Get the User Agent string associated to the device.
     *
     * @param context
     * @return WebView default user-agent, or the system http.agent if that is empty.
     *
     */
    public static String getUserAgent(Context context) {
        // Because ua starts as "UNKNOWN", a failed reflection lookup leaves it non-empty. The
        // http.agent fallback then applies only when getDefaultUserAgent itself returns null or
        // "".
        String ua = "UNKNOWN";
        try {
            try {
                Class webSettingsClass = Class.forName("android.webkit.WebSettings");
                // getMethod throws NoSuchMethodException rather than returning null when the
                // method is absent, so the inner catch handles older platforms.
                Method getDefaultUserAgentMethod = webSettingsClass.getMethod("getDefaultUserAgent", Context.class);
                if(getDefaultUserAgentMethod != null) {
                    ua = WebSettings.getDefaultUserAgent(context);
                }
            } catch (Exception e) {
                Logger.info("QA.Applicats", "No getDefaultUserAgent method in WebSettings");
            }

            // if at this point we couldn't get the User Agent string, fallback to http.agent
            if (TextUtils.isEmpty(ua)) {
                ua = System.getProperty("http.agent");
            }
        } catch (Exception e) {
            Logger.printException(e);
        }
        return ua;
    }

    /**
     * Cached under its own key, separate from "AndroidID". It normally equals getAndroidId's
     * result, which already went through the same length-5 fallback.
     */
    public static String getDistinctId(Context context) {

        if (cache.get("DistinctId") == null) {

            String result = getAndroidId(context);
            if (result == null || TextUtils.isEmpty(result) || result.length() < 5) {
                result = DeviceIdUtils.getDeviceId(context);
            }

            cache.put("DistinctId", result);
            return result;
        }
        else {
            return cache.get("DistinctId").toString();
        }
    }

    public static String getImei(Context context) {

        // Unlike the other getters, a cached "" or null counts as a miss, so the lookup is retried
        // on each call until a non-empty value is stored.
        if (cache.get("IMEI") == null || cache.get("IMEI").equals("")) {
            try {
                // Get IMEI
                if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                    // Returns without caching, so a permission granted later is picked up on the
                    // next call.
                    return "";
                }

                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    String imei = tm.getDeviceId();
                    // getDeviceId may return null. That null is stored, and the final read maps it
                    // to "".
                    cache.put("IMEI", imei);
                }
            } catch (Exception e) {
                Logger.printException(e);
            }
        }

        Object imei = cache.get("IMEI");
        return imei == null ? "" : imei.toString();

    }

    /**
     * Reads the MAC from WifiManager and caches the outcome, except when the permission is denied,
     * which returns "" uncached. When WifiManager reports the value 02:00:00:00:00:00, the wlan0
     * address gathered by initMacAddress at class load is used instead.
     */
    public static String getMacAddress(Context context) {
        if (cache.get("MacAddress") == null) {
            try {
                if (!hasPermission(context, android.Manifest.permission.ACCESS_WIFI_STATE)) {
                    return "";
                }
                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                String macAddress = wm.getConnectionInfo().getMacAddress().toString();

                if ("02:00:00:00:00:00".equals(macAddress)) {
                    try {
                        // If initMacAddress stored nothing, get returns null and toString throws.
                        // The empty catch then falls through to caching the reported value itself.
                        String str = cache.get("MacAddressByInterface").toString();
                        if(str != null){
                            cache.put("MacAddress", str);
                            return str;
                        }
                    } catch (Exception e) {
                    }
                    cache.put("MacAddress", "02:00:00:00:00:00");
                    return "02:00:00:00:00:00";
                }
                if (macAddress != null) {
                    cache.put("MacAddress", macAddress);
                    return macAddress;
                }
                cache.put("MacAddress", "");
            } catch (Exception e) {
            }
            return "";
        }
        else {
            return cache.get("MacAddress").toString();
        }
    }

    /**
     * Returns the processName from the application's ApplicationInfo, "" for a null context, and
     * "" when the lookup throws.
     */
    public static String getProcessName(Context context) {
        if (context == null) return "";

        String name = "";
        try {
            name = context.getApplicationContext().getApplicationInfo().processName;
        } catch (Exception e) {
            Logger.printException(e);
        }
        return name;
    }

    /**
     * Writes "__screen_name" as the activity's canonical class name and "__title" chosen in order
     * of precedence. The window title comes first, a non-empty getActivityTitle result overrides
     * it, and the manifest label is used only if both are empty. An exception mid-way leaves any
     * keys already put in the JSON.
     */
    public static void addScreenInfo(JSONObject json, Activity activity) {
        if (activity != null && json != null) {
            try {
                json.put("__screen_name", activity.getClass().getCanonicalName());

                String title = null;

                if (!TextUtils.isEmpty(activity.getTitle())) {
                    title = activity.getTitle().toString();
                }

                String customActivityTitle = getActivityTitle(activity);

                if (!TextUtils.isEmpty(customActivityTitle)) {
                    title = customActivityTitle;
                }

                if (TextUtils.isEmpty(title)) {
                    PackageManager packageManager = activity.getPackageManager();
                    if (packageManager != null) {
                        // Flag 0 is enough, because loadLabel only needs the label fields of the
                        // returned info.
                        PackageItemInfo myActInfo = packageManager.getActivityInfo(activity.getComponentName(), 0);

                        if (myActInfo != null) {
                            title = myActInfo.loadLabel(packageManager).toString();
                        }
                    }
                }

                if (!TextUtils.isEmpty(title)) {
                    json.put("__title", title);
                }

            } catch (Exception e) {
                Logger.printException(e);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static String getActivityTitle(Activity activity) {
        try {
            // For this one activity class the window title is returned directly and no action bar
            // is consulted.
            if ("com.tencent.connect.common.AssistActivity".equals(activity.getClass().getCanonicalName())) {
                return !TextUtils.isEmpty(activity.getTitle()) ? activity.getTitle().toString() : null;
            }
            ActionBar actionBar = activity.getActionBar();
            // When a native action bar exists, its title decides the result; an empty title
            // returns null without trying the support action bar.
            if (actionBar != null) {
                return !TextUtils.isEmpty(actionBar.getTitle()) ? actionBar.getTitle().toString() : null;
            }
        } catch (Exception e) {
            Logger.printException(e);
            return null;
        }

        Class<?> appCompActClass = null;
        try {
            appCompActClass = androidx.appcompat.app.AppCompatActivity.class;
        } catch (Exception e) {
            // Do nothing.
        }

        try {
            // Support action bar title, read through reflection
            if (appCompActClass != null && appCompActClass.isInstance(activity)) {
                Method getSupportActionBarMethod = activity.getClass().getMethod("getSupportActionBar");
                if (getSupportActionBarMethod != null) {
                    Object actionBarCompat = getSupportActionBarMethod.invoke(activity);
                    if (actionBarCompat != null) {
                        Method getTitleMethod = actionBarCompat.getClass().getMethod("getTitle");
                        if (getTitleMethod != null) {
                            CharSequence actionBarTitle = (CharSequence) getTitleMethod.invoke(actionBarCompat);
                            if (actionBarTitle != null) {
                                return actionBarTitle.toString();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Do nothing.
        }

        return null;
    }

    /**
     * Strips the quotes Android puts around SSIDs, so "\"HomeNet\"" becomes HomeNet. The first
     * result is cached for the process lifetime. Nothing here catches exceptions, so a failing
     * system service call reaches the caller.
     */
    public static String getWifiName(Context context) {

        if (cache.get("WifiName") == null) {

            String wifiName = "";
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            wifiManager.getWifiState();
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                wifiName = info.getSSID().replace("\"", "");
            }

            cache.put("WifiName", wifiName);
            return wifiName;
        }
        else {
            return cache.get("WifiName").toString();
        }
    }

    //is emulator
    public static boolean isEmulator(Context context) {

        // The Boolean is computed once and cached. The dial-intent test adds a signal that
        // looksLikeEmulator lacks: a device where no activity resolves a tel: ACTION_DIAL intent
        // counts as an emulator.
        if (cache.get("IsEmulator") == null) {

            Intent test = new Intent();
            test.setData(Uri.parse("tel:123456"));
            test.setAction(Intent.ACTION_DIAL);
            boolean installs = test.resolveActivity(context.getPackageManager()) != null;

            String fingerprint = android.os.Build.FINGERPRINT;
            String model = android.os.Build.MODEL;
            // Short-circuit OR, so the later checks, including the telephony operator name lookup,
            // run only when looksLikeEmulator returns false.
            boolean result = looksLikeEmulator(context)
                    // has emulator-like fingerprint
                    || fingerprint.startsWith("generic")
                    || fingerprint.toLowerCase().contains("vbox")
                    || fingerprint.toLowerCase().contains("test-keys")
                    // has emulator-like model
                    || model.contains("google_sdk") || model.contains("Emulator") || model
                    .contains("Android SDK built for x86")
                    // has emulator-like manufacturer
                    || Build.MANUFACTURER.contains("Genymotion")
                    // has emulator-like brand
                    || (Build.BRAND.startsWith("generic") && Build.DEVICE
                    .startsWith("generic"))
                    // has emulator-like device
                    || "google_sdk".equals(Build.PRODUCT)
                    || ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                    .getNetworkOperatorName().toLowerCase().equals("android")
                    || !installs;

            cache.put("IsEmulator", result);
        }

        // The cached value is a Boolean, so its string form is compared with "true".
        return cache.get("IsEmulator").toString() == "true";
    }

    /**
     * Matches Build fingerprint, model, manufacturer, brand/device and product values against a
     * fixed set of SDK and emulator strings. If none match, a device whose telephony phone type is
     * PHONE_TYPE_NONE is still reported as an emulator, so Wi-Fi-only tablets also return true.
     */
    public static boolean looksLikeEmulator(Context context) {
        String fingerprint = android.os.Build.FINGERPRINT;
        if (fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")
                || android.os.Build.MODEL.contains("google_sdk")
                || android.os.Build.MODEL.contains("Emulator")
                || android.os.Build.MODEL.contains("Android SDK built for x86")
                || android.os.Build.MANUFACTURER.contains("Genymotion")
                || (android.os.Build.BRAND.startsWith("generic") && android.os.Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(android.os.Build.PRODUCT)
                || android.os.Build.PRODUCT.equals("sdk") || android.os.Build.PRODUCT.equals(""
                + "google_sdk") || android.os.Build.PRODUCT.equals("sdk_x86") || android.os.Build.PRODUCT
                .equals(
                        "vbox86p") || android.os.Build.PRODUCT.equals("emulator") || android.os.Build.PRODUCT
                .equals(
                        "simulator")) return true;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means there is no telephony radio.
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) return true;
        return false;
    }

    /**
     * Wi-Fi wins whenever it is connected or connecting. Otherwise the telephony network type is
     * mapped to "2G", "3G" or "4G", and any other type gives "". Every exit caches its result,
     * including the permission-denied "", so the type is fixed for the process after the first
     * call.
     */
    public static String getNetworkType(Context context) {

        if (cache.get("NetworkType") == null) {

            String networkType = "";

            try {
                if (!hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
                    cache.put("NetworkType", "");
                    return "";
                }

                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    // getNetworkInfo may return null when the device has no Wi-Fi interface, which
                    // falls through to the telephony check.
                    NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (wifiNetInfo != null) {
                        if (wifiNetInfo.isConnectedOrConnecting()) {
                            networkType = "WIFI";
                            cache.put("NetworkType", "WIFI");
                            return networkType;
                        }
                    }
                }

                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (tm == null) {
                    cache.put("NetworkType", networkType);
                    return networkType;
                }

                switch (tm.getNetworkType()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        networkType = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        networkType = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        networkType = "4G";
                        break;
                    // Unknown and newer network types share the default and leave networkType as
                    // "".
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    default:
                        break;
                }
            } catch (Exception e) {
                cache.put("NetworkType", networkType);
                return networkType;
            }

            cache.put("NetworkType", networkType);
            return networkType;
        }
        else {
            return cache.get("NetworkType").toString();
        }
    }

    // stores 1 if an exception occurs
    private static void initCpuCores() {
        // Starts at 1 so the cached core count is never below 1 when the runtime query fails.
        int availableProcessors = 1;

        try {
            availableProcessors = Runtime.getRuntime().availableProcessors();
        } catch (SecurityException e) {
            Logger.printException(e);
        } catch (NullPointerException e) {
            Logger.printException(e);
        }

        cache.put("CPUCores", availableProcessors);
    }

    // From the Build class
    private static void initDevice() {

        // Stores the trimmed Build.MODEL, or "UNKNOWN" when it is null or empty.
        cache.put("Device", TextUtils.isEmpty(Build.MODEL) ? "UNKNOWN" : Build.MODEL.trim());
    }

    private static void initMacAddress() {

        try {
            // WLAN MAC Address is wlan0
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {

                    byte[] macAddressBytes = nif.getHardwareAddress();
                    if (macAddressBytes == null) {
                        // A null address stores "". The loop below then throws on the null array,
                        // and the outer catch ends the scan.
                        cache.put("MacAddressByInterface", "");

                    }

                    StringBuilder macAddress = new StringBuilder();
                    for (byte b : macAddressBytes) {
                        // Each byte becomes two uppercase hex digits plus a colon. For example,
                        // bytes 0x0A, 0x1B build "0A:1B:", and the trailing colon is then removed
                        // to give "0A:1B".
                        macAddress.append(String.format("%02X:",b));
                    }

                    if (macAddress.length() > 0) {
                        macAddress.deleteCharAt(macAddress.length() - 1);
                        cache.put("MacAddressByInterface", macAddress.toString());
                        return;
                    }
                }
            }

        } catch (Exception ex) { }
    }

    private static void initOs() {
        // Fixed value; this class only runs on Android.
        cache.put("OS", "Android");
    }

    private static void initOsVersion() {
        // Falls back to "UNKNOWN" when the release string is null.
        cache.put("OSVersion", Build.VERSION.RELEASE == null ? "UNKNOWN" : Build.VERSION.RELEASE);
    }

    /**
     * Trims Build.MANUFACTURER, or uses "UNKNOWN" for null, and compares it case-insensitively
     * with knownManufacturers. When called from the static block that list is still unassigned, so
     * the null check skips the loop.
     */
    private static void initManufacturer() {
        String manufacturer = Build.MANUFACTURER;
        if (null == manufacturer) {
            manufacturer = "UNKNOWN";
        } else {
            manufacturer = manufacturer.trim();
        }

        try {
            if(null != knownManufacturers && !TextUtils.isEmpty(manufacturer)) {
                for (String name : knownManufacturers) {
                    if (name.equalsIgnoreCase(manufacturer)) {
                        cache.put("Manufacturer", name);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.printException(ex);
        }

        // This put runs after the loop, so the cached value is always the trimmed manufacturer
        // string itself.
        cache.put("Manufacturer", manufacturer);
    }
}
