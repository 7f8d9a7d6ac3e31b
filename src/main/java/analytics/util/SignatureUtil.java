/*
 * Computes an HMAC-SHA256 signature of a UTF-8 string under a UTF-8 key and renders the 32-byte
 * digest as 64 hex characters from CodecUtils.hexDigits.
 */
package analytics.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignatureUtil {

    /**
     * HMAC-SHA256 of data under secret, as upper-case hex.
     */
    public static String sign(String secret, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
            byte[] digest = mac.doFinal(data.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Two characters per byte, high nibble first; the & 0xF masks drop the sign bits
                // that >> carries in for negative bytes.
                builder.append(CodecUtils.hexDigits[(b >> 4) & 0xF]).append(CodecUtils.hexDigits[b & 0xF]);
            }
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
