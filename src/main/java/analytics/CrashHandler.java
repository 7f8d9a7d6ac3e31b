/*
 * Installs itself as the process-wide default uncaught-exception handler and keeps whatever
 * handler was installed before it. On a crash it reports to every DatabusClient instance in two
 * passes. The first pass sends only the exception's string. The second flushes each instance, then
 * sends a full report built from app version, Build fields and stack traces. It then hands the
 * crash to the previous handler, or kills the process itself when there was none. The extras map
 * is shared state: collectDeviceInfo fills it and buildReport reads it.
 */
package analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    //系统默认的UncaughtException处理类
    private final Thread.UncaughtExceptionHandler defaultHandler;
    //单例模式
    private static CrashHandler instance;
    //程序的Context对象
    private Context context;
    //存储设备信息
    private Map<String, String> extras = new HashMap<String, String>();

    /**
     * The previous default handler must be read before this one replaces it; otherwise the chain
     * at the end of uncaughtException would point back at itself. Calling this constructor
     * directly registers a handler without going through install's single-instance check.
     */
    public CrashHandler(Context context) {
        this.context = context;
        //获取系统默认的UncaughtException处理器
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        //设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Produces key=value lines from extras, then the printed stack traces, wrapped in start and
     * end markers. It logs the text through Logger before returning it.
     */
    private String buildReport(Throwable crash) {
        StringBuffer report = new StringBuffer();
        report.append("--Crash--");
        for (Map.Entry<String, String> entry : extras.entrySet()) {
            report.append(entry.getKey() + "=" + entry.getValue() + "\n");
        }

        final StringWriter info = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(info);
        crash.printStackTrace(printWriter);
        // Walks the getCause chain so each nested cause's trace is printed after the top-level
        // one; the loop stops at the first null cause.
        Throwable cause = crash.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();

        report.append(info.toString());

        report.append("--Crash end--");
        Logger.info("Exception", report.toString());

        return report.toString();
    }

    /**
     * Only the first call creates and registers a handler; later calls, even with a different
     * Context, change nothing.
     */
    public static void install(Context ctx) {
        if (null == instance) {
            synchronized (CrashHandler.class) {
                if (null == instance) {
                    instance = new CrashHandler(ctx);
                }
            }
        }
    }

    /**
     * Pauses 400 ms, then kills its own process; System.exit(10) is reached only if killProcess
     * returns.
     */
    private void terminateProcess() {
        try {
            Thread.sleep(400);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }

    /**
     * A missing versionName is stored as the text "null". Every declared field of Build is read
     * reflectively with a null receiver. A field whose read throws, such as a non-static field, or
     * whose value is null and so fails on toString, is logged and skipped. Repeated calls
     * overwrite the same keys.
     */
    public void collectDeviceInfo(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                extras.put("versionName", versionName);
                extras.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.info("ExceptionHandler", e.toString());
        }
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                extras.put(field.getName(), field.get(null).toString());
            } catch (Exception e) {
                Logger.info("Exception", e.toString());
            }
        }
    }

    @Override
    public void uncaughtException(Thread thread, final Throwable ex) {

        // First pass: each client gets only ex.toString(), which needs no device data or stack
        // formatting.
        DatabusClient.forEachInstance(new DatabusClient.InstanceVisitor() {

            @Override
            public void accept(DatabusClient instance) {
                try {
                    JSONObject crashJson = new JSONObject();
                    crashJson.put("exception", ex.toString());

                    instance.trackAction("APP_EXCEPTION", crashJson);
                } catch (JSONException e1) {
                    // No throw for interface
                }
            }
        });

        // Second pass: collectDeviceInfo and buildReport run once per client instance, after that
        // instance is flushed, so the full report is rebuilt and logged for each client.
        DatabusClient.forEachInstance(new DatabusClient.InstanceVisitor() {

            @Override
            public void accept(DatabusClient instance) {
                instance.flush();
                try {
                    collectDeviceInfo(context);
                    JSONObject crashJson = new JSONObject();
                    crashJson.put("crash", buildReport(ex));

                    instance.trackAction("APP_EXCEPTION", crashJson);
                } catch (JSONException e1) {
                    // No throw for interface
                }
            }
        });

        // Delegating keeps the platform's own crash handling; without a previous handler the
        // process has to be ended here.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            terminateProcess();
            //如果自己处理了异常，则不会弹出错误对话框，则需要手动退出app
        }
    }
}
