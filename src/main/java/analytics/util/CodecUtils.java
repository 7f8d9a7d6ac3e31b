/*
 * Decodes Base64 text and decrypts it with DES in CBC mode, and encodes byte arrays as padded
 * Base64 characters. The static initializer fills two shared lookup tables once, when the class
 * loads, before any method can run. The encoder then maps each 6-bit group to a character through
 * base64Chars.
 */
package analytics.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CodecUtils {
	private static char[] base64Chars = new char[64];
	/**
	 * Reverse table from an ASCII code to its 6-bit value; it holds -1 for every code outside the
	 * alphabet and covers only codes 0 to 127.
	 */
	private static byte[] base64Indices;
	
	static {
		char c;
		int i = 0;
		for (c = 'A'; c <= 'Z'; c++) {
			base64Chars[i++] = c;
		}
		for (c = 'a'; c <= 'z'; c++) {
			base64Chars[i++] = c;
		}
		for (c = '0'; c <= '9'; c++) {
			base64Chars[i++] = c;
		}
		base64Chars[i++] = '+';
		base64Chars[i++] = '/';
		
		base64Indices = new byte[128];
		for (i = 0; i < base64Indices.length; i++) {
			base64Indices[i] = -1;
		}
		for (i = 0; i < 64; i++) {
			base64Indices[base64Chars[i]] = (byte) i;
		}
	}

	/* 解密 */
	public static String decryptDes(String data, String key) throws Exception {
		// The key bytes serve as both the DES key and the IV. DESKeySpec needs at least 8 bytes,
		// and a DES CBC IV must be exactly 8 bytes, so the key must encode to exactly 8 UTF-8
		// bytes or the calls throw.
		byte[] byteMi = Base64.decode(data.getBytes(), Base64.DEFAULT);
		IvParameterSpec iv;
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		DESKeySpec desSpec = new DESKeySpec(key.getBytes("UTF-8"));
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey secKey = keyFactory.generateSecret(desSpec);
		iv = new IvParameterSpec(key.getBytes("UTF-8"));
		cipher.init(Cipher.DECRYPT_MODE, secKey, iv);
		byte[] decryptedData = cipher.doFinal(byteMi);
		// The plaintext bytes are turned back into text with the platform default charset.
		return new String(decryptedData);
	}

	/**
	 * base64 编码
	 */
	public static char[] encodeBase64(byte[] data) {
		return encodeBase64Range(data, data.length);
	}

	public static char[] encodeBase64Range(byte[] data, int length) {
		// Number of real (non-padding) output characters. For example, length 4 gives (16+2)/3 = 6
		// while out holds 8, so the last two slots become '='.
		int charCount = (length * 4 + 2) / 3;
		char[] out = new char[((length + 2) / 3) * 4];
		int inPos = 0;
		int outPos = 0;

		while (inPos < length) {
			int b1 = data[inPos++] & 0xFF, b2 = 0, b3 = 0;
			if (inPos < length) {
				b2 = data[inPos++] & 0xFF;
			}
			if (inPos < length) {
				b3 = data[inPos++] & 0xFF;
			}
			int d0 = b1 >>> 2;
			int d1 = ((b1 & 0x3) << 4) | (b2 >>> 4);
			int d2 = ((b2 & 0xF) << 2) | (b3 >>> 6);
			int d3 = b3 & 0x3F;
			out[outPos++] = base64Chars[d0];
			out[outPos++] = base64Chars[d1];
			// Slots at or past charCount get '=', so a one-byte final group ends in "==" and a
			// two-byte group ends in "=".
			out[outPos] = outPos < charCount ? base64Chars[d2] : '=';
			outPos++;
			out[outPos] = outPos < charCount ? base64Chars[d3] : '=';
			outPos++;
		}
		return out;
	}

	public static final char[] hexDigits =
			new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
}
