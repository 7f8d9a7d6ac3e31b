package analytics;

import analytics.util.CodecUtils;

public class AnalyticsConfig {
    
    public enum Environment{
        Product,
        Debug,
        Track
    }
    private String appKey;
    private String secretKey;
    private boolean enabled;
    private int batchSize;
    private Environment environment;
    private int maxCacheSize;
    private int batchCount;
    private int timeout;
    private boolean debugMode;

    public AnalyticsConfig(String key, String secret, Environment environment) {
        this.environment = environment;
        maxCacheSize = 32 * 1024 * 1024;
        timeout = 30 * 1000;
        enabled = true;
        debugMode = false;

        try {
            if (key != null && key.length() > 0) {
                appKey = key;
            }else if (environment == Environment.Product){
                appKey = CodecUtils.decryptDes("","");
            }else{
                appKey = CodecUtils.decryptDes("","");
            }


            if (secret != null && secret.length() > 0) {
                secretKey = secret;
            }else {
                if (environment == Environment.Product){
                    secretKey = CodecUtils.decryptDes("","");
                }else{
                    secretKey = CodecUtils.decryptDes("","");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getSecretKey() {
        return secretKey;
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

    public String getAppKey() {
        return appKey;
    }

    public int getTimeout() {
        return timeout;
    }

}
