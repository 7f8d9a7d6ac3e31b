/*
 * Holds the app's session state in a lazily created singleton and mirrors each flag and time into
 * SdkConfig's PreferenceStore. Setting started or ended to true notifies Observable observers with
 * the matching state name, synchronously on the caller's thread. The ended flag, pause time and
 * session interval are cached in fields and read back from the store under the conditions in each
 * getter.
 */
package analytics;

import android.annotation.SuppressLint;

import java.util.Observable;

public class AppStation extends Observable {

    private final PreferenceStore store;
    private final String tag = "QA.AppStation";
    private int sessionInterval = 30000; // 设置默认的超时时间为30秒
    /**
     * Starts at 0 so it differs from sessionInterval and the first getSessionInterval call reads
     * the stored value.
     */
    private int lastSessionInterval = 0;
    private boolean appStarted = false;
    /**
     * Starts true, so the first isAppEnded call reads the stored flag.
     */
    private boolean appEnded = true;
    private long pausedTime = 0;
    private String currentState = "";

    AppStation() {
        store = SdkConfig.getInstance().getPreference();
    }

    /**
     * The holder defers construction until getInstance is first called; the constructor takes
     * SdkConfig's preference store at that moment.
     */
    private static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        static final AppStation instance = new AppStation();
    }

    public static AppStation getInstance() {
        return InstanceHolder.instance;
    }


    /**
     * setChanged must come first, otherwise Observable.notifyObservers sends nothing.
     */
    private void changeState(String state) {
        this.currentState = state;
        setChanged();
        notifyObservers(state);
    }

    public void setAppEndData(String appEndData) {
        store.putStringAsync("app_end_data", appEndData);
    }

    public void setAppEnded(boolean appEnded) {
        // A value equal to the cached one is ignored, so the store write and the is_app_ended
        // notification only happen on a real change.
        if (appEnded == this.appEnded) {
            return;
        }
        try {
            store.saveBoolean("is_app_ended", appEnded);
            if (appEnded) changeState("is_app_ended");
        } catch (Exception e) {
            Logger.printException(e);
        }
        // Updated even when the store write throws.
        this.appEnded = appEnded;
    }

    public void setPausedTime(long pausedTime) {
        try {
            store.putLong("app_paused_time", pausedTime);
        } catch (Exception e) {
            Logger.printException(e);
        }
        this.pausedTime = pausedTime;
    }

    public void setAppStartTime(long startTime) {
        store.putLong("app_start_time", startTime);
    }

    public void setAppStarted(boolean appStarted) {
        store.saveBoolean("is_app_started", appStarted);
        this.appStarted = appStarted;
        if(appStarted){
            changeState("is_app_started");
        }
    }

    public String getAppEndData() {
        String data = store.getString("app_end_data");
        Logger.info(tag, "getAppEndData:" + data);
        return data;
    }

    public long getPausedTime() {
        // Reloads from the store only when the cached pause is older than the interval; pausedTime
        // starts at 0, so the first call reads the store.
        if (System.currentTimeMillis() - pausedTime > sessionInterval) {
            try {
                pausedTime = store.getLong("app_paused_time");
            } catch (Exception e) {
                Logger.printException(e);
            }
        }
        return pausedTime;
    }

    public long getAppStartTime() {
        long startTime = store.getLong("app_start_time");
        Logger.info(tag, "getAppStartTime:" + startTime);
        return startTime;
    }
    public String getState(){
        return currentState;
    }

    public int getSessionInterval() {
        // lastSessionInterval is set equal to sessionInterval right after, so only the first call
        // reads the store and later calls return the cached value.
        if (sessionInterval != lastSessionInterval) {
            try {
                sessionInterval = store.getInteger("app_session_interval");
            } catch (Exception e) {
                Logger.printException(e);
            }
        }
        lastSessionInterval = sessionInterval;
        Logger.info(tag, "getSessionInterval:" + sessionInterval);
        return sessionInterval;
    }


    public boolean isAppEnded() {
        // Once false, the cached value is returned without reading the store until
        // setAppEnded(true) sets it again.
        if (appEnded) {
            appEnded = store.getBoolean("is_app_ended");
        }
        Logger.logLifecycle(tag, "isAppEnded:" + appEnded);
        return appEnded;
    }

    // 判断是否Session是否超时
    public boolean isAppSessionTimeout() {
        // Math.abs also counts a pause time in the future as elapsed time.
        return Math.abs(System.currentTimeMillis() - getPausedTime()) > getSessionInterval();
    }

    public boolean isAppStarted() {
        return appStarted;
    }
}
