/*
 * Reads a device identifier for SIM slot 0 or slot 1, returning "" when the READ_PHONE_STATE
 * permission is missing. On API 26 and above it calls getImei by reflection; on older releases it
 * reads a system property. If that yields nothing, it tries the public getDeviceId(int) and then
 * the same method by reflection, and it accepts that fallback only when it is at least 15
 * characters long. Each lookup catches its own exceptions and logs them, leaving an empty result.
 */
package analytics.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;

public class ImeiUtils {

    private static String getDeviceIdWithFallback(Context context, int slotId) {
        // The system call may return "" or null; TextUtils.isEmpty treats both as missing, so
        // reflection is tried next.
        String result = getDeviceIdFromSystemApi(context, slotId);
        if (TextUtils.isEmpty(result)) {
            result = getDeviceIdByReflect(context, slotId);
        }
        return result;
    }

    private static String getDeviceIdByReflect(Context context, int slotId) {
        String result = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            Method method = tm.getClass().getMethod("getDeviceId", int.class);
            // A null return makes toString throw; the catch then leaves result as "".
            result = method.invoke(tm, slotId).toString();
        } catch (Exception e) {
            Log.d("ImeiUtils", "getDeviceIdByReflect exception");
        }

        return result;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    private static String getDeviceIdFromSystemApi(Context context, int slotId) {
        String result = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId(int) exists only from API 23, so on older releases this step leaves
            // result as "".
            if (tm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                result = tm.getDeviceId(slotId);
            }
        } catch (Exception e) {
            Log.d("ImeiUtils", "getDeviceIdFromSystemApi exception");
        }

        return result;
    }

    private static String getImeiOnly(Context context, int slotId) {
        // Checked first, so without the permission no TelephonyManager call is attempted.
        int ret = androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE");
        if (ret != PackageManager.PERMISSION_GRANTED) {
            Log.d("ImeiUtils", "to use getImeiOnly please granted READ_PHONE_STATE permission first");
            return "";
        }
        String result = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Method method = tm.getClass().getMethod("getImei", int.class);
                    result = (String) method.invoke(tm, slotId);
                } else {
                    // The property lookup ignores slotId, so on these releases slot 1 gets the
                    // same value as slot 0.
                    result = getSystemProperty("ril.gsm.imei");
                }
            }
        } catch (Exception e) {
            Log.d("ImeiUtils", "getImeiOnly exception");
        }

        if (TextUtils.isEmpty(result)) {
            String imei = getDeviceIdWithFallback(context, slotId);
            // Fallback values shorter than 15 characters are dropped, and result keeps its earlier
            // empty value, which can be null if the reflected getImei returned null.
            if (!TextUtils.isEmpty(imei) && imei.length() >= 15) {
                result = imei;
            }
        }

        return result;
    }

    public static String getImei(Context context) {
        return getImeiOnly(context, 0);
    }

    public static String getImeiSecond(Context context) {
        return getImeiOnly(context, 1);
    }

    private static String getSystemProperty(String propName) {
        String result = "";
        try {
            Class<?> classType = Class.forName("android.os.SystemProperties");
            Method method = classType.getMethod("get", String.class, String.class);
            // The receiver is ignored because the method is static; the "" argument is the value
            // returned when the property is unset.
            result = (String) method.invoke(classType, propName, "");
        } catch (Exception e) {
            Log.d("ImeiUtils", "getSystemPropertyByReflect exception");
        }

        return result;
    }
}
