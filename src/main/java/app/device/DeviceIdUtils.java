package app.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import storage.KeyValueStore;
import analytics.SdkConfig;
import settings.SettingsProvider;
import device.DeviceInfo;

import java.io.File;
import java.util.UUID;

public class DeviceIdUtils {

    /**
     * Lookup order is external-storage directory name, key-value store, shared preferences, then a
     * new id; the result is written back to all three.
     */
    public static String getDeviceId(Context context) {
        // 从外部存储目录拿
        String value = readOrCreateId(context, false);
        if (HashUtils.isBlank(value)) {
            value = KeyValueStore.read(context, "deviceId", "");
        }
        final SharedPreferences preferences = context.getSharedPreferences("_WeDefend_", Context.MODE_PRIVATE);
        if (value == null || value.trim().length() == 0) {
            // 从SharePreference拿
            value = preferences.getString("deviceId", "");
        }
        try {
            if (HashUtils.isBlank(value)) {
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.setSkipCollect(true);
                deviceInfo.collect(context, null);
                // Identifiable devices get the directory-based random id, others the device hash,
                // with a random id when that hash is null.
                if (deviceInfo.isIdentifiable()) {
                    value = readOrCreateId(context, true);
                } else {
                    value = deviceInfo.getDeviceHash();
                }
                if (value == null) {
                    value = readOrCreateId(context, true);
                }
            } else {
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.setSkipCollect(true);
                deviceInfo.collect(context, null);
                // A stored value equal to the device hash is swapped for the directory-based id,
                // created if none exists.
                if (deviceInfo.isIdentifiable() && deviceInfo.getDeviceHash().equals(value)) {
                    value = readOrCreateId(context, true);
                }
            }
        } catch (Exception error) {
            if (SdkConfig.getInstance().isLogEnabled()) {
                error.printStackTrace();
            }
        }

        // Both stores get the same value so later calls skip collection.
        KeyValueStore.write(context, "deviceId", value);
        preferences.edit().putString("deviceId", value).commit();

        try {
            if (hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                for (String str : new String[]{"Pictures/.wolaidai", "systemw/window/defend/config"}) {
                    File deviceIdDir = new File(Environment.getExternalStorageDirectory(), str);
                    try {
                        // The id lives on as a sub-directory name, which readOrCreateId lists to
                        // recover it.
                        new File(deviceIdDir, value).mkdirs();
                    } catch (Exception th) {
                        if (SdkConfig.getInstance().isLogEnabled()) {
                            th.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception th) {
        }
        return value;
    }

    @SuppressLint("MissingPermission")
    public static String getImei(Context context) {
        // A cached value is returned as is; otherwise lookup needs phone-state permission and a
        // target SDK below Q.
        String imei = KeyValueStore.readImei(context);
        if (imei == null || imei.trim().length() == 0) {
            if (hasPermission(context, "android.permission.READ_PHONE_STATE") && context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.Q) {
                try {
                    SettingsProvider.ProviderInfo info = SettingsProvider.instance().withContext(context).info();
                    if (info.primary != null && info.primary.trim().length() > 0) {
                        imei = info.primary;
                    } else {
                        imei = info.fallback;
                    }
                } catch (Exception unused) {
                }
                if (HashUtils.isBlank(imei)) {
                    imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                }
                KeyValueStore.writeImei(context, imei);
            }
        }
        return imei;
    }

    public static boolean hasPermission(Context context, String permission) {
        // API 22 and below grant permissions at install time, so no runtime check is made.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return true;
        }
        try {
            return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            if (SdkConfig.getInstance().isLogEnabled()) {
                e.printStackTrace();
            }
        }
        return true;
    }

    // The id is stored as the name of a sub-directory in one of the external storage folders.
    private static String readOrCreateId(Context context, boolean canCreateNewId) {
        String id = "";
        File deviceIdDir;
        if (hasPermission(context, "android.permission.READ_EXTERNAL_STORAGE")) {
            // The first folder holding any entry wins, so the Pictures folder takes precedence.
            for (String str : new String[]{"Pictures/.wolaidai", "systemw/window/defend/config"}) {
                deviceIdDir = new File(Environment.getExternalStorageDirectory(), str);
                if (deviceIdDir.exists()) {
                    String[] idFileNames = deviceIdDir.list();
                    if (idFileNames != null && idFileNames.length > 0) {
                        // With several entries, whichever File.list returns first is used; its
                        // order is unspecified.
                        id = idFileNames[0];
                        break;
                    }
                }
            }
        }
        if (canCreateNewId && HashUtils.isBlank(id)) {
            // A new id is 32 lowercase hex characters, the MD5 of a random UUID string.
            id = HashUtils.md5Hex(UUID.randomUUID().toString());
            if (hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                for (String str : new String[]{"Pictures/.wolaidai", "systemw/window/defend/config"}) {
                    deviceIdDir = new File(Environment.getExternalStorageDirectory(), str);
                    try {
                        new File(deviceIdDir, id).mkdirs();
                    } catch (Exception th) {
                        if (SdkConfig.getInstance().isLogEnabled()) {
                            th.printStackTrace();
                        }
                    }
                }
            }
        }
        return id;
    }

}
