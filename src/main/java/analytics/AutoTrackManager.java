/*
 * Decides which app lifecycle events are tracked automatically and keeps the session timing that
 * __AppEnd needs. configure turns an int flag value into the enabled list: -1 means every event, 0
 * means none, and a positive value is a bitmask of AutoTrackEvent flags. isAutoTrackAvailable and
 * isExcluded then gate each lifecycle callback. Start and end times are both taken from
 * SystemClock.elapsedRealtime and kept in the shared AppStation: trackActivityStarted stores the
 * start, the resumed and stopped callbacks save the end, and trackAppEndEvent turns the pair into
 * the __AppEnd timer.
 */
package analytics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import analytics.util.JsonUtils;

import org.json.JSONObject;

public class AutoTrackManager {
	private Context context;
	private JSONObject startProperties = new JSONObject();
	private JSONObject endProperties = new JSONObject();

	private int eventFlags;

	private boolean autoTrackEnabled;

	/**
	 * This is null after configure(-1); otherwise it holds the events whose bits are set in
	 * eventFlags.
	 */
	private List<AutoTrackEvent> enabledEvents;
	/**
	 * Being a set, it holds each event once across repeated addExtraEvents calls.
	 */
	private Set<AutoTrackEvent> extraEvents = new CopyOnWriteArraySet<>();
	private boolean hasExtraEvents;

	private AppStation sessionCache = AppStation.getInstance();


	AutoTrackManager() {

	}

	private static class SingletonHolder {
		@SuppressLint("StaticFieldLeak") static final AutoTrackManager instance = new AutoTrackManager();
	}

	public static AutoTrackManager getInstance() {
		return SingletonHolder.instance;
	}



	private void saveEndTime() {
		try {
			// Writes the current end time into endProperties and stores the whole object
			// serialized, so AppStation always holds the latest end data.
			endProperties.put("et", SystemClock.elapsedRealtime());
			sessionCache.setAppEndData(endProperties.toString());
		} catch (Exception e) {
			Logger.printException(e);
		}
	}

	private int getEventFlags() {
		return eventFlags;
	}

	public void onActivityStopped(Activity activity) {
		if (isAutoTrackAvailable()) {
			try {
				// Saves the end time once more when the activity stops.
				saveEndTime();
			} catch (Exception e) {
				Logger.printException(e);
			}
		}
	}

	public void onActivityResumed(Activity activity) {
		if (!isAutoTrackAvailable()) {
			return;
		}


		if (!isExcluded(AutoTrackEvent.APP_END)) {
			// Saves the end time after 500 and then every 1000 ms while the activity is resumed,
			// so a recent end time survives if the process dies. The pause shuts the scheduler
			// down, which ends this task.
			EventScheduler.getInstance().scheduleAtFixedRate(new Runnable() {
				@Override public void run() {
					saveEndTime();
				}
			}, 500L, 1000L);
		}
	}


	public void trackActivityStarted(Activity activity, boolean fromBackground) {
		try {
			if (isAutoTrackAvailable()) {
				DeviceInfo.addScreenInfo(startProperties, activity);
				JsonUtils.formatDates(startProperties, endProperties);
				Logger.logLifecycle("QA.AutoTrackEventer", "ActivityStarted host: %s" +
					JsonUtils.formatJson(
						endProperties.toString()));
				if (!isExcluded(AutoTrackEvent.APP_START)) {

					PreferenceStore store = SdkConfig.getInstance().getPreference();
					// Only the first start that reads the flag as true reports __is_first_time
					// true, because the flag is then set to false.
					boolean isFirstAppStarted = store.getBoolean("is_first_start");

					Logger.logLifecycle("QA.AutoTrackEventer",
						String.format("preferences get IS_FIRST_START:%b", isFirstAppStarted));
					if (isFirstAppStarted) {
						store.storeBoolean("is_first_start", false);
					}
					JSONObject props = new JSONObject();
					props.put("__resume_from_background", fromBackground);
					props.put("__is_first_time", isFirstAppStarted);
					JsonUtils.formatDates(startProperties, props);
					EventTracker.getInstance().track("__AppStart", props);
				}
				if (!isExcluded(AutoTrackEvent.APP_END)) {
					// The start time and the saved end time use the same elapsedRealtime clock, so
					// trackAppEndEvent can measure between them.
					sessionCache.setAppStartTime(SystemClock.elapsedRealtime());
					EventTracker.getInstance().startTimer("__AppEnd",
						TimeUnit.SECONDS);

				}

			}
		} catch (Exception e) {
			Logger.info("QA.AutoTrackEventer", e.toString());
		}
	}

	/**
	 * Re-adds the enabled list to extraEvents; after configure(-1) the list is null, so this does
	 * nothing.
	 */
	public void refresh() {

		final List<AutoTrackEvent> eventsList = getEnabledEvents();
		if (eventsList != null) {
			addExtraEvents(eventsList);
		}
	}

