/*
 * Robolectric tests that drive the analytics SDK's pieces directly and pin their limits and
 * fallbacks. SdkConfig.init runs first in the tests that need it. The RemoteConfig, SdkConfig,
 * HttpClient and AutoTrackManager singletons persist between tests, so a test that changes one
 * either restores it in a finally block or ends by resetting it. Each check feeds a value at or
 * just past a limit and asserts what comes back.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentValues;

import analytics.util.CodecUtils;
import analytics.util.JsonUtils;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules the analytics SDK rests on: the event store, remote config limits, JSON checks,
 * Base64, HTTP redirects and the auto-track flags.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsRulesTest {
    /**
     * The Robolectric application serves as the context for every init call and as the owner of
     * the event store's content provider.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eventStoreSkipsBadChecksumsAndMakesRoomByDroppingOldRows() throws Exception {
        SdkConfig.init(app);
        // Nulls the static field named instance so that the store under test is the one this init
        // call creates for this application.
        AnalyticsClientTest.setStatic(EventStore.class, "instance", null);
        EventStore store = EventStore.init(app, app.getPackageName());
        ContentValues bad = new ContentValues();
        // Inserted through the content resolver rather than store.insert, so the packet text is
        // followed by a tab and a suffix that the store does not accept as its checksum.
        bad.put("packet", "{\"e\":\"bad\"}\t1");
        bad.put("time", 0L);
        app.getContentResolver().insert(store.getUri(), bad);
        // The value returned is the row count after the insert: the bad row plus this one gives 2,
        // and one more gives 3.
        assertEquals(2, store.insert(new JSONObject().put("e", "a")));
        assertEquals(3, store.insert(new JSONObject().put("e", "b")));
        // A second bad row with the largest possible time sits after the good ones, giving four
        // rows with ids 1 to 4.
        bad.put("time", Long.MAX_VALUE);
        app.getContentResolver().insert(store.getUri(), bad);
        // Element 1 holds the good packets as a JSON array, each stamped with the given report
        // time. Element 0 is the last id scanned, which is "4", so skipped rows still move the
        // batch's end.
        String[] batch = store.takePacketBatch("events", 50, 1700L);
        JSONArray list = new JSONArray(batch[1]);
        assertEquals(2, list.length());
        assertEquals("a", list.getJSONObject(0).getString("e"));
        assertEquals(1700L, list.getJSONObject(1).getLong("_report_time"));
        assertEquals("4", batch[0]);
        Field size = RemoteConfig.class.getDeclaredField("maxCacheSize");
        size.setAccessible(true);
        // A one-byte cap puts any insert over the limit.
        size.set(RemoteConfig.getInstance(), 1L);
        try {
            // Over the cap the oldest rows go and nothing is stored; an emptied table is a failure.
            assertEquals(-2, store.insert(new JSONObject().put("e", "c")));
            assertNull(store.takePacketBatch("events", 50, 0L));
        } finally {
            // Puts back 32 MiB (33554432 bytes) so later tests that share the singleton store
            // normally.
            size.set(RemoteConfig.getInstance(), 32 * 1048576L);
        }
    }

    @Test
    public void remoteConfigFloorsCapsAndConfigUrl() {
        RemoteConfig config = new RemoteConfig();
        config.setMaxCacheSize(8 * 1048576L);
        // The capped size is kept between 16 MiB and 128 MiB: 8 MiB and 0 both come out as
        // 16777216, and 1 GiB comes out as 134217728.
        assertEquals(16777216L, config.getCappedCacheSize());
        config.setMaxCacheSize(0);
        assertEquals(16777216L, config.getCappedCacheSize());
        config.setMaxCacheSize(1L << 30);
        assertEquals(134217728L, config.getCappedCacheSize());
        SdkConfig sdk = SdkConfig.init(app);
        sdk.setReportInterval(3000);
        sdk.setReportBulkSize(50);
        // The local setters floor their inputs: an interval of 3000 reads back as 5000, and a bulk
        // size of 50 reads back as 100.
        assertEquals(5000, sdk.getReportInterval());
        assertEquals(100, sdk.getReportBulkSize());
        RemoteConfig.getInstance().setReportIntervalValue(3000);
        // Once the remote config carries an interval, that value is returned even though it is
        // below the local floor.
        assertEquals(3000, sdk.getReportInterval());
        // With an empty config URL, the last segment of the report URL is replaced by
        // config/Android.conf. A report URL with no scheme or host gives null.
        assertEquals("http://h/a/config/Android.conf", config.getConfigUrl("", "http://h/a/report"));
        assertNull(config.getConfigUrl(null, "report"));
        config.setApiVersion("v2");
        // The API version is appended as a v parameter with an ampersand, because the URL already
        // has a query.
        assertEquals("http://c/x?q=1&v=v2", config.getConfigUrl("http://c/x?q=1", null));
    }

    @Test
    public void jsonUtilsChecksKeysIdsAndLengths() throws Exception {
        // Rejected: null, empty, the reserved names time and DISTINCT_ID, a leading digit, a
        // space, and 101 characters.
        for (String key : new String[]{null, "", "time", "DISTINCT_ID", "1abc", "a b", "k".repeat(101)}) {
            try {
                JsonUtils.assertValidKey(key);
                fail("accepted key " + key);
            } catch (HttpExceptions.HttpException expected) {
            }
        }
        // Exactly 100 characters, starting with $ and holding a hyphen and an underscore, is
        // accepted.
        JsonUtils.assertValidKey("$a-b_" + "c".repeat(95));
        JsonUtils.assertValidId("i".repeat(255));
        for (String id : new String[]{null, "", "i".repeat(256)}) {
            try {
                JsonUtils.assertValidId(id);
                fail("accepted id " + id);
            } catch (HttpExceptions.HttpException expected) {
            }
        }
        // Ordinary values are cut to 8191 characters, while app_crashed_reason is allowed 16382.
        assertEquals(8191, JsonUtils.limitStringLength("k", "x".repeat(9000)).length());
        assertEquals(16382, JsonUtils.limitStringLength("app_crashed_reason", "x".repeat(20000)).length());
        JSONObject merged = JsonUtils.mergeJson(new JSONObject("{\"a\":{\"x\":1},\"b\":2}"), new JSONObject("{\"a\":{\"y\":3},\"b\":1}"));
        // Nested objects are merged key by key, and a scalar present in both keeps the first
        // object's value (b stays 2).
        assertEquals("{\"a\":{\"y\":3,\"x\":1},\"b\":2}", merged.toString());
        JSONObject dates = new JSONObject();
        JsonUtils.formatDates(new JSONObject().put("d", new Date(0)), dates);
        // The year may be 1969 or 1970, because epoch zero is formatted in the local time zone.
        assertTrue(dates.getString("d").matches("19\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.000"));
    }

    @Test
    public void encodeBase64MatchesJavaBase64() {
        Random random = new Random(7);
        // Lengths 0 to 39 with a fixed seed cover empty input and every remainder mod 3, so each
        // padding case is compared.
        for (int n = 0; n < 40; n++) {
            byte[] data = new byte[n];
            random.nextBytes(data);
            assertEquals(Base64.getEncoder().encodeToString(data), new String(CodecUtils.encodeBase64(data)));
        }
    }

    @Test
    public void httpClientFollowsOneRedirect() throws Exception {
        SdkConfig.init(app);
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back into base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + new String(exchange.getRequestBody().readAllBytes()));
            if (path.startsWith("/move")) {
                // /move2 redirects to /move, which redirects to /new, so /move2 needs two hops. A
                // 307 keeps the method and body.
                exchange.getResponseHeaders().add("Location", path.equals("/move2") ? "/move" : "/new");
                exchange.sendResponseHeaders(307, -1);
            } else if (path.equals("/gone")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("ok".getBytes());
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            JSONObject heads = new JSONObject().put("d", "x");
            assertEquals(200, HttpClient.getInstance().post(base + "/move", heads, false));
            // Entry 0 is the /move request; entry 1 shows the redirected POST reaching /new with
            // the same JSON body.
            assertEquals("/new {\"d\":\"x\"}", requests.get(1));
            try {
                // The second hop from /move is not taken, and the remaining redirect status
                // surfaces as a failure.
                HttpClient.getInstance().postChecked(heads, base + "/move2");
                fail("a second redirect was followed");
            } catch (HttpExceptions.FailureResponseException expected) {
            }
            assertEquals("ok", HttpClient.getInstance().get(base + "/config").body);
            // An error answer without a body is still a status.
            assertEquals(404, HttpClient.getInstance().post(base + "/gone", heads, false));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void stoppedWorkersRunTheTasksLeftInTheirOwnQueue() throws Exception {
        EventScheduler scheduler = new EventScheduler();
        List<String> ran = new CopyOnWriteArrayList<>();
        scheduler.enqueueReport(() -> ran.add("report"));
        scheduler.enqueueTrack(() -> ran.add("track"));
        // An inner instance bound to this scheduler, so it reads the same queues that the tasks
        // were put on.
        EventScheduler.QueueWorker reportWorker = scheduler.new QueueWorker(EventScheduler.QueueType.Report);
        // Stopped before run, the worker still drains the task already waiting in the report
        // queue.
        reportWorker.setStopped(true);
        reportWorker.run();
        AnalyticsClientTest.await(() -> !ran.isEmpty());
        assertEquals("[report]", ran.toString());
        // The track task is left to the track worker.
        assertTrue(scheduler.pollTrack() != null);
    }

    @Test
    public void autoTrackFlagsChooseTheEvents() {
        SdkConfig.init(app);
        AutoTrackManager auto = AutoTrackManager.getInstance();
        // A value of 0 turns auto-tracking off, and every event counts as excluded.
        auto.configure(0, false);
        assertFalse(auto.isAutoTrackAvailable());
        assertTrue(auto.isExcluded(AutoTrackEvent.APP_START));
        // With 5, APP_START and APP_CLICK are tracked and APP_END is not.
        auto.configure(5, false);
        assertTrue(auto.isAutoTrackAvailable());
        assertFalse(auto.isExcluded(AutoTrackEvent.APP_START));
        assertTrue(auto.isExcluded(AutoTrackEvent.APP_END));
        assertFalse(auto.isExcluded(AutoTrackEvent.APP_CLICK));
        // The second flag disables auto-tracking whatever the first value is.
        auto.configure(5, true);
        assertFalse(auto.isAutoTrackAvailable());
        auto.configure(-1, false);
        assertFalse(auto.isExcluded(AutoTrackEvent.APP_VIEW_SCREEN));
        // Leaves the singleton switched off for whichever test runs next.
        auto.configure(0, false);
    }
}
