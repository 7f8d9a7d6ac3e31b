/*
 * A process-wide singleton that reads the device's two IMEI values through ImeiUtils and returns
 * them together in a ProviderInfo, first slot as primary.
 */
package settings;

import android.content.Context;

import analytics.util.ImeiUtils;

/**
 * Reads the device's phone ids: the first slot's IMEI as primary, the second slot's as fallback.
 */
public class SettingsProvider {
    private static final SettingsProvider instance = new SettingsProvider();
    private Context context;

    public static SettingsProvider instance() {
        return instance;
    }

    /**
     * Call before info, which otherwise hands a null context to ImeiUtils; the application context
     * is kept and the same instance returned for chaining.
     */
    public SettingsProvider withContext(Context context) {
        this.context = context.getApplicationContext();
        return this;
    }

    public ProviderInfo info() {
        return new ProviderInfo(ImeiUtils.getImei(context), ImeiUtils.getImeiSecond(context));
    }

    public static class ProviderInfo {
        public final String primary;
        public final String fallback;

        ProviderInfo(String primary, String fallback) {
            this.primary = primary;
            this.fallback = fallback;
        }
    }
}
