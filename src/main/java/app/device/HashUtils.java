package app.device;

import java.security.MessageDigest;

import analytics.SdkConfig;

public class HashUtils {

    public static boolean isBlank(String source) {
        return source == null || source.trim().length() == 0;
    }

    public static byte[] md5Digest(byte[] data) throws Exception {
        MessageDigest messageDigest = MessageDigest.getInstance("md5");
        messageDigest.update(data);
        return messageDigest.digest();
    }

    public static String md5Hex(String source) {
        // Blank input and any hashing failure both yield null rather than a digest.
        if (isBlank(source)) {
            return null;
        }
        try {
            byte[] digest = md5Digest(source.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking maps negative bytes to 0..255; the zero pad keeps two digits per byte,
                // so 10 becomes "0a".
                int value = b & 255;
                if (value < 16) {
                    builder.append("0");
                }
                builder.append(Integer.toHexString(value));
            }
            return builder.toString();
        } catch (Exception error) {
            if (SdkConfig.getInstance().isLogEnabled()) {
                error.printStackTrace();
            }
            return null;
        }
    }
}
