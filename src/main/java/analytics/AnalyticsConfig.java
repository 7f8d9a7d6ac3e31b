/*
 * Holds analytics settings fixed at construction: the data and config endpoints, the environment,
 * and the cache, timeout and switch values that callers read through getters. A non-empty URL
 * argument is kept as given. Otherwise the URL comes from CodecUtils.decryptDes, with a separate
 * call for each environment case.
 */
package analytics;

import analytics.util.CodecUtils;

public class AnalyticsConfig {
    
    public enum Environment{
        Product,
        Debug,
        Track
    }
    private String dataUrl;
    private String configUrl;
    private boolean enabled;
    private int batchSize;
    private Environment environment;
    private int maxCacheSize;
    private int batchCount;
    private int timeout;
    private boolean debugMode;

    public AnalyticsConfig(String dataUrl, String configUrl, Environment environment) {
        this.environment = environment;
        // 32 * 1024 * 1024 = 33,554,432, returned unchanged by getMaxCacheSize.
        maxCacheSize = 32 * 1024 * 1024;
        // 30 * 1000 = 30,000, returned unchanged by getTimeout.
        timeout = 30 * 1000;
        enabled = true;
        debugMode = false;

        // Any exception from decryption is printed and swallowed, so the object is still built.
        // dataUrl is set before configUrl, so a failure on dataUrl also leaves configUrl null.
        try {
            // Null and empty strings both fall through to the environment-based default.
            if (dataUrl != null && dataUrl.length() > 0) {
                this.dataUrl = dataUrl;
            }else if (environment == Environment.Product){
                this.dataUrl = CodecUtils.decryptDes("","");
            }else{
                this.dataUrl = CodecUtils.decryptDes("","");
            }


            if (configUrl != null && configUrl.length() > 0) {
                this.configUrl = configUrl;
            }else {
                if (environment == Environment.Product){
                    this.configUrl = CodecUtils.decryptDes("","");
                }else{
                    this.configUrl = CodecUtils.decryptDes("","");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getConfigUrl() {
        return configUrl;
    }

    public boolean isLogEnabled() {
        return debugMode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public int getMaxCacheSize() {
        return maxCacheSize;
    }

    public int getBatchSize(){
        return  batchSize;
    }

    public Environment getEnvironment() {
        return this.environment;
    }

    public int getBatchCount() {
        return batchCount;
    }

    public String getDataUrl() {
        return dataUrl;
    }

    public int getTimeout() {
        return timeout;
    }

}
