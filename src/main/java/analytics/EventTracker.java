package analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import analytics.util.JsonUtils;

/**
 * Builds the events ("e" name, "t" type, "ts" time, "p" properties) and hands them to the
 * pipeline; keeps the event timers and starts and stops the scheduler's workers.
 */
public class EventTracker {

    @SuppressLint("StaticFieldLeak")
    private static EventTracker instance;
    private final Map<String, TraceTimer> timers = new ConcurrentHashMap<String, TraceTimer>();
    private Context context;
    private EventPipeline pipeline;
    private boolean executorStarted;

    EventTracker() {
    }

    public static synchronized EventTracker getInstance() {
        if (instance == null) {
            instance = new EventTracker();
        }
        return instance;
    }

    /**
     * Binds the tracker to the application's pipeline; DatabusClient's start calls it.
     */
    void init(Context context) {
        this.context = context.getApplicationContext();
        pipeline = EventPipeline.getInstance(context, SdkConfig.getInstance().getReportBulkSize());
    }

    public void track(String name, JSONObject properties) {
        trackPacket(new TrackEvent(TrackEvent.EventType.TRACK, name, properties));
    }

    /**
     * p holds the device properties, the common properties, the event's own properties and the
     * event_duration of a timer started for its name. An invalid name or property key drops the
     * event with a log line, as does a disabled SDK.
     */
    public void trackPacket(TrackEvent event) {
        SdkConfig config = SdkConfig.getInstance();
        if (pipeline == null || config.isSdkDisabled()) {
            Logger.info("QA.EventTracker", "not tracked: " + event.name);
            return;
        }
        try {
            JsonUtils.assertValidKey(event.name);
            JsonUtils.checkPropertyValues(event.properties);
            JSONObject p = new JSONObject();
            Map<String, Object> device = config.getDeviceInfo();
            if (device != null) {
                for (Map.Entry<String, Object> entry : device.entrySet()) {
                    p.put(entry.getKey(), entry.getValue());
                }
            }
            p.put("nt", DeviceInfo.getNetworkType(context));
            p.put("so", OrientationMonitor.getInstance(context).getScreenOrientation());
            JsonUtils.formatDates(config.getPropertiesByType("COMMONPROPERTY"), p);
            if (event.properties != null) {
                JsonUtils.formatDates(event.properties, p);
            }
            TraceTimer timer = timers.remove(event.name);
            if (timer != null) {
                p.put("event_duration", Double.parseDouble(timer.formatElapsed()));
            }
            JSONObject json = new JSONObject();
            JsonUtils.formatDates(config.getPropertiesByType("EVENT"), json);
            json.put("e", event.name);
            json.put("t", event.type.name().toLowerCase(Locale.US));
            json.put("ts", event.timestamp);
            json.put("p", p);
            pipeline.storeEvent(json);
        } catch (Exception e) {
            Logger.info("QA.EventTracker", "not tracked: " + event.name + " " + e);
        }
    }

    public void startTimer(String name, TimeUnit timeUnit) {
        timers.put(name, new TraceTimer(timeUnit, SystemClock.elapsedRealtime(), -1));
    }

    public void putTimer(String name, TraceTimer timer) {
        timers.put(name, timer);
    }

    /**
     * Stops the running timers at a session's end, so the time away is not counted.
     */
    public void snapshotTimers() {
        long now = SystemClock.elapsedRealtime();
        for (TraceTimer timer : timers.values()) {
            timer.end(now);
        }
    }

    /**
     * Runs the stopped timers on in a new session, from the time they had.
     */
    public void resetTimers() {
        long now = SystemClock.elapsedRealtime();
        for (TraceTimer timer : timers.values()) {
            timer.start(now);
        }
    }

    public synchronized void startExecutor() {
        if (!executorStarted) {
            executorStarted = true;
            EventScheduler.getInstance().startWorkers();
        }
    }

    /**
     * The stop is queued behind the reports already waiting, so those still run first.
     */
    public synchronized void pauseExecutor() {
        if (executorStarted) {
            executorStarted = false;
            EventScheduler.getInstance().enqueueReport(new Runnable() {
                @Override
                public void run() {
                    EventScheduler.getInstance().stopWorkers();
                }
            });
        }
    }

    /**
     * Sends the stored events.
     */
    public void startPipeline() {
        drive(false, 0);
    }

    /**
     * Writes the buffered events to the store, then sends.
     */
    public void restartPipeline() {
        drive(true, 0);
    }

    /**
     * Writes the buffered events to the store and sends after the interval, in milliseconds.
     */
    public void setFlushInterval(int interval) {
        drive(true, interval);
    }

    /**
     * A new session's first send comes after the report interval.
     */
    public void startSession() {
        drive(false, SdkConfig.getInstance().getReportInterval());
    }

    /**
     * Runs on the report queue, behind the events already handed to the pipeline.
     */
    private void drive(final boolean writePending, final long delay) {
        final EventPipeline target = pipeline;
        if (target == null) {
            return;
        }
        EventScheduler.getInstance().enqueueReport(new Runnable() {
            @Override
            public void run() {
                if (writePending) {
                    target.flushPendingEvents();
                }
                if (delay > 0) {
                    target.flushDelayed(delay);
                } else {
                    target.flush();
                }
            }
        });
    }
}
