/*
 * Writes debug logs through Android's Log.i only while SdkConfig reports debug output is on, and
 * prints exception stack traces whatever that setting is.
 */
package analytics;

import android.util.Log;

public class Logger{
    public static void info(String tag, String message) {
        if (SdkConfig.getInstance().isDebugOutput()) {
            writeLog(tag, message, null);
        }

    }

    public static void infoWithThrowable(String tag, String message, Throwable tr) {
        if (SdkConfig.getInstance().isDebugOutput()) {
            writeLog(tag, message, tr);
        }

    }

    /**
     * logException and printException behave the same way: they print the stack trace regardless
     * of the debug setting and ignore null.
     */
    public static void logException(Exception e) {
        if (e != null) {
            e.printStackTrace();
        }

    }

    public static void printException(Exception e) {
        if (e != null) {
            e.printStackTrace();
        }

    }

    /**
     * Exceptions from Log.i are printed and swallowed, so logging never fails the calling code.
     */
    private static void writeLog(String tag, String message, Throwable tr) {
        try {
            Log.i(tag, message, tr);
        } catch (Exception e) {
            printException(e);
        }

    }

    /**
     * Gated like info, but always written under the lifecycle tag.
     */
    public static void logLifecycle(String tag, String message) {
        if (SdkConfig.getInstance().isDebugOutput()) {
            writeLog("QA.Lifecycle", message, null);
        }

    }
}
