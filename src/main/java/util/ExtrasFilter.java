package util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells whether push extras carry nothing.
 */
public final class ExtrasFilter {

	/**
	 * True for null, an empty string or an empty JSON object.
	 */
	public static boolean isBlank(String extras) {
		if (extras == null || extras.isEmpty()) {
			return true;
		}
		try {
			return new JSONObject(extras).length() == 0;
		} catch (JSONException e) {
			return false;
		}
	}
}
