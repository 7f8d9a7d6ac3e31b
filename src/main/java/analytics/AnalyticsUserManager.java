/*
 * Tracks login changes and first-install events: each public call queues a task on the shared
 * EventScheduler, and that task reads or writes PreferenceStore keys and sends TrackEvent packets
 * through EventTracker. onLogin and onLogout share the stored login_id, and trackFirstInstall
 * sends its events once for each install flag. init must run before any queued task executes,
 * because the tasks use the context, config and preferences it sets and never check them for null.
 */
package analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import analytics.util.JsonUtils;

import org.json.JSONObject;

/**
 * Manager class that handles analytics tracking based on user signup / authentication, and app installation
 */
public class AnalyticsUserManager {

	private Context context;

	/**
	 * store for primitive, non-volatile preference settings
	 */
	private PreferenceStore preferences;

	private SdkConfig config;

	/**
	 * queue based executor for tracking work
	 */
	private EventScheduler executor = EventScheduler.getInstance();


	AnalyticsUserManager() {
	}

	/**
	 * The holder class is initialized on the first getInstance call, so JVM class initialization
	 * creates the instance lazily and only once.
	 */
	private static class SingletonHolder {
		@SuppressLint("StaticFieldLeak") static final AnalyticsUserManager instance = new AnalyticsUserManager();
	}

	public static AnalyticsUserManager getInstance() {
		return SingletonHolder.instance;
	}


	/**
	 * Gives the manager its context and the SDK's config and preferences; DatabusClient's start calls it.
	 */
	public void init(Context context, SdkConfig config) {
		this.context = context;
		this.config = config;
		this.preferences = config.getPreference();
	}

	/**
	 * Validates if there are any custom analytics (chm) params
	 */
	private boolean hasChannelParams(JSONObject firstProperties) {
		// Any one of the five keys counts, whatever its value, and a null object counts as having
		// none.
		if (firstProperties == null) {
			return false;
		}
		return (firstProperties.has("__chm_source")
			|| firstProperties.has("__chm_medium")
			|| firstProperties.has("__chm_term")
			|| firstProperties.has("__chm_content")
			|| firstProperties.has("__chm_capital"));
	}

	public void onLogin(final String loginId, final JSONObject properties) {
		try {
			// Validation runs on the caller's thread; an invalid id is logged and nothing is
			// queued.
			JsonUtils.assertValidId(loginId);
		} catch (HttpExceptions.HttpException e) {
			Logger.printException(e);
			return;
		}
		executor.enqueueTrack(new Runnable() {

			@Override
			public void run() {
				try {
					String currentLoginId = preferences.getString("login_id");
					// Repeating the stored id does nothing: once onLogin("u1") has run, a second
					// onLogin("u1") writes nothing and sends no event.
					if (!loginId.equals(currentLoginId)) {
						preferences.putStringAsync("login_id", loginId);
						// action_signup is sent only when the new login id differs from the
						// config's distinct id.
						if (!loginId.equals(config.getDistinctId())) {
							TrackEvent event = new TrackEvent(
								TrackEvent.EventType.TRACK,
								"action_signup",
								properties);
							EventTracker.getInstance().trackPacket(event);
						}
					}
				} catch (Exception e) {
					Logger.printException(e);
				}
			}

		});
	}

	public void onLogout() {
		executor.enqueueTrack(new Runnable() {

			@Override
			public void run() {
				try {
					// Storing null clears the id, so the next onLogin with any id counts as a
					// change.
					preferences.putStringAsync("login_id", null);
				} catch (Exception e) {
					Logger.printException(e);
				}
			}

		});
	}

	/**
	 * Tracks the first install event once and records the first visit time as a user property.
	 *
	 * @param eventName
	 * @param firstProperties
	 * @param disableCallback
	 */
	public void trackFirstInstall(final String eventName, final JSONObject firstProperties, final boolean disableCallback) {

		// A non-null firstProperties is used as is, so the keys added below also appear in the
		// caller's object.
		final JSONObject props = firstProperties == null ? new JSONObject() : firstProperties;

		executor.enqueueTrack(new Runnable() {

			@Override
			public void run() {
				try {
					boolean isFirstInstall = false;

					// Separate flags let a callback-disabled install and a normal install each be
					// tracked once.
					if (disableCallback) {
						isFirstInstall = preferences.getBoolean("is_first_install_callback");
					} else {
						isFirstInstall = preferences.getBoolean("is_first_install");
					}

					if (isFirstInstall) {

						try {

							// Manifest metadata fills the channel keys only when the caller gave
							// none, and empty metadata values are skipped.
							if (!AnalyticsUserManager.this.hasChannelParams(props)) {

								Map<String, String> customAnalyticsKeyVals = new HashMap<String, String>();
								customAnalyticsKeyVals.put("QINGLUAN_ANALYTICS_CHM_SOURCE", "__chm_source");
								customAnalyticsKeyVals.put("QINGLUAN_ANALYTICS_CHM_MEDIUM", "__chm_medium");
								customAnalyticsKeyVals.put("QINGLUAN_ANALYTICS_CHM_TERM", "__chm_term");
								customAnalyticsKeyVals.put("QINGLUAN_ANALYTICS_CHM_CONTENT", "__chm_content");
								customAnalyticsKeyVals.put("QINGLUAN_ANALYTICS_CHM_CAPITAL", "__chm_capital");

								/** Custom analytics (chm) start */
								for (Map.Entry<String, String> entry : customAnalyticsKeyVals.entrySet()) {
									if (entry != null) {
										String metadataResult =
											DeviceInfo.getMetaData(context, entry.getKey());
										if (!TextUtils.isEmpty(metadataResult)) {
											props.put(entry.getValue(), metadataResult);
										}
									}

								}
							}
							/** Custom analytics (chm) end */

							/** Install callback start */
							if (!AnalyticsUserManager.this.hasChannelParams(props)) {

								// Device identifiers are added only when neither the caller nor
								// the metadata supplied a channel key.
								String installSource = String.format("android_id=%s##imei=%s##mac=%s",
									SdkConfig.androidId,
									DeviceInfo.getImei(context),
									DeviceInfo.getMacAddress(context));
								props.put("__ios_install_source", installSource);
							}

							if (disableCallback) {
								props.put("__ios_install_disable_callback", disableCallback);
							}
							/** Install callback end */
						} catch (Exception e) {
							// If enrichment fails, the failure is logged and the install event is
							// still sent with whatever props already hold.
							Logger.printException(e);
						}

						/** Track start */
						EventTracker.getInstance().trackPacket(new TrackEvent(TrackEvent.EventType.TRACK, eventName,
							props));
						//track first visit

						JSONObject firstVisit = new JSONObject();
						if (props != null) {
							// The copy made via toString takes __first_visit_time, so props itself
							// does not gain the timestamp.
							firstVisit = new JSONObject(props.toString());
						}
						firstVisit.put("__first_visit_time", new Date());
						EventTracker.getInstance().trackPacket(new TrackEvent(TrackEvent.EventType.USER, "user_set_once",
							firstVisit));

						// The flag is cleared only after both events are sent, so an exception
						// before this point leaves it set and a later call tries again.
						if (disableCallback) {
							preferences.storeBoolean("is_first_install_callback", false);
						} else {
							preferences.storeBoolean("is_first_install", false);
						}
					}
					// Runs on every call, whether or not the install events were sent.
					EventTracker.getInstance().startPipeline();
				} catch (Exception e) {
					Logger.printException(e);
				}
			}

		});
	}


}
