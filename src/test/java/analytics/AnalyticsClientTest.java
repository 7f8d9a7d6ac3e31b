/*
 * Runs the analytics SDK end to end under Robolectric: each test points the manifest's report URL
 * at a local CollectionServer, starts the client through DatabusClient.getInstance, drives
 * tracking, sessions, logins or crashes, then polls until the expected state shows. Assertions
 * read two places: the JSON bodies the server received, split into events by events and sent, and
 * the packets left in the events content provider, read by stored. Static singletons are reset
 * where a test depends on a fresh one, since their state outlives a single test.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import analyticsserver.CollectionServer;
import app.device.DeviceIdUtils;
import app.device.HashUtils;
import storage.KeyValueStore;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The SDK as the app starts it, DatabusClient.getInstance on the application,
 * against the stand-in collection server on a free port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsClientTest {
    private Application app;
    private File config;
    private CollectionServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server serves the remote config from this file, so writeConfig before start changes
        // what the SDK pulls.
        config = File.createTempFile("remote-config", ".json");
        // Default served config with version tag v2; tests that need other values rewrite the file
        // before start.
        writeConfig("{\"v\":\"v2\",\"result\":{\"runMode\":0,\"autoTrackMode\":3}}");
        // Port 0 lets the server take a free port, read back through getPort when start builds the
        // report URL.
        server = new CollectionServer(0, config.getPath(), "YOUR_SIGNING_SECRET");
        // The store binds to the first application it is given; each test has a new one.
        setStatic(EventStore.class, "instance", null);
    }

    @After
    public void tearDown() {
        server.stop();
        config.delete();
    }

    @Test
    public void trackedEventsReachTheServerAndTheirRowsAreDeleted() throws Exception {
        DatabusClient client = start();
        EventTracker.getInstance().track("tracked_event", new JSONObject().put("k", "v"));
        // flush writes the buffered events to the store and sends, so the event goes out without
        // waiting for a report interval.
        client.flush();
        await(() -> sent("tracked_event") != null);
        JSONObject event = sent("tracked_event");
        assertEquals("v", event.getJSONObject("p").getString("k"));
        // os comes from the device info that trackPacket copies into every event's p.
        assertEquals("Android", event.getJSONObject("p").getString("os"));
        // The sent copy carries a _report_time no earlier than the ts it was tracked with.
        assertTrue(event.getLong("_report_time") >= event.getLong("ts"));
        // After the successful send the event's row leaves the provider; await polls until it
        // does.
        await(() -> stored("tracked_event") == null);
        // A stored event without properties is sent too, and does not hold back the ones after it.
        EventStore.getInstance().insert(new JSONObject().put("e", "stored_without_properties"));
        EventTracker.getInstance().track("tracked_after", null);
        client.flush();
        await(() -> sent("tracked_after") != null);
        assertTrue(sent("stored_without_properties") != null);
    }

    @Test
    public void rowsStayWhenTheServerIsDown() throws Exception {
        DatabusClient client = start();
        // With the server down the send fails, and the event must stay in the store.
        server.stop();
        EventTracker.getInstance().track("kept_while_down", null);
        client.flush();
        await(() -> stored("kept_while_down") != null);
        // Logs are cleared so only the second flush's output is checked below.
        ShadowLog.clear();
        client.flush();
        // The report queue hands the flush to the pipeline's handler; a marker posted behind it
        // runs once the send has failed.
        Field field = EventPipeline.class.getDeclaredField("handler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(EventPipeline.getInstance(app, SdkConfig.getInstance().getReportBulkSize()));
        CountDownLatch tried = new CountDownLatch(1);
        // This runs on the report queue behind the flush and posts the countdown to the pipeline's
        // handler behind the send, so the latch opens only once that send is over.
        EventScheduler.getInstance().enqueueReport(() -> handler.post(tried::countDown));
        assertTrue(tried.await(5, TimeUnit.SECONDS));
        assertTrue(stored("kept_while_down") != null);
        // Debug output is off: the failed send logs nothing.
        assertTrue(ShadowLog.getLogsForTag("QA.TrackHandler").isEmpty());
    }

    @Test
    public void remoteConfigIsPulledAppliedSavedAndReloaded() throws Exception {
        // The served config v7 sets reportBulkSize 7, which must be applied after the pull.
        writeConfig("{\"v\":\"v7\",\"result\":{\"runMode\":0,\"reportBulkSize\":7}}");
        start();
        // Runs the work start posted to the main looper before polling.
        shadowOf(Looper.getMainLooper()).idle();
        SdkConfig sdk = SdkConfig.getInstance();
        // Waits for both the applied bulk size and the saved remote_config preference holding the
        // v7 payload.
        await(() -> sdk.getReportBulkSize() == 7 && String.valueOf(sdk.getPreference().getString("remote_config")).contains("v7"));
        // Changing the in-memory value and then reloading the local config must bring 7 back from
        // what was saved.
        RemoteConfig.getInstance().setReportBulkSizeValue(100);
        sdk.loadLocalConfig();
        assertEquals(7, sdk.getReportBulkSize());
        assertTrue(RemoteConfig.getInstance().getConfigUrl(null, "http://h/sa/report").endsWith("/sa/config/Android.conf?v=v7"));
    }

    @Test
    public void sessionTracksAppStartAndAppEndWithItsDuration() throws Exception {
        AutoTrackManager.getInstance().configure(0, false);
        // A session that ended long ago, whatever earlier tests left.
        AppStation.getInstance().setPausedTime(0);
        AppStation.getInstance().setAppEnded(true);
        start();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idle();
        await(() -> AutoTrackManager.getInstance().isAutoTrackAvailable());
        // setup creates, starts and resumes the activity, which opens the session and tracks
        // __AppStart with the activity class as __screen_name.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Five seconds of looper time pass while the activity runs; they show up in the __AppEnd
        // duration below.
        main.idleFor(Duration.ofSeconds(5));
        // Pausing and stopping the only activity ends the session.
        activity.pause().stop();
        await(() -> sent("__AppStart") != null);
        assertEquals("android.app.Activity", sent("__AppStart").getJSONObject("p").getString("__screen_name"));
        // Advances the main looper 31 seconds so delayed session-end work can run before __AppEnd
        // is looked for in the store.
        main.idleFor(Duration.ofSeconds(31));
        await(() -> stored("__AppEnd") != null);
        // At least the 5 seconds idled while the activity ran.
        assertTrue(stored("__AppEnd").getJSONObject("p").getDouble("event_duration") >= 5.0);
    }

    @Test
    public void loginTracksOneSignupAndFirstInstallTracksOnce() throws Exception {
        start();
        // Set after start; it is read when first_install is tracked, and must replace the install
        // source there.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
            .putString("QINGLUAN_ANALYTICS_CHM_SOURCE", "store");
        // Marks a first install so trackFirstInstall sends one event.
        SdkConfig.getInstance().getPreference().storeBoolean("is_first_install", true);
        String id = "user-" + UUID.randomUUID();
        AnalyticsUserManager users = AnalyticsUserManager.getInstance();
        // The same id logs in twice; the count below expects only one event carrying that uid.
        users.onLogin(id, new JSONObject().put("uid", id));
        users.onLogin(id, new JSONObject().put("uid", id));
        // Tracked twice; only one first_install may reach the server.
        users.trackFirstInstall("first_install", null, false);
        users.trackFirstInstall("first_install", null, false);
        // Queued on the track queue behind the work the calls above queued, so when after_install
        // arrives the earlier events have been written and sent too.
        EventScheduler.getInstance().enqueueTrack(() -> {
            EventTracker.getInstance().track("after_install", null);
            EventTracker.getInstance().restartPipeline();
        });
        await(() -> sent("after_install") != null);
        int signups = 0;
        for (JSONObject event : events()) {
            // Counts every event whose p.uid is this login's id, whatever its name.
            signups += id.equals(event.getJSONObject("p").optString("uid")) ? 1 : 0;
        }
        assertEquals(1, signups);
        assertEquals(1, count("first_install"));
        // Channel values from the manifest take the place of the install source.
        assertEquals("store", sent("first_install").getJSONObject("p").getString("__chm_source"));
        assertFalse(sent("first_install").getJSONObject("p").has("__ios_install_source"));
        assertEquals(1, count("user_set_once"));
        // __first_visit_time is a date string starting with yyyy-MM-dd and a space.
        assertTrue(sent("user_set_once").getJSONObject("p").getString("__first_visit_time").matches("\\d{4}-\\d\\d-\\d\\d .+"));
    }

    @Test
    public void uncaughtExceptionIsTrackedAndPassedOn() throws Exception {
        // Put back in finally, since the default handler is process-wide.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new CopyOnWriteArrayList<>();
        // A recording handler becomes the default, so the crash handler installed at start wraps
        // it and the passed-on exception can be checked.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        // Clearing the singleton lets install at start pick up the recording handler.
        setStatic(CrashHandler.class, "instance", null);
        try {
            start();
            String marker = "boom-" + UUID.randomUUID();
            Thread thread = new Thread(() -> {
                throw new IllegalStateException(marker);
            });
            thread.start();
            thread.join();
            // The previous handler received the exception unchanged.
            assertEquals(marker, passedOn.get(0).getMessage());
            // The crash is also sent as an APP_EXCEPTION event holding the marker message.
            await(() -> sent("APP_EXCEPTION") != null && events().toString().contains(marker));
            // t is the lower-cased event type.
            assertEquals("action", sent("APP_EXCEPTION").getString("t"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void propertiesGoIntoEventsAndTheRequestBody() throws Exception {
        DatabusClient client = start();
        SdkConfig sdk = SdkConfig.getInstance();
        try {
            // REQUEST properties go into the request body, COMMONPROPERTY ones into each event's
            // p.
            sdk.mergeProperties("REQUEST", new JSONObject().put("channel", "app_store"));
            sdk.mergeProperties("COMMONPROPERTY", new JSONObject().put("cp", 1));
            EventTracker.getInstance().track("with_properties", null);
            client.flush();
            await(() -> sent("with_properties") != null);
            assertEquals(1, sent("with_properties").getJSONObject("p").getInt("cp"));
            assertEquals("app_store", body("with_properties").getString("channel"));
            // Once removed, later events and bodies must lack them.
            sdk.removeProperty("COMMONPROPERTY", "cp");
            sdk.clearProperties("REQUEST");
            EventTracker.getInstance().track("without_properties", null);
            client.flush();
            await(() -> sent("without_properties") != null);
            assertFalse(sent("without_properties").getJSONObject("p").has("cp"));
            assertFalse(body("without_properties").has("channel"));
        } finally {
            // Cleared in finally so other tests' events and bodies stay free of them.
            sdk.clearProperties("REQUEST");
            sdk.clearProperties("COMMONPROPERTY");
        }
    }

    @Test
    public void deviceInfoDescribesDeviceScreenAndOrientation() throws Exception {
        start();
        Map<String, Object> info = SdkConfig.getInstance().getDeviceInfo();
        assertEquals("Android", info.get("os"));
        // di is the Android id SdkConfig holds statically.
        assertEquals(SdkConfig.androidId, info.get("di"));
        assertFalse(String.valueOf(info.get("ua")).isEmpty());
        assertEquals(Boolean.TRUE, info.get("is"));
        JSONObject screen = new JSONObject();
        DeviceInfo.addScreenInfo(screen, Robolectric.buildActivity(Activity.class).create().get());
        assertEquals("android.app.Activity", screen.getString("__screen_name"));
        OrientationMonitor monitor = OrientationMonitor.getInstance(app);
        // 100 degrees gives landscape, -1 leaves the last orientation, and 10 degrees gives
        // portrait.
        monitor.onOrientationChanged(100);
        monitor.onOrientationChanged(-1);
        assertEquals("landscape", monitor.getScreenOrientation());
        monitor.onOrientationChanged(10);
        assertEquals("portrait", monitor.getScreenOrientation());
    }

    @Test
    public void deviceId2IsStableAndRecoveredFromItsDirectory() {
        String id = DeviceIdUtils.getDeviceId(app);
        assertEquals(id, DeviceIdUtils.getDeviceId(app));
        // The id is mirrored into the key-value store and into the device-id preferences file.
        assertEquals(id, KeyValueStore.read(app, "deviceId", ""));
        assertEquals(id, app.getSharedPreferences("_WeDefend_", 0).getString("deviceId", ""));
        // An identifiable device with storage access keeps a random id as a directory name.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Emptying both preference stores forces getDeviceId to fall back on its directory.
        wipeDeviceIdStores();
        String dirId = DeviceIdUtils.getDeviceId(app);
        // 32 lower-case hex characters.
        assertTrue(dirId.matches("[0-9a-f]{32}"));
        wipeDeviceIdStores();
        // After a second wipe the same id comes back from the directory.
        assertEquals(dirId, DeviceIdUtils.getDeviceId(app));
        // md5Hex must match the standard MD5 of abc.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtils.md5Hex("abc"));
    }

    private void wipeDeviceIdStores() {
        // The key-value store keeps the key with an empty value; the other preferences file is
        // cleared entirely.
        KeyValueStore.write(app, "deviceId", "");
        app.getSharedPreferences("_WeDefend_", 0).edit().clear().commit();
    }

    private DatabusClient start() throws Exception {
        // The report URL goes into meta-data before getInstance, because start reads meta-data
        // only when the client is first created.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
            .putString(DatabusClient.SERVER_URL, "http://127.0.0.1:" + server.getPort() + "/sa/report");
        // The first call for app starts the SDK; later calls return the same client.
        DatabusClient client = DatabusClient.getInstance(app);
        // One report URL, as the served config leaves it; the options alone name two.
        RemoteConfig.getInstance().setSdkVersion(-1);
        return client;
    }

    private void writeConfig(String json) throws Exception {
        Files.write(config.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (String body : server.getReceived()) {
            // Each request body is a JSON object whose list array holds the sent events.
            JSONArray list = new JSONObject(body).getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                events.add(list.getJSONObject(i));
            }
        }
        return events;
    }

    /**
     * Returns the first match in the order bodies were received.
     */
    private JSONObject sent(String name) throws Exception {
        for (JSONObject event : events()) {
            if (name.equals(event.getString("e"))) {
                return event;
            }
        }
        return null;
    }

    private int count(String name) throws Exception {
        int count = 0;
        for (JSONObject event : events()) {
            count += name.equals(event.getString("e")) ? 1 : 0;
        }
        return count;
    }

    private JSONObject body(String name) throws Exception {
        for (String body : server.getReceived()) {
            // Matches on raw text, so it relies on the body writing "e":"name" without spaces.
            if (body.contains("\"e\":\"" + name + "\"")) {
                return new JSONObject(body);
            }
        }
        return null;
    }

    private JSONObject stored(String name) throws Exception {
        Uri uri = Uri.parse("content://" + app.getPackageName() + ".EventProvider/events");
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                String packet = cursor.getString(cursor.getColumnIndex("packet"));
                // A stored packet is the event JSON, a tab and a suffix; cutting at the last tab
                // leaves the JSON.
                JSONObject event = new JSONObject(packet.substring(0, packet.lastIndexOf('\t')));
                if (name.equals(event.getString("e"))) {
                    return event;
                }
            }
        }
        return null;
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 250 times at 20 ms, about 5 s, then checks once more so a miss fails with
        // the message.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
        }
        assertTrue("condition not met in 5 s", condition.call());
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds fields declared on that class only, private ones included, not
        // inherited ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
