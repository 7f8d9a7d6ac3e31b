/*
 * Holds the SDK's runtime settings as one shared instance, filled from defaults, init options or a
 * JSON config document. updateFromJson parses the document into the fields through the setters.
 * saveRemoteConfig applies the document and writes it to the preference store under remote_config,
 * and loadLocalConfig replays a stored copy. pullFromServer starts a PullTimer whose PullTask
 * downloads the document and hands it to saveRemoteConfig; init must bind a PreferenceStore before
 * anything is saved.
 */
package analytics;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.text.TextUtils;

import analytics.util.JsonUtils;

import org.json.JSONObject;

/**
 * 远程配置参数管理类
 */
public class RemoteConfig {
    private String apiVersion;
    private AnalyticsConfig.Environment mode;
    private int runMode;
    private boolean disableSdk, disableLog;
    private int autoTrackMode;
    private int reportBulkSize;
    private int reportInterval;
    private int sessionInterval;
    /**
     * 32 MiB (32 × 1048576 bytes); resetDefaults restores the same default, and updateFromJson
     * uses it when the config omits maxCacheSize.
     */
    private long maxCacheSize = 32 * 1048576L;
    /**
     * -1 makes SdkConfig.getSdkReportUrl return null; any other value becomes that URL's x query
     * parameter.
     */
    private int sdkVersion;
    /**
     * Plays the same role for SdkConfig.getMergedSdkReportUrl; the default 0 still yields a URL,
     * since only -1 suppresses it.
     */
    private int mergedSdk;
    private String reportUrl;
    private String configUrl;
    private boolean backgroundReportable;
    /**
     * Bound by init; saveRemoteConfig writes through it, so it must be set before any config is
     * saved.
     */
    PreferenceStore preferences;
    /**
     * Only one pull runs at a time: pullFromServer cancels the previous timer before replacing it,
     * and cancelPull clears it.
     */
    private CountDownTimer pullTimer;

    public RemoteConfig() {
        this.resetDefaults();
    }

    /**
     * The instance is created on the first getInstance call, through class initialization, which
     * the JVM performs once.
     */
    private static class SingletonHolder {
        @SuppressLint("StaticFieldLeak")
        static final RemoteConfig instance = new RemoteConfig();
    }

    public static RemoteConfig getInstance() {
        return RemoteConfig.SingletonHolder.instance;
    }

    public static RemoteConfig init(PreferenceStore p) {
        RemoteConfig instance = RemoteConfig.getInstance();
        instance.preferences = p;
        return instance;
    }

    /**
     * apiVersion, runMode, reportUrl and configUrl are not touched here, so they keep their
     * earlier values (null or 0 right after construction).
     */
    private void resetDefaults() {
        this.mode = AnalyticsConfig.Environment.Track;
        this.disableLog = true;
        this.disableSdk = false;
        this.sdkVersion = -1;
        this.mergedSdk = 0;
        this.autoTrackMode = -1;
        this.reportInterval = 15000;
        this.sessionInterval = 30000;
        this.reportBulkSize = 100;
        this.maxCacheSize = 32 * 1048576L;
        this.backgroundReportable = true;
    }

