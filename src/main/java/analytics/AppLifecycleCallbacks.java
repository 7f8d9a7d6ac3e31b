/*
 * Tracks app sessions from activity lifecycle callbacks. When an activity pauses, a countdown of
 * AppStation's session interval starts, and if it finishes first the session is closed, an app-end
 * event is tracked and the event executor is paused. Resuming sets AppStation's started flag,
 * whose notification reaches AppStateObserver and cancels the countdown, and also schedules a
 * pipeline restart every 15 seconds until the next pause. onActivityStarted compares the stored
 * pause time with the interval to end a stale session or open a new one, and it shares the
 * resumedFromBackground flag with the timer callback.
 */
package analytics;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

@TargetApi(14)
public class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Starts false and becomes true when the countdown finishes or a new session opens in
     * onActivityStarted; only while it is true does opening a session also reload local config and
     * restart the session, orientation listening and executor.
     */
    private boolean resumedFromBackground = false;
    private final DatabusClient client;
    private Context context;
    /**
     * Starting it is left to onActivityPaused, and the is_app_started notification cancels it; the
     * app_session_interval notification replaces it with a new one.
     */
    private CountDownTimer sessionEndTimer;
    private PreferenceChangeLogger preferenceListener;
    private AppStation appStation;
    private SimpleDateFormat dateFormat;

    public AppLifecycleCallbacks(DatabusClient client, final Context context) {
        this.client = client;
        this.context = context;
        appStation = AppStation.getInstance();
        preferenceListener = new PreferenceChangeLogger();
        try {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        } catch (Exception e) {
            Logger.printException(e);
        }

        // CountDownTimer needs a Looper: start one on a new thread when the caller has none
        if (Looper.myLooper() == null) {
            // The thread prepares a Looper, builds the timer and observer on it, then loops, so
            // the timer's onTick and onFinish are delivered on that background thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    initTimerAndObserver();
                    Logger.logLifecycle("QA.LifecycleCallbacks", "AppActivityLifecycleCallbacks new Thread loop and initTimerAndObserver");
                    Looper.loop();
                }
            }).start();
        } else {
            initTimerAndObserver();
        }
    }

    private void createSessionEndTimer() {
        // Reads the session interval once, when the timer is built, so a new interval only takes
        // effect after this method runs again; ticks come every 10 seconds and only log the
        // remaining time.
        sessionEndTimer = new CountDownTimer(appStation.getSessionInterval(), 10 * 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                Logger.info("QA.LifecycleCallbacks", "mSessionEndCountDownTimer time:" + millisUntilFinished);
            }

            @Override
            public void onFinish() {
                Logger.info("QA.LifecycleCallbacks", "timeFinish");
                onAppSessionTimeout();
                Logger.logLifecycle("QA.LifecycleCallbacks", "mSessionEndCountDownTimer onFinish call onAppEndSesstionTimeOut & stopEventSchedule");
                // Marks the next session as a return from the background, so onActivityStarted
                // restarts the tracking services when it opens one.
                resumedFromBackground = true;
                EventTracker.getInstance().pauseExecutor();
            }
        };

    }
    /**
     * Runs on whichever thread owns the Looper, which binds the timer to it, then adds the
     * observer to the AppStation singleton.
     */
    private void initTimerAndObserver() {
        Logger.logLifecycle("QA.LifecycleCallbacks", "initTimerAndObserver initSessionEndCountDownTimer");
        createSessionEndTimer();
        registerAppStateObserver();
    }

    private void onAppSessionTimeout() {
        Logger.logLifecycle("QA.LifecycleCallbacks", "onAppEndSesstionTimeOut reportSyncMemeryCache()");
        // Both the timer's onFinish and onActivityStarted can call this method; setAppEnded(true)
        // at the end makes later calls see the session as ended and skip the body.
        if (!appStation.isAppEnded()) {
            // The three stop steps share one try, so an exception in one skips those after it, but
            // the app-end event below is still tracked.
            try {
                OrientationMonitor.getInstance(context).stopListening();
                SdkConfig.getInstance().cancelPull();
                EventTracker.getInstance().snapshotTimers();
            } catch (Exception e) {
                Logger.printException(e);
            }
            AutoTrackManager.getInstance().trackAppEndEvent();
            try {
                // setAppEnded(true) also notifies observers with is_app_ended, which makes
                // AppStateObserver set the flush interval to 3000.
                appStation.setAppEnded(true);
            } catch (Exception e) {
                Logger.printException(e);
            }
        }
    }


    private void registerAppStateObserver() {
        AppStation.getInstance().addObserver(new AppStateObserver());
    }

    /**
     * Receives the state names passed by AppStation.changeState and runs on the thread that
     * triggered the notification. state must not be null because toString is called on it.
     */
    public class AppStateObserver implements Observer {
        /**
         * Matches the state name case-insensitively; any other name is only logged.
         */
        @Override
        public void update(Observable observable, Object state) {
            Logger.logLifecycle("QA.LifecycleCallbacks", "AppStateObserver arg0: " + ((AppStation) observable).getState());
            Logger.logLifecycle("QA.LifecycleCallbacks", "AppStateObserver arg1: " + state.toString());
            if (state.toString().equalsIgnoreCase("is_app_started")) {
                Logger.logLifecycle("QA.LifecycleCallbacks", "onChange1 getAppStartUri  mSessionEndCountDownTimer.cancel()");
                if (sessionEndTimer != null) {
                    sessionEndTimer.cancel();
                }
            } else if (state.toString().equalsIgnoreCase("app_session_interval")) {
                Logger.logLifecycle("QA.LifecycleCallbacks", "onChange1 getSessionTimeUri initSessionEndCountDownTimer");
                createSessionEndTimer();
            } else if (state.toString().equalsIgnoreCase("is_app_ended")) {
                Logger.logLifecycle("QA.LifecycleCallbacks", "onChange1 isAppEnded Uri TrackEventer.getInstance().report(3000)");
                EventTracker.getInstance().setFlushInterval(3000);
            }
        }

    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The preference listener is only registered while an activity is resumed: it is removed
        // here and added back in onActivityResumed.
        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).
                unregisterOnSharedPreferenceChangeListener(preferenceListener);

        try {
            Logger.logLifecycle("QA.LifecycleCallbacks", "onActivityPaused commitAppState(false)");
            // Starts the countdown and records the pause time; onActivityStarted compares against
            // this time even when the countdown has not finished.
            sessionEndTimer.start();
            appStation.setAppStarted(false);
            appStation.setPausedTime(System.currentTimeMillis());
            // Stops the 15-second pipeline restarts scheduled in onActivityResumed.
            EventScheduler.getInstance().shutdownScheduler();
        } catch (Exception e) {
            Logger.printException(e);
        }
        AutoTrackManager.getInstance().onActivityStopped(activity);
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).
                registerOnSharedPreferenceChangeListener(preferenceListener);
        try {
            Logger.logLifecycle("QA.LifecycleCallbacks", "onActivityResumed commitAppState(true)");
            // Setting started to true notifies AppStateObserver synchronously on this thread,
            // which cancels the countdown begun on pause.
            appStation.setAppStarted(true);
            // First run comes 15 seconds after resume, then every 15 seconds, until
            // onActivityPaused shuts the scheduler down.
            EventScheduler.getInstance().scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    EventTracker.getInstance().restartPipeline();
                }
            }, 15 * 1000L, 15 * 1000L);
        } catch (Exception e) {
            Logger.printException(e);
        }
        AutoTrackManager.getInstance().onActivityResumed(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Logger.logLifecycle("QA.LifecycleCallbacks", "onActivityStopped reportSyncMemeryCache()");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        try {
            Logger.logLifecycle("QA.LifecycleCallbacks", "onActivityStarted isAppSessionTimeout\uff1a" + appStation.isAppSessionTimeout());
            Logger.logLifecycle("QA.LifecycleCallbacks", "onActivityStarted resumeFromBackground:" + resumedFromBackground);
            // Example: paused at 100000 ms with a 30000 ms interval and started at 140000 gives
            // 40000 > 30000, a timeout; started at 120000 gives 20000, no timeout, and only the
            // config pull below runs.
            if (appStation.isAppSessionTimeout()) { // 判断session是否超时
                if (!appStation.isAppEnded()) { // session timed out but its end was not recorded yet: end it now
                    Logger.logLifecycle("QA.LifecycleCallbacks", "onActivityStarted appSessionTimeOut & !isAppEnded() then onAppEndSesstionTimeOut");
                    // This call only closes the old session; a new one opens on a later start that
                    // finds the session both timed out and ended.
                    onAppSessionTimeout();
                } else { // 新session的开始
                    Logger.logLifecycle("QA.LifecycleCallbacks", "onActivityStarted appSessionTimeOut & isAppEnded() then commitAppEndState\uff1afalse");
                    // Clearing the ended flag sends no notification, because setAppEnded only
                    // notifies on true.
                    appStation.setAppEnded(false);
                    SdkConfig.getInstance().recordFirstDay();
                    try {
                        EventTracker.getInstance().resetTimers();
                    } catch (Exception e) {
                        Logger.printException(e);
                    }
                    if (resumedFromBackground) {//只有以下情况重新激活Session:SessionTimeout && resumedFromBackground
                        SdkConfig.getInstance().loadLocalConfig();
                        EventTracker.getInstance().startSession();
                        OrientationMonitor.getInstance(context).startListening();
                        EventTracker.getInstance().startExecutor();
                    }
                    AutoTrackManager.getInstance().trackActivityStarted(activity, resumedFromBackground);
                    // Once any new session has opened, later new sessions count as returns from
                    // the background.
                    resumedFromBackground = true;
                }
            }
            // Runs on every activity start, whether or not the session timed out.
            SdkConfig.getInstance().pullRemoteConfig();
        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.logLifecycle("QA.LifecycleCallbacks", "onActivityStopped reportSyncMemeryCache()");
        // Restarts the pipeline once on each stop, apart from the 15-second schedule.
        EventTracker.getInstance().restartPipeline();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        try {
            // The launching intent's data URI is only logged; a null activity, intent or data
            // leaves uri null and nothing is logged.
            Uri uri = null;
            if (activity != null) {
                Intent i = activity.getIntent();
                if (i != null) {
                    uri = i.getData();
                }
            }
            if (uri != null) {
                Logger.logLifecycle("QA.LifecycleCallbacks", "onActivityCreated uri:" + uri.toString());
                Logger.logLifecycle("QA.LifecycleCallbacks", "onActivityCreated host: %s" + uri.getHost());
            }
        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.logLifecycle("QA.LifecycleCallbacks", "onActivityStopped reportSyncMemeryCache()");
    }
}
