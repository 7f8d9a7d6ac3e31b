/*
 * Central configuration for the analytics SDK as one shared instance. init attaches a Context, a
 * PreferenceStore and the shared RemoteConfig, and must come before most other calls, because
 * settings and preference are mostly used without null checks. Bundle values and AnalyticsConfig
 * options are pushed into RemoteConfig, while this class keeps the URLs, the device identity, four
 * property buckets and cached device info. First day, distinct id and the stored config live in
 * the preference store, and report URLs are built from the base URL plus RemoteConfig numbers.
 */
package analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.device.DeviceIdUtils;
import analytics.util.JsonUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 配置数据管理类
 */
public class SdkConfig {
    /**
     * Static, so the id resolved by loadBundleConfig, resetDistinctId or getDistinctId is shared
     * by every instance and reused as the cached distinct id.
     */
    public static String androidId;
    private String accountId;
    private String urlParam;
    private int maxLength = 14;
    Boolean showDebugInfoView = true;
    private String baseUrl;
    private String configUrl;
    RemoteConfig settings;
    PreferenceStore preference;
    /**
     * Set from the bundle; when true, pullRemoteConfig starts no polling.
     */
    private boolean disableDefaultRemoteConfig = false;
    /**
     * Null until buildDeviceInfo runs; getDeviceInfo returns it as is, and getUserAgent falls back
     * to PreferenceStore while it is null.
     */
    private Map<String, Object> deviceInfo = null;
    /**
     * Created lazily by isFirstDay or recordFirstDay with the pattern yyyy-MM-dd, so both store
     * and compare the same day format.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Four property buckets, selected by the type names REQUEST, EVENT, PROPERTY and
     * COMMONPROPERTY in the methods below.
     */
    private JSONObject requestJson = new JSONObject(), eventJson = new JSONObject(), propertyJson = new JSONObject(), commonPropertyJson = new JSONObject();
    private TimeUnit timeUnit = TimeUnit.MILLISECONDS;
    private long maxInterval, minInterval;
    boolean disableTrackDeviceId = false;
    boolean reportInBackground = true;
    private boolean heatMapSslCheck = true;
    private String mainProcessName = null;
    private Context context;


    SdkConfig() {
    }

    private static class SingletonHolder {
        @SuppressLint("StaticFieldLeak")
        static final SdkConfig instance = new SdkConfig();
    }

    public static SdkConfig getInstance() {
        return SingletonHolder.instance;
    }

    public static SdkConfig init(Context context) {
        SdkConfig instance = SingletonHolder.instance;
        instance.attachContext(context);
        return instance;
    }

