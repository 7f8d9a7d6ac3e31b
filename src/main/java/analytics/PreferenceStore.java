/*
 * Keeps SDK state as strings in SharedPreferences, loaded on the EventScheduler executor through a
 * FutureTask so construction does not wait for disk. Each read and write locks the future and
 * blocks on get until loading ends. If loading failed, a read finds no stored value and a write is
 * dropped with only a log line. Typed getters parse the stored string or fall back to the defaults
 * from initDefaults. The static user agent helpers use a second preferences file, separate from
 * the one the future loads.
 */
package analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

@SuppressLint("CommitPrefEdits")
public class PreferenceStore {
    interface PreferencesLoadedListener {
        void onLoaded(SharedPreferences preferences);
    }
    /**
     * Set once, by the synchronized getInstance.
     */
    private static volatile PreferenceStore instance;
    private Context context;
    /**
     * Defaults used when a key has no stored string; null until initDefaults runs.
     */
    private Map<String, Object> cache;
    private final Future<SharedPreferences> preferencesFuture;



    /**
     * Putting null removes the key, so the next getUserAgent derives and stores the value again.
     */
    public static void clearUserAgent(Context context) {
        try {
            Editor editor = context.getSharedPreferences("qingluananalytics", Context.MODE_PRIVATE).edit();
            editor.putString("qingluananalytics.user.agent", null);
            editor.apply();
        } catch (Exception e) {
            Logger.printException(e);
        }

    }

