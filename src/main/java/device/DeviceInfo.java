package device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Map;
import java.util.TreeMap;

import app.device.DeviceIdUtils;
import app.device.HashUtils;

/**
 * Device fingerprint for DeviceIdUtils: the build fields and the Android id, hashed. A device is
 * identifiable when it reports a usable Android id.
 */
public class DeviceInfo {
    private boolean skipCollect;
    private String androidId;
    private String deviceHash;

    /**
     * Leaves out the fields that need a runtime permission (the hardware serial).
     */
    public void setSkipCollect(boolean skipCollect) {
        this.skipCollect = skipCollect;
    }

    /**
     * Reads the fields and hashes them; when out is given, the fields are copied into it.
     */
    public void collect(Context context, Map<String, String> out) {
        Map<String, String> fields = new TreeMap<String, String>();
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        fields.put("androidId", String.valueOf(androidId));
        fields.put("board", Build.BOARD);
        fields.put("brand", Build.BRAND);
        fields.put("device", Build.DEVICE);
        fields.put("fingerprint", Build.FINGERPRINT);
        fields.put("hardware", Build.HARDWARE);
        fields.put("manufacturer", Build.MANUFACTURER);
        fields.put("model", Build.MODEL);
        if (!skipCollect && DeviceIdUtils.hasPermission(context, "android.permission.READ_PHONE_STATE")) {
            try {
                fields.put("serial", Build.getSerial());
            } catch (Exception e) {
                // The serial then stays out of the hash.
            }
        }
        deviceHash = HashUtils.md5Hex(fields.toString());
        if (out != null) {
            out.putAll(fields);
        }
    }

    /**
     * 9774d56d682e549c is the Android id that many devices of one early release share.
     */
    public boolean isIdentifiable() {
        return androidId != null && androidId.length() >= 5 && !"9774d56d682e549c".equals(androidId);
    }

    public String getDeviceHash() {
        return deviceHash;
    }
}
