package storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The device-id key-value store: a private preferences file of its own, apart from the SDK's and
 * DeviceIdUtils' preferences, so an id survives the loss of either.
 */
public class KeyValueStore {

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("_kv_store_", Context.MODE_PRIVATE);
    }

    public static String read(Context context, String key, String defaultValue) {
        return store(context).getString(key, defaultValue);
    }

    public static void write(Context context, String key, String value) {
        store(context).edit().putString(key, value).commit();
    }

    public static String readImei(Context context) {
        return read(context, "imei", null);
    }

    public static void writeImei(Context context, String imei) {
        write(context, "imei", imei);
    }
}