    /**
     * Starts the asynchronous load at once; the listener passed here does nothing.
     */
    PreferenceStore(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("must provide valid context");
        } else {
            this.preferencesFuture = this.createPreferencesFuture(context, "QingluanAnalyticsSDK", new PreferencesLoadedListener() {
                @Override
                public void onLoaded(SharedPreferences preferences) {

                }
            });
        }
    }

    /**
     * The class lock makes concurrent first calls build a single instance. Context and defaults
     * are set before it is returned, and the contexts of later calls are ignored.
     */
    public static synchronized PreferenceStore getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceStore(context);
            instance.context = context;
            instance.initDefaults(context);
        }

        return instance;
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("qingluananalytics", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored user agent, or derives one from DeviceInfo and stores it, using a fixed
     * string when that is empty. On any exception the fixed string is returned without being
     * stored.
     */
    public static String getUserAgent(Context context) {
        try {
            SharedPreferences preferences = getSharedPreferences(context);
            String userAgent = preferences.getString("qingluananalytics.user.agent", null);
            if (!TextUtils.isEmpty(userAgent)) {
                return userAgent;
            } else {
                userAgent = DeviceInfo.getUserAgent(context);
                if (TextUtils.isEmpty(userAgent)) {
                    userAgent = "SampleMetrics Android SDK";
                }

                Editor editor = preferences.edit();
                editor.putString("qingluananalytics.user.agent", userAgent);
                editor.apply();
                return userAgent;
            }
        } catch (Exception e) {
            Logger.printException(e);
            return "SampleMetrics Android SDK";
        }
    }

    /**
     * saveBoolean and storeBoolean both store "true" or "false" through commitString, which
     * getBoolean parses back.
     */
    public void saveBoolean(String key, boolean value) {
        commitString(key, String.valueOf(value));
    }
    public void storeBoolean(String key, boolean value){
        commitString(key, String.valueOf(value));
    }

    /**
     * commit writes to disk before returning, unlike the apply in putStringAsync. Holding the
     * future's lock keeps writes in call order.
     */
    public void commitString(String key, String value) {
        synchronized(this.preferencesFuture) {
            SharedPreferences preferences = null;

            try {
                preferences = this.preferencesFuture.get();
            } catch (ExecutionException e) {
                Logger.infoWithThrowable("QA.Preference", "Cannot write value to sharedPreferences.", e.getCause());
            } catch (InterruptedException e) {
                Logger.infoWithThrowable("QA.Preference", "Cannot write value to sharedPreferences.", e);
            }
            if (preferences != null) {
                Editor editor = preferences.edit();
                editor.putString(key, value);
                editor.commit();
            }


        }
    }

    /**
     * Schedules the load on EventScheduler and returns the task as its Future; get on it waits
     * until the task has run.
     */
    public Future<SharedPreferences> createPreferencesFuture(Context context, String name, PreferenceStore.PreferencesLoadedListener listener) {
        PreferenceStore.PreferencesLoader loader = new PreferenceStore.PreferencesLoader(context, name, listener);
        FutureTask<SharedPreferences> task = new FutureTask<>(loader);
        EventScheduler.getInstance().execute(task);
        return task;
    }


    private static class PreferencesLoader implements Callable<SharedPreferences> {

        private final Context context;
        private final String name;
        private final PreferenceStore.PreferencesLoadedListener listener;

        public PreferencesLoader(Context context, String name, PreferenceStore.PreferencesLoadedListener listener) {
            this.context = context;
            this.name = name;
            this.listener = listener;
        }

        @Override
        public SharedPreferences call() {
            SharedPreferences preferences = this.context.getSharedPreferences(this.name, Context.MODE_PRIVATE);
            if (this.listener != null) {
                this.listener.onLoaded(preferences);
            }

            return preferences;
        }
    }

    /**
     * A stored string is parsed with Boolean.valueOf, so anything but a case-insensitive "true"
     * gives false. Without one, the default is cast and unboxed, so a key lacking both a stored
     * value and a non-null default, such as first_day, throws NullPointerException.
     */
    public boolean getBoolean(String key){
        String value = this.getString(key);
        return value == null ? (Boolean) this.cache.get(key) : Boolean.valueOf(value);
    }

    /**
     * The default must be an Integer and the stored string numeric, or a ClassCastException or
     * NumberFormatException results; app_session_interval (30000) fits.
     */
    public Integer getInteger(String key) {
        String value = this.getString(key);
        return value == null ? (Integer)this.cache.get(key) : Integer.valueOf(value);
    }
    /**
     * Same rule with Long defaults, such as app_paused_time and app_start_time (0L).
     */
    public Long getLong(String key) {
        String value = this.getString(key);
        return value == null ? (Long)this.cache.get(key) : Long.valueOf(value);
    }

    /**
     * Returns null when the key is absent, which tells the typed getters to use the default.
     */
    public String getString(String key) {
        String value = "";
        synchronized(this.preferencesFuture) {
            SharedPreferences preferences = null;

            try {
                preferences = this.preferencesFuture.get();
                if (preferences != null) {
                    value = preferences.getString(key, null);
                }
            } catch (ExecutionException e) {
                Logger.infoWithThrowable("QA.Preference", "Cannot read value  from sharedPreferences.", e.getCause());
            } catch (InterruptedException e) {
                Logger.infoWithThrowable("QA.Preference", "Cannot read value from sharedPreferences.", e);
            }

            return value;
        }
    }

    /**
     * The defaults have mixed types, so the getter used for a key must match its value's type.
     * distinct_id is computed once here from the context.
     */
    public void initDefaults(Context context) {
        this.cache = new HashMap<>();
        this.cache.put("app_end_data", "");
        this.cache.put("is_app_ended", true);
        this.cache.put("app_paused_time", 0L);
        this.cache.put("is_app_started", true);
        this.cache.put("app_start_time", 0L);
        this.cache.put("app_session_interval", 30000);
        this.cache.put("distinct_id", DeviceInfo.getDistinctId(context));
        this.cache.put("first_day", null);
        this.cache.put("is_first_start", true);
        this.cache.put("is_first_install", true);
        this.cache.put("is_first_install_callback", true);
        this.cache.put("login_id", null);
        this.cache.put("remote_config", null);
        this.cache.put("super_properties", new JSONObject());
    }

    /**
     * A null value is stored as the text "null", which getLong cannot parse back.
     */
    public void putLong(String key, Long value) {
        this.putStringAsync(key, String.valueOf(value));
    }

    /**
     * apply updates memory at once and writes to disk in the background, so it returns sooner than
     * commitString.
     */
    public void putStringAsync(String key, String value) {
        synchronized(this.preferencesFuture) {
            SharedPreferences preferences = null;

            try {
                preferences = this.preferencesFuture.get();
            } catch (ExecutionException e) {
                Logger.infoWithThrowable("QA.Preference", "Cannot write value to sharedPreferences.", e.getCause());
            } catch (InterruptedException e) {
                Logger.infoWithThrowable("QA.Preference", "Cannot write value to sharedPreferences.", e);
            }

            if (preferences != null) {
                Editor editor = preferences.edit();
                editor.putString(key, value);
                editor.apply();
                return;
            }
        }
    }
}