    /**
     * Returns true when no first day is stored yet, when the stored day equals today's date
     * formatted with the default locale and time zone, or when formatting fails. It returns false
     * once the stored day differs from today.
     */
    public boolean isFirstDay() {
        String dateString = preference.getString("first_day");
        if (dateString == null) {
            return true;
        }

        try {
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            }
            return dateString.equals(dateFormat.format(System.currentTimeMillis()));
        } catch (Exception ex) {
            Logger.printException(ex);
            return true;
        }
    }

    public boolean isDebugOutput() {
        return false;
    }


    /**
     * Reads the RemoteConfig flag, not the reportInBackground field set from the bundle.
     */
    public boolean isReportInBackground() {
        return settings.isBackgroundReportable();
    }

    public boolean isSdkDisabled() {
        if (settings != null) {
            return settings.isSdkDisabled();
        }
        return false;
    }

    /**
     * Interval and bulk size go through setReportInterval and setReportBulkSize, so bundle values
     * below 5000 ms or 100 are raised to those floors; e.g. 1000 becomes 5000. Logging defaults to
     * on unless the mode is Product. The runtime process name wins over the bundle's
     * MainProcessName, which is read only when none is found. Finally the Android id is refreshed
     * and persisted as distinct_id.
     */
    public void loadBundleConfig(Bundle configBundle) {
        Logger.info("QA.Config", "qingluansdk init -> loadBundleConfig configBundle");
        setLogEnabled(configBundle.getBoolean("com.alrorex.qignluan.analytics.EnableLogging", !settings.isProduction()));
        showDebugInfoView = configBundle.getBoolean("com.alrorex.qignluan.analytics.ShowDebugInfoView", true);
        int interval = configBundle.getInt("com.alrorex.qignluan.analytics.ReportInterval", 15000);
        int bulkSize = configBundle.getInt("com.alrorex.qignluan.analytics.ReportBulkSize", 100);
        setReportInterval(interval);
        setReportBulkSize(bulkSize);
        disableDefaultRemoteConfig = configBundle.getBoolean("com.alrorex.qignluan.analytics.DisableDefaultRemoteConfig", false);
        reportInBackground = configBundle.getBoolean("com.alrorex.qignluan.analytics.ReportInBackground", true);
        heatMapSslCheck = configBundle.getBoolean("com.alrorex.qignluan.analytics.HeatMapSSLCertificateCheck", true);
        String processName = DeviceInfo.getProcessName(context);
        if (TextUtils.isEmpty(processName))
            mainProcessName = configBundle.getString("com.alrorex.qignluan.analytics.MainProcessName");
        else
            mainProcessName = processName;

        disableTrackDeviceId = configBundle.getBoolean("com.alrorex.qignluan.analytics.DisableTrackDeviceId", false);
        androidId = DeviceInfo.getAndroidId(context);
        resetDistinctId();
        Logger.info("QA.Config", "loadBundleConfig... get.CurrentDistinctId:" + getDistinctId());
    }

    /**
     * options must be non-null: applyInitOptions tolerates null, but the URL reads below do not.
     * The final log setting follows only the environment, with Product turning logs off and any
     * other environment turning them on.
     */
    public void initWithOptions(AnalyticsConfig options) {
        settings.applyInitOptions(options);
        this.baseUrl = options.getDataUrl();
        this.configUrl = options.getConfigUrl();
        setLogEnabled(options.isLogEnabled());
        if (options.getEnvironment() == AnalyticsConfig.Environment.Product) {
            setLogEnabled(false);
        } else {
            setLogEnabled(true);
        }
        Logger.info("QA.Config", "initPreferConfigWithOptions and context");
    }

    /**
     * Reads the document that saveRemoteConfig stored under remote_config and reapplies it;
     * RemoteConfig.loadLocalConfig skips a missing value.
     */
    protected void loadLocalConfig() {
        try {
            String config = preference.getString("remote_config");
            Logger.info("QA.Config", "Config loadLocalConfigure data:" + config);
            settings.loadLocalConfig(config);
        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    public boolean isLogEnabled() {
        if (settings != null) {
            return !settings.isLogDisabled();
        }
        return false;
    }


    /**
     * Polling is skipped when the bundle disabled it; otherwise RemoteConfig polls using the URLs
     * that initWithOptions set.
     */
    protected void pullRemoteConfig() {
        Logger.info("QA.Config", "pullRemoteConfigure mDisableDefaultRemoteConfig:" + disableDefaultRemoteConfig);
        if (!disableDefaultRemoteConfig) settings.pullFromServer(baseUrl, configUrl);
    }

    /**
     * Unknown types are ignored; a null type throws, since switching on a null String raises
     * NullPointerException.
     */
    public void removeProperty(String type, String property) {
        switch (type) {
            case "REQUEST":
                requestJson.remove(property);
                break;
            case "EVENT":
                eventJson.remove(property);
                break;
            case "PROPERTY":
                propertyJson.remove(property);
                break;
            case "COMMONPROPERTY":
                commonPropertyJson.remove(property);
                break;
        }
    }

    /**
     * Ids shorter than 5 characters count as unusable. It tries the system Android id, then
     * DeviceIdUtils.getDeviceId, and stores the result as distinct_id asynchronously.
     */
    public void resetDistinctId() {
        try {
            Logger.info("QA.Config", "resetCurrentDistinctId mAndroidId:" + androidId);
            // Example: an id of abc has 3 characters, so it is fetched again from the system.
            if (TextUtils.isEmpty(androidId) || androidId.length() < 5) {
                androidId = DeviceInfo.getAndroidId(this.context);
                Logger.info("QA.Config", "resetCurrentDistinctId  isEmpty reget mAndroidId:" + androidId);
            }
            if (TextUtils.isEmpty(androidId) || androidId.length() < 5) {
                // This last fallback is stored without a length check.
                androidId = DeviceIdUtils.getDeviceId(context);
            }
            preference.putStringAsync("distinct_id", androidId);
        } catch (Exception e) {
            Logger.printException(e);
        }
    }


    protected void cancelPull() {
        settings.cancelPull();
    }

    /**
     * Encodes with URLEncoder in UTF-8 when asked, and getUrlParam(true) undoes it; an encoding
     * failure leaves the previous value.
     */
    public void setParam(String param, boolean encode) {
        try {
            if (encode) {
                this.urlParam = URLEncoder.encode(param, "UTF-8");
            } else {
                this.urlParam = param;
            }
        } catch (Exception e) {
            Logger.printException(e);
        }
    }


    public void setAccountId(String account_id) {

        this.accountId = account_id;
    }

    public void setIntervals(long min, long max) {

        this.minInterval = min;
        this.maxInterval = max;
    }


    /**
     * Raises sizes below 100 to 100: e.g. 20 becomes 100, while 500 stays 500.
     */
    public void setReportBulkSize(int size) {
        this.settings.setReportBulkSizeValue(Math.max(100, size));
    }

    /**
     * Raises intervals below 5000 ms to 5000; e.g. 1000 becomes 5000.
     */
    public void setReportInterval(int interval) {

        this.settings.setReportIntervalValue(Math.max(5000, interval));
    }

    /**
     * Short keys hold the SDK label and version, OS, device, app version, carrier, CPU cores, user
     * agent and emulator flag. di holds the Android id only when tracking it is allowed and the id
     * is non-empty. The map is wrapped read-only and cached for getDeviceInfo and getUserAgent.
     */
    protected Map<String, Object> buildDeviceInfo() {
        final Map<String, Object> deviceInfo = new HashMap<String, Object>();
        deviceInfo.put("l", "ANDROID_QAWD_SDK");
        deviceInfo.put("lv", "1.2.0");
        deviceInfo.put("os", DeviceInfo.getCache().get("OS"));
        deviceInfo.put("ov", DeviceInfo.getCache().get("OSVersion"));
        deviceInfo.put("mf", DeviceInfo.getCache().get("Manufacturer"));
        deviceInfo.put("md", DeviceInfo.getCache().get("Device"));
        deviceInfo.put("av", DeviceInfo.getAppVersion(context));
        deviceInfo.put("ca", DeviceInfo.getCarrier(context));
        if (!disableTrackDeviceId && !TextUtils.isEmpty(androidId)) {
            deviceInfo.put("di",
                    androidId);
        }
        deviceInfo.put("cpu", DeviceInfo.getCache().get("CPUCores"));
        deviceInfo.put("ua", PreferenceStore.getUserAgent(context));
        deviceInfo.put("is", DeviceInfo.isEmulator(context));
        this.deviceInfo = Collections.unmodifiableMap(deviceInfo);
        return this.deviceInfo;
    }


    /**
     * Passes the incoming properties and the chosen bucket to JsonUtils.formatDates; unknown types
     * do nothing.
     */
    public void mergeProperties(String propertyType, JSONObject properties) {
        switch (propertyType) {
            case "REQUEST":
                JsonUtils.formatDates(properties, requestJson);
                break;
            case "EVENT":
                JsonUtils.formatDates(properties, eventJson);
                break;
            case "PROPERTY":
                JsonUtils.formatDates(properties, propertyJson);
                break;
            case "COMMONPROPERTY":
                JsonUtils.formatDates(properties, commonPropertyJson);
                break;
        }
    }


    /**
     * Writes today's date only when no first day is stored, so the first recorded day is kept on
     * later runs.
     */
    public void recordFirstDay() {
        String firstDay = preference.getString("first_day");
        Logger.logLifecycle("QA.Config", String.format("mPreference get STR_FIRST_DAY:%s", firstDay));
        if (firstDay == null) {
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            }
            String dateFormatString = dateFormat.format(System.currentTimeMillis());
            preference.putStringAsync("first_day", dateFormatString);
        }
    }

    /**
     * Replaces the bucket with a new object, so references obtained earlier from
     * getPropertiesByType keep the old contents.
     */
    public void clearProperties(String type) {
        switch (type) {
            case "REQUEST":
                requestJson = new JSONObject();
                break;
            case "EVENT":
                eventJson = new JSONObject();
                break;
            case "PROPERTY":
                propertyJson = new JSONObject();
                break;
            case "COMMONPROPERTY":
                commonPropertyJson = new JSONObject();
                break;
        }
    }

    public void setLogEnabled(boolean enable) {
        settings.setDisableLog(!enable);
    }

    public String describeSettings() {
        return settings.toString() ;
    }


    /**
     * With decode set and no parameter stored, URLDecoder.decode throws on null; the exception is
     * logged and null is returned.
     */
    public String getUrlParam(boolean decode) {
        try {
            if (decode) {
                return URLDecoder.decode(urlParam, "UTF-8");
            } else {
                return urlParam;
            }
        } catch (Exception e) {
            Logger.printException(e);
        }
        return null;
    }


    // Falls back from the Android id to the stored distinct id, then to a generated device id
    public String getDistinctId() {
        try {
            // The fallbacks run only when the cached id is empty, and unlike resetDistinctId, a
            // short id is returned as is. Whatever is found is cached in the static androidId.
            if (TextUtils.isEmpty(androidId)) {
                androidId = DeviceInfo.getAndroidId(context);
                if (androidId == null || TextUtils.isEmpty(androidId)) {
                    String tmpDistinctId = preference.getString("distinct_id");
                    Logger.info("QA.Config", String.format("get.CurrentDistinctId mAndroidId:%s  data:%s", androidId, tmpDistinctId));
                    androidId = tmpDistinctId;
                }
                if (androidId == null || TextUtils.isEmpty(androidId)) {
                    androidId = DeviceIdUtils.getDeviceId(context);
                }
            }
        } catch (Exception e) {
            Logger.printException(e);
            // A fresh random value is made on each failure and is not stored, so repeated failures
            // give different ids.
            return "randomUUID" + UUID.randomUUID().toString();
        }
        return androidId;
    }

    public Map<String, Object> getDeviceInfo() {

        return this.deviceInfo;
    }

    public JSONObject createEmptyProperties(String s) {
        return new JSONObject();
    }

    public String getAccountId() {

        return accountId;
    }

    /**
     * Lazily binds the store if init has not done so, but getLoginId and the other readers use the
     * field directly.
     */
    public PreferenceStore getPreference() {
        if (preference == null) {
            preference = PreferenceStore.getInstance(context);
        }
        return preference;
    }

    public long getMaxInterval() {
        return maxInterval;
    }

    public String getLoginId() {
        return preference.getString("login_id");
    }

    public long getMinInterval() {
        return minInterval;
    }

    public long getMaxCacheSize() {
        return settings.getCappedCacheSize();
    }

    /**
     * Example: mergedSdk 0 with the base URL h/track gives h/track?x=0, and -1 gives null.
     */
    public String getMergedSdkReportUrl() {
        int mergedSdkTemp = settings.getMergedSdk();
        Logger.info("QA.Config", "getMergedSdkReportUrl getMergedSdk:" + mergedSdkTemp);
        if (-1 == mergedSdkTemp) {
            return null;
        }
        return baseUrl + String.format("?x=%d", mergedSdkTemp);
    }

    public int getReportBulkSize() {
        return settings.getReportBulkSize();
    }

    public int getReportInterval() {
        return settings.getReportInterval();
    }

    public String getRunMode() {
        return settings.getRunModeName();
    }

    /**
     * Uses the same scheme with sdkVersion, whose default is -1, so no URL is returned until a
     * config or options set it.
     */
    public String getSdkReportUrl() {
        int sdkTemp = settings.getSdkVersion();
        if (-1 == sdkTemp) {
            return null;
        }
        return baseUrl + String.format("?x=%d", sdkTemp);
    }

    /**
     * Returns the live bucket, so callers' changes are kept; for an unknown type, the new empty
     * object returned is not stored anywhere.
     */
    public JSONObject getPropertiesByType(String type) {
        switch (type) {
            case "REQUEST":
                return requestJson;
            case "EVENT":
                return eventJson;
            case "PROPERTY":
                return propertyJson;
            case "COMMONPROPERTY":
                return commonPropertyJson;
        }
        return new JSONObject();
    }

    public TimeUnit getTimeUnit() {

        return this.timeUnit;
    }

    public String getUserAgent() {
        String ua = "";
        try {
            if (deviceInfo != null) {
                ua = (String) deviceInfo.get("ua");
            }
            if (TextUtils.isEmpty(ua)) {
                ua = PreferenceStore.getUserAgent(context);
            }
        } catch (Exception e) {
            Logger.printException(e);
        }
        return ua;
    }

    /**
     * RemoteConfig.init binds this same store, so saved settings persist where loadLocalConfig
     * later reads them.
     */
    public void attachContext(Context context) {
        this.context = context;
        preference = PreferenceStore.getInstance(context);
        settings = RemoteConfig.init(preference);
    }

    public boolean isDebugMode() {
        return settings.isDebugMode();
    }


}
