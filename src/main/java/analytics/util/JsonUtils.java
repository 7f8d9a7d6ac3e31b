/*
 * Validates and reshapes event JSON: it checks IDs and property keys, filters property values by
 * type, truncates long strings, merges objects recursively, pretty-prints JSON text and turns Date
 * values into strings. Validation failures are thrown as HttpException instances created from the
 * shared HttpExceptions instance. formatDates shares one SimpleDateFormat that is created on first
 * use.
 */
package analytics.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import analytics.HttpExceptions;
import analytics.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * A key must start with a letter, '_', '$' or '-', followed by at most 99 letters, digits,
     * '_', '$' or '-', so 1 to 100 characters in all. The lookahead rejects the listed reserved
     * names as whole keys, ignoring case: "Time" fails, while "time_x" passes.
     */
    private static final Pattern keyPattern = Pattern.compile("^((?!^distinct_id$|^original_id$|^time$|^properties$|^id$|^first_id$|^second_id$|^user$|^events$|^event$|^user_id$|^date$|^datetime$)[a-zA-Z_$\\-][a-zA-Z\\d_$\\-]{0,99})$", Pattern.CASE_INSENSITIVE);

    /**
     * Accepts IDs of 1 to 255 characters; null counts as empty.
     */
    public static void assertValidId(String distinctId) throws HttpExceptions.HttpException {
        if (distinctId == null || distinctId.length() < 1) {
            throw HttpExceptions.getInstance().new HttpException("empty ID.");
        }

        if (distinctId.length() > 255) {
            throw HttpExceptions.getInstance().new HttpException("ID length is longger than 255.");
        }
    }

    public static void checkPropertyValues(JSONObject properties) throws HttpExceptions.HttpException {
        if (properties == null) return;

        // The loop only replaces values of keys already present and never adds keys.
        Iterator<String> valueKeysIterator = properties.keys();
        while (valueKeysIterator.hasNext()) {
            String key = valueKeysIterator.next();
            assertValidKey(key);
            try {
                Object value = properties.get(key);
                // Values of unsupported types are logged but left in the object unchanged.
                if (isSupportedValue(value)) {
                    if (value instanceof String) {
                        value = limitStringLength(key, (String) value);
                    }
                    properties.put(key, value);
                }
            } catch (JSONException e) {
                // The first bad key or read stops the scan, and values already truncated stay
                // changed.
                throw HttpExceptions.getInstance().new HttpException("Unexpected property key. [key='" + key + "']");
            }
        }
    }

    public static void assertValidKey(String key) throws HttpExceptions.HttpException {
        if (key == null || key.length() < 1) {
            throw HttpExceptions.getInstance().new HttpException("empty key！");
        }

        Matcher matcher = keyPattern.matcher(key);
        if (!matcher.matches()) {
            throw HttpExceptions.getInstance().new HttpException("invalid key： '" + key + "' is not allow.");
        }
    }

    /**
     * Copies source into dest, mutating dest and returning it. When both sides hold a JSONObject
     * under the same key they are merged recursively; any other value from source overwrites. For
     * example, source {"a":{"x":1}} into dest {"a":{"y":2}} gives {"a":{"y":2,"x":1}}. If dest's
     * value under that key is not an object, getJSONObject throws.
     */
    public static JSONObject mergeJson(JSONObject source, JSONObject dest) throws JSONException {
        if (source == null) return dest;
        // A null dest yields a fresh copy of source, built by round-tripping it through its string
        // form.
        if (dest == null) return new JSONObject(source.toString());

        Iterator<String> sourceIt = source.keys();
        while (sourceIt.hasNext()) {
            String sourceKey = sourceIt.next();
            Object sourceValue = source.get(sourceKey);
            if (!dest.has(sourceKey)) {
                dest.put(sourceKey, sourceValue);
            } else {
                if (sourceValue instanceof JSONObject) {
                    JSONObject destValue = dest.getJSONObject(sourceKey);
                    mergeJson((JSONObject) sourceValue, destValue);
                } else {
                    dest.put(sourceKey, sourceValue);
                }
            }
        }

        return dest;
    }

    private static void appendIndent(StringBuilder sb, int indent) {
        try {
            for (int i = 0; i < indent; i++) {
                sb.append('	');
            }
        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    /**
     * Pretty-prints JSON character by character. It breaks the line after '{', '[' and ',', and
     * before '}' and ']', with one tab per nesting level, and skips characters inside quoted
     * strings. Existing whitespace is kept. For example, {"a":[1,2]} becomes
     * {\n\t"a":[\n\t\t1,\n\t\t2\n\t]\n}. Any exception is logged and yields "".
     */
    public static String formatJson(String jsonStr) {
        try {
            if (null == jsonStr || "".equals(jsonStr)) return "";
            StringBuilder sb = new StringBuilder();
            char last = '\0';
            char current = '\0';
            int indent = 0;
            boolean isInQuotationMarks = false;
            for (int i = 0; i < jsonStr.length(); i++) {
                last = current;
                current = jsonStr.charAt(i);
                switch (current) {
                    case '"':
                        // A quote preceded by a backslash is escaped inside a string, so it does
                        // not toggle the in-string state.
                        if (last != '\\') {
                            isInQuotationMarks = !isInQuotationMarks;
                        }
                        sb.append(current);
                        break;
                    case '{':
                    case '[':
                        sb.append(current);
                        if (!isInQuotationMarks) {
                            sb.append('\n');
                            indent++;
                            appendIndent(sb, indent);
                        }
                        break;
                    case '}':
                    case ']':
                        if (!isInQuotationMarks) {
                            sb.append('\n');
                            indent--;
                            appendIndent(sb, indent);
                        }
                        sb.append(current);
                        break;
                    case ',':
                        sb.append(current);
                        if (last != '\\' && !isInQuotationMarks) {
                            sb.append('\n');
                            appendIndent(sb, indent);
                        }
                        break;
                    default:
                        sb.append(current);
                }
            }

            return sb.toString();
        } catch (Exception e) {
            Logger.printException(e);
        }

        return "";
    }

    /**
     * Supported types are String, Number, JSONArray, Boolean and Date; a JSONObject is rejected.
     */
    public static boolean isSupportedValue(Object o) {
        if (o instanceof String ||
                o instanceof Number ||
                o instanceof JSONArray ||
                o instanceof Boolean ||
                o instanceof Date) {
            return true;
        }

        Logger.info("QA.JSONUtils", "JSONObject value must be an instance of String/Number/Boolean/JSONArray/Date. value='" + o.toString() + "']");
        return false;
    }

    private static SimpleDateFormat dateFormat = null;
    /**
     * Copies every entry of src into dest, replacing Date values with "yyyy-MM-dd HH:mm:ss.SSS"
     * strings. An exception stops the copy, and entries already copied stay in dest.
     */
    public static void formatDates(JSONObject src, JSONObject dest) {
        try {
            Iterator<String> itKeys = src.keys();
            if (dateFormat == null)
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
            while (itKeys.hasNext()) {
                String key = itKeys.next();
                Object value = src.get(key);
                if (value instanceof Date) {
                    // SimpleDateFormat keeps mutable state, so calls on the shared instance are
                    // serialized.
                    synchronized (dateFormat) {
                        dest.put(key, dateFormat.format((Date) value));
                    }
                } else {
                    dest.put(key, value);
                }
            }
        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    /**
     * "app_crashed_reason" values keep up to 16382 characters and all others up to 8191. A
     * 10000-character value under any other key is cut to its first 8191 characters; the log line
     * still includes the full value.
     */
    public static String limitStringLength(String key, String value) {
        String ret = value;
        if ("app_crashed_reason".equals(key)) {
            if (value.length() > 16382) {
                Logger.info("QA.JSONUtils", " string is too long. [key='" + key + "', value='" + ret + "']");
                ret = value.substring(0, 16382);
            }
        } else {
            if (value.length() > 8191) {
                Logger.info("QA.JSONUtils", "string is too long. [key='" + key + "', value='" + ret + "']");
                ret = value.substring(0, 8191);
            }
        }
        return ret;
    }
}