    /**
     * With validate set, the buffer is applied first. It is persisted either way, even when
     * parsing failed, since updateFromJson only logs its errors.
     */
    final void saveRemoteConfig(String buffer, boolean validate) {

        try {
            this.isSdkDisabled();
            // With validate false the buffer is stored without being parsed, so it only takes
            // effect when loadLocalConfig later reads it back.
            if (validate) {
                this.updateFromJson(buffer);
                this.isSdkDisabled();
            }
            // The write is asynchronous; if init never bound a store, this line throws and the
            // exception is only logged.
            this.preferences.putStringAsync("remote_config", buffer);
        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    public void setMaxCacheSize(long maxCacheSize) {
        // Zero, negative or unchanged sizes are ignored; any other size is raised to at least 16
        // MiB, e.g. 8 MiB becomes 16 MiB while 64 MiB is kept.
        if (maxCacheSize > 0L && maxCacheSize != this.maxCacheSize) {
            this.maxCacheSize = Math.max(16777216L, maxCacheSize);
        }

    }

    public void setMergedSdk(int mergedSdk) {
        this.mergedSdk = mergedSdk;
    }

    public void setReportBulkSizeValue(int reportBulkSize) {
        this.reportBulkSize = reportBulkSize;
    }

    public void setReportIntervalValue(int reportInterval) {
        this.reportInterval = reportInterval;
    }

    public void setReportUrl(String url) {
        this.reportUrl = url;
    }

    void setMode(AnalyticsConfig.Environment mode) {
        this.mode = mode;
    }

    /**
     * runMode keeps the raw number; 0, 1 and 2 map to Product, Debug and Track, and any other
     * value leaves mode as it was.
     */
    public void setRunMode(int mode) {
        this.runMode = mode;
        if (mode == 0) {
            this.setMode(AnalyticsConfig.Environment.Product);
        } else if (mode == 1) {
            this.setMode(AnalyticsConfig.Environment.Debug);
        } else if (mode == 2) {
            this.setMode(AnalyticsConfig.Environment.Track);
        }
    }

    public void setSdkVersion(int v) {
        this.sdkVersion = v;
    }

    public void setSessionInterval(int interval) {
        this.sessionInterval = interval;
    }

    public void setApiVersion(String version) {
        this.apiVersion = version;
    }

    /**
     * Builds a snapshot of the settings for logging, with the version under v and the rest under
     * configs; runMode holds the mode name, not the raw runMode number.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("v", this.apiVersion);
            JSONObject settingsJson = new JSONObject();
            settingsJson.put("runMode", this.getRunModeName());
            settingsJson.put("autoTrackMode", this.autoTrackMode);
            settingsJson.put("disableLog", this.disableLog);
            settingsJson.put("disableSDK", this.disableSdk);
            settingsJson.put("sdk", this.sdkVersion);
            settingsJson.put("mergedSdk", this.mergedSdk);
            settingsJson.put("sessionInterval", this.sessionInterval);
            settingsJson.put("reportInterval", this.reportInterval);
            settingsJson.put("reportBulkSize", this.reportBulkSize);
            settingsJson.put("maxCacheSize", this.maxCacheSize);
            settingsJson.put("backgroundReportable", this.backgroundReportable);
            settingsJson.put("reportUrl", this.reportUrl);
            settingsJson.put("configUrl", this.configUrl);
            json.put("configs", settingsJson);
        } catch (Exception e) {
            Logger.printException(e);
        }

        return json;
    }

    /**
     * Expects an object with v and result, where result may be a nested object or a string holding
     * one, since optString turns either into text that is parsed again. Keys missing from result
     * fall back to the defaults below, some of which differ from resetDefaults (disableLog false,
     * runMode 1 meaning Debug). Without result, only apiVersion changes, defaulting to v2. A parse
     * error is logged and swallowed, and any fields already set stay set.
     */
    public void updateFromJson(String jsonString) {

        try {
            Logger.info("QA.Configure", "updateLocalConfig config:" + jsonString.toString());
            if (!TextUtils.isEmpty(jsonString)) {
                JSONObject json = new JSONObject(jsonString);
                this.setApiVersion(json.optString("v", "v2"));
                if (!TextUtils.isEmpty(json.optString("result"))) {
                    JSONObject configObject = new JSONObject(json.optString("result"));
                    Logger.info("QA.Configure", "updateLocalConfig configObject:" + configObject);
                    this.setRunMode(configObject.optInt("runMode", 1));
                    this.setDisableLog(configObject.optBoolean("disableLog", false));
                    this.setDisableSdk(configObject.optBoolean("disableSDK", false));
                    this.setAutoTrackMode(configObject.optInt("autoTrackMode", -1));
                    this.setSdkVersion(configObject.optInt("sdk", -1));
                    this.setMergedSdk(configObject.optInt("mergedSdk", 0));
                    this.setSessionInterval(configObject.optInt("sessionInterval", 30000));
                    this.setReportIntervalValue(configObject.optInt("reportInterval", 15000));
                    this.setReportBulkSizeValue(configObject.optInt("reportBulkSize", 100));
                    // The value goes through setMaxCacheSize, so 0 or a negative value keeps the
                    // current size and small values are raised to 16 MiB.
                    this.setMaxCacheSize(configObject.optInt("maxCacheSize", 32 * 1048576));

                    this.setBackgroundReportable(configObject.optBoolean("backgroundReportable", true));
                    this.setReportUrl(configObject.optString("reportUrl", ""));
                    this.setConfigUrl(configObject.optString("configUrl", ""));

                }
            }
            Logger.info("QA.Configure", "updateLocalConfig:\n" + JsonUtils.formatJson(this.toJson().toString()));
            Logger.info("QA.Configure", String.format("updateLocalConfig configObject 11 getMergedSdk" + this.getMergedSdk()));
            Logger.info("QA.Configure", String.format("updateLocalConfig configObject 12 getSdk" + this.getSdkVersion()));
        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    public boolean isBackgroundReportable() {

        return this.backgroundReportable;
    }

    public void setBackgroundReportable(boolean backgroundReportable) {
        this.backgroundReportable = backgroundReportable;
    }

    public void setConfigUrl(String url) {
        this.configUrl = url;
    }


    public void setDisableLog(boolean disable) {
        this.disableLog = disable;
    }

    public void setDisableSdk(boolean disable) {
        this.disableSdk = disable;
    }

    /**
     * Passes the value together with the disableSdk flag as it stands now; updateFromJson sets
     * disableSdk just before this call, so the new flag is the one passed.
     */
    public void setAutoTrackMode(int autoTrackMode) {
        AutoTrackManager.getInstance().configure(autoTrackMode, disableSdk);
    }

    // Derives the config URL from the data URL when none is given and appends the config version
    public final String getConfigUrl(String configUrl, String dataUrl) {
        if (TextUtils.isEmpty(configUrl)) {
            if (!TextUtils.isEmpty(dataUrl)) {
                // Example: the data URL h/a/track is cut at its last slash into
                // h/a/config/Android.conf; a data URL without any slash gives null.
                int index = dataUrl.lastIndexOf("/");
                if (index != -1)
                    configUrl = dataUrl.substring(0, index) + "/config/Android.conf";
                else
                    configUrl = null;
            } else {
                configUrl = null;
            }
        }

        if (!TextUtils.isEmpty(configUrl)) {
            String version = getApiVersion();
            // apiVersion stays null until updateFromJson runs, so before any config is parsed the
            // URL carries no version. Afterwards it reads e.g. h/a/config/Android.conf?v=v2, or
            // ends in &v=v2 when a query already exists.
            if (!TextUtils.isEmpty(version)) {
                if (configUrl.contains("?"))
                    configUrl += "&v=" + version;
                else
                    configUrl += "?v=" + version;
            }
            Logger.info("QA.Configure", "Android remote config url:" + configUrl);
        }

        return configUrl;
    }

    public long getCappedCacheSize() {
        try {
            // Caps the size at 128 MiB: e.g. 256 MiB reads as 128 MiB, while 64 MiB is returned as
            // is.
            return Math.min(134217728L, this.maxCacheSize);
        } catch (Exception e) {
            Logger.printException(e);
        }

        return 32 * 1048576L;
    }

    public int getMergedSdk() {
        return this.mergedSdk;
    }

    public int getReportBulkSize() {
        return this.reportBulkSize;
    }

    public int getReportInterval() {
        return this.reportInterval;
    }


    public String getRunModeName() {
        return this.mode.toString();
    }

    public int getSdkVersion() {
        return this.sdkVersion;
    }

    public String getApiVersion() {
        return this.apiVersion;
    }

    boolean isDebugMode() {
        return this.mode.equals(AnalyticsConfig.Environment.Debug);
    }

    public boolean isLogDisabled() {
        return this.disableLog;
    }

    public boolean isSdkDisabled() {
        return this.disableSdk;
    }

    boolean isProduction() {
        return this.mode.equals(AnalyticsConfig.Environment.Product);
    }

    /**
     * Replays a config read from storage; empty input is ignored, and unlike saveRemoteConfig
     * nothing is written back.
     */
    protected void loadLocalConfig(String jsonString) {
        try {
            if (!TextUtils.isEmpty(jsonString)) {
                updateFromJson(jsonString);
            }
        } catch (Exception e) {
            Logger.printException(e);
        }

    }

    /**
     * A null argument restores the defaults. Otherwise each option overrides one field: batch
     * count goes to sdkVersion, batch size to mergedSdk, and a non-positive cache size is ignored
     * by setMaxCacheSize.
     */
    public void applyInitOptions(AnalyticsConfig options) {
        if (options == null) {
            this.resetDefaults();
        } else {
            this.setMode(options.getEnvironment());
            this.setSessionInterval(options.getTimeout());
            this.setBackgroundReportable(options.isEnabled());
            this.setMaxCacheSize(options.getMaxCacheSize());
            this.setSdkVersion(options.getBatchCount());
            this.setMergedSdk(options.getBatchSize());
        }
        Logger.info("QA.Configure", "loadInitOptions:" + this.toString());

    }

    /**
     * Polls for 2 minutes with a tick every 30 seconds; PullTask stops the timer early once the
     * server answers 200, 304 or 404.
     */
    protected void pullFromServer(String dataUrl, String configURLString) {
        Logger.info("QA.Configure", "pullFromServer configUrl:" + configURLString);
        if (this.pullTimer != null) {
            this.pullTimer.cancel();
            this.pullTimer = null;
        }
        // Argument order matters: PullTimer takes the config URL before the data URL, the reverse
        // of this method's parameters.
        this.pullTimer = new PullTimer(this, 2 * 60 * 1000L, 30 * 1000L, configURLString, dataUrl);
        this.pullTimer.start();
    }

    protected void cancelPull() {
        try {
            if (this.pullTimer != null) {
                this.pullTimer.cancel();
            }
        } catch (Exception e) {
            Logger.printException(e);
        } finally {
            this.pullTimer = null;
        }

    }

    @Override
    public String toString() {
        return "{ v=" + this.apiVersion + ", sdk=" + this.sdkVersion + ", mergedSdk=" + this.mergedSdk +
                ", runMode=" + this.getRunModeName() + ", disableLog=" + this.disableLog + ", disableSDK=" + this.disableSdk +
                ", autoTrackMode=" + this.autoTrackMode + ",  sessionInterval=" + this.sessionInterval + ",   reportInterval=" + this.reportInterval
                + ", reportBulkSize=" + this.reportBulkSize + ", backgroundReportable=" + this.backgroundReportable + ", maxCacheSize=" + this.maxCacheSize +
                ", reportUrl=" + reportUrl+ ", configUrl=" + configUrl +  "}";
    }

}