	public void addExtraEvents(List<AutoTrackEvent> eventTypes) {
		try {
			// The flag is set even for a null or empty list, and a null list is turned into an
			// empty one.
			hasExtraEvents = true;
			if (eventTypes == null) {
				eventTypes = new ArrayList<>();
			}
			extraEvents.addAll(eventTypes);
		} catch (Exception e) {
			Logger.printException(e);
		}
	}

	protected List<AutoTrackEvent> getEnabledEvents() {
		return enabledEvents;
	}

	public void init(Context context, Bundle savedState) {
		this.context = context;
	}

	public boolean isAutoTrackAvailable() {
		// The checks run in this order: a disabled SDK gives false, flags of 0 give false, any
		// positive flags give true, and a negative value such as -1 depends on whether
		// addExtraEvents has run.
		if (!autoTrackEnabled) {
			return false;
		}

		if (eventFlags == 0) {
			return false;
		} else if (eventFlags > 0) {
			return true;
		}

		return hasExtraEvents;
	}

	/**
	 * Returns true when the given event is left out of auto tracking.
	 */
	public boolean isExcluded(AutoTrackEvent autoTrackEvent) {
		boolean rtn;
		// With flags 5 (1 | 4), the list holds APP_START and APP_CLICK, so APP_END is excluded; -1
		// excludes nothing and 0 excludes everything.
		if (getEventFlags() == -1) {
			rtn = false;
		} else if (getEventFlags() == 0) {
			rtn = true;
		} else {

			rtn = !enabledEvents.contains(autoTrackEvent);

		}
		return rtn;
	}

	public void configure(
		int autoTrackEventType, boolean sdkDisabled) {
		this.eventFlags = autoTrackEventType;
		// A disabled SDK turns auto tracking off.
		autoTrackEnabled = !sdkDisabled;

		if (eventFlags == -1) {
			enabledEvents = null;
			return;
		}

		// The list is reused across calls and emptied first, so the new flags replace the earlier
		// entries.
		if (enabledEvents == null) {
			enabledEvents = new ArrayList<>();
		}
		// Each check below adds an event when the masked value equals its flag; for example, flags
		// 10 (2 | 8) add APP_END and APP_VIEW_SCREEN.
		enabledEvents.clear();

		// Add to event types if the flag is set for it.
		if ((eventFlags & AutoTrackEvent.APP_START.getFlag()) == AutoTrackEvent.APP_START.getFlag()) {
			enabledEvents.add(AutoTrackEvent.APP_START);
		}
		if ((eventFlags & AutoTrackEvent.APP_END.getFlag()) == AutoTrackEvent.APP_END.getFlag()) {
			enabledEvents.add(AutoTrackEvent.APP_END);
		}
		if ((eventFlags & AutoTrackEvent.APP_CLICK.getFlag()) == AutoTrackEvent.APP_CLICK.getFlag()) {
			enabledEvents.add(AutoTrackEvent.APP_CLICK);
		}
		if ((eventFlags & AutoTrackEvent.APP_VIEW_SCREEN.getFlag()) == AutoTrackEvent.APP_VIEW_SCREEN.getFlag()) {
			enabledEvents.add(AutoTrackEvent.APP_VIEW_SCREEN);
		}


		if (eventFlags == 0) {
			enabledEvents.clear();
		}
	}

	/**
	 * Tracks __AppEnd with the stored session end data.
	 */
	public void trackAppEndEvent() {

		if (isAutoTrackAvailable()) {
			try {
				if (!isExcluded(AutoTrackEvent.APP_END)) {

					final String sessionData = sessionCache.getAppEndData();
					JSONObject endData = null;
					// Missing or empty end data leaves endData null, so the event is sent with
					// only the paused time as et.
					if (!TextUtils.isEmpty(sessionData)) {
						endData = new JSONObject(sessionData);

						// Both times are elapsedRealtime milliseconds: a start of 10000 and a
						// saved et of 70000 give the __AppEnd timer a span of 60000 ms.
						if (endData.has("et")) {
							final long startTime = sessionCache.getAppStartTime();
							final long endTime = endData.getLong("et");
							TraceTimer traceTimer = new TraceTimer(TimeUnit.SECONDS,
								startTime, endTime);
							Logger.info("QA.AutoTrackEventer", "startTime:" + startTime + "--endTime:" + endTime +
								"--event_duration:" + traceTimer.formatElapsed());
							EventTracker.getInstance().putTimer("__AppEnd", traceTimer);
							// et is removed here because it is set again below to the paused time
							// from AppStation.
							endData.remove("et");
						}
					}

					JSONObject endProps = new JSONObject();

					if (endData != null) {
						endProps = new JSONObject(endData.toString());
					}
					endProps.put("et",
						sessionCache.getPausedTime());

					EventTracker.getInstance().track("__AppEnd", endProps);

				}
			} catch (Exception e) {
				Logger.info("QA.AutoTrackEventer", e.toString());
			}

		}

	}

}
