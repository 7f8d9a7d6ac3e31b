/*
 * Buffers analytics events, stores them through EventStore and uploads them in batches from a
 * single background HandlerThread. Callers pass events to storeEvent or storeEventPacket, which
 * write to the store and post message 3. MessageHandler turns message 3 into sendEvents and
 * message 4 into clearing the store. sendEvents takes stored batches, wraps each in a JSON request
 * body (plain text form for the report URL, object form for the merged URL), Base64-encodes, signs
 * and posts it, and deletes the batch when a send counts as done. One instance is cached per
 * application context; bulkSize is static and shared by all of them.
 */
package analytics;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import analytics.util.CodecUtils;
import analytics.util.ImeiUtils;
import analytics.util.JsonUtils;
import analytics.util.SignatureUtil;

class EventPipeline {
    /**
     * Number of in-memory events that makes storeEvent move pendingEvents into the store. Every
     * getInstance call overwrites it, so the last caller's value applies to every instance.
     */
    private static int bulkSize;
    private final EventStore eventStore;
    private final Context context;
    /**
     * Filled once by buildHeader at construction, so the distinct id and IMEI values in it are
     * those read at that moment.
     */
    private final StringBuilder header = new StringBuilder();
    /**
     * Makes sendMessage's check for an already queued message and the queueing a single step, so
     * two callers cannot both see no pending message and both queue one.
     */
    private final Object lock = new Object();
    private final AppStation appState;
    private Handler handler;
    /**
     * Keyed by application context and guarded by its own monitor in getInstance.
     */
    private static final Map<Context, EventPipeline> instances = new HashMap<>();
    /**
     * Events held in memory until bulkSize is reached or the app is not started. Copy-on-write
     * lets flushPendingEvents on another thread iterate the list while the scheduler adds to it.
     */
    private List<JSONObject> pendingEvents = new CopyOnWriteArrayList<>();

    EventPipeline(Context c) {
        context = c;
        eventStore = EventStore.getInstance();
        appState = AppStation.getInstance();
        // All uploads and store clears run on this one thread, so sendEvents never overlaps
        // itself; 1 is the thread priority value passed to HandlerThread.
        HandlerThread thread = new HandlerThread("TrackHandler.Worker", 1);
        thread.start();
        handler = new MessageHandler(thread.getLooper());
        buildHeader();
    }

    /**
     * Builds the body by string concatenation: {"xmi":"<id>","runMode":"<mode>","list":<eventStr>,
     * then any request properties, then "}". eventStr must already be JSON array text, because it
     * is inserted as is.
     */
    private String buildRequest(String eventStr) {
        Logger.info("QA.TrackHandler", String.format("addRequestPropties get.CurrentDistinctId:%s", SdkConfig.getInstance().getDistinctId()));
        StringBuilder jsonpBuilder = new StringBuilder();

        jsonpBuilder.append("{\"xmi\":\"");
        jsonpBuilder.append(SdkConfig.getInstance().getDistinctId());
        jsonpBuilder.append("\",\"runMode\":\"");
        jsonpBuilder.append(SdkConfig.getInstance().getRunMode());
        jsonpBuilder.append("\",\"list\":");
        jsonpBuilder.append(eventStr);
        //添加请求参数
        JSONObject requestPropties = SdkConfig.getInstance().getPropertiesByType("REQUEST");
        // The empty-object check stops a lone "," from being appended. For {"a":1} the substring
        // drops the outer braces, giving "a":1, which is appended as ,"a":1.
        if (requestPropties != null && requestPropties.keys().hasNext()) {
            String str = requestPropties.toString().substring(1, requestPropties.toString().length() - 1);
            jsonpBuilder.append(",");
            jsonpBuilder.append(str);
        }
        // Appended the same way. A key present in both objects appears twice in the resulting
        // text.
        JSONObject random = SdkConfig.getInstance().createEmptyProperties("REQUEST");
        if (random != null && random.keys().hasNext()) {
            String str = random.toString().substring(1, random.toString().length() - 1);
            jsonpBuilder.append(",");
            jsonpBuilder.append(str);
        }
        jsonpBuilder.append("}");

        return jsonpBuilder.toString();
    }

    /**
     * Builds the same fields as buildRequest, but with JSONObject. Any exception, such as eventStr
     * not being a JSON array or an element not being an object, makes it return null.
     */
    private String buildXRequest(String eventStr) {
        Logger.info("QA.TrackHandler", String.format("addXRequestPropties get.CurrentDistinctId:%s", SdkConfig.getInstance().getDistinctId()));
        //添加请求参数
        JSONObject requestPropties = SdkConfig.getInstance().getPropertiesByType("REQUEST");
        JSONObject random = SdkConfig.getInstance().createEmptyProperties("REQUEST");
        JSONObject staticProperties = SdkConfig.getInstance().getPropertiesByType("PROPERTY");
        JSONObject rootObject;
        try {
            rootObject = new JSONObject();
            rootObject.put("xmi", SdkConfig.getInstance().getDistinctId());
            rootObject.put("runMode", SdkConfig.getInstance().getRunMode());
            JSONArray eventList = new JSONArray(eventStr);
            Logger.info("QA.TrackHandler", "insert wedefend staticProperties:\n" + JsonUtils.formatJson(staticProperties.toString()));
            JSONArray newList = new JSONArray();
            for (int i = 0; i < eventList.length(); i++) {
                JSONObject o = (JSONObject) eventList.get(i);
                // An event without an object under p gets one holding the static properties.
                JSONObject jo = o.optJSONObject("p");
                if (jo == null) {
                    jo = new JSONObject();
                }
                // The result of JsonUtils.formatDates on the static properties and the event's p
                // object is stored back under "p" on the event.
                JsonUtils.formatDates(staticProperties, jo);
                o.putOpt("p", jo);
                newList.put(o);
            }
            rootObject.put("list", newList);
            // These keys are put after "list", so a key named xmi, runMode or list replaces that
            // field; keys from random, put last, replace request keys of the same name.
            if (requestPropties != null) {
                for (Iterator<String> keys = requestPropties.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    rootObject.put(key, requestPropties.get(key));
                }
            }
            if (random != null) {
                for (Iterator<String> keys = random.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    rootObject.put(key, random.get(key));
                }
            }
        } catch (Exception ex) {
            return null;
        }
        return rootObject.toString();
    }

    /**
     * getBytes uses the platform default charset before Base64 encoding.
     */
    private String encodeData(String rawData) throws IOException {
        return new String(CodecUtils.encodeBase64(rawData.getBytes()));
    }

    /**
     * Keys the cache by the application context, so every Activity or Service context of one app
     * maps to one pipeline. bulkSizeParam is stored even when the instance already exists.
     */
    public static EventPipeline getInstance(Context context, int bulkSizeParam) {
        synchronized (instances) {
            Context appContext = context.getApplicationContext();
            bulkSize = bulkSizeParam;
            if (!instances.containsKey(appContext)) {
                EventPipeline pipeline = new EventPipeline(appContext);
                instances.put(appContext, pipeline);
            }
            return instances.get(appContext);
        }
    }

    private void buildHeader() {
        header.append("{\"xmi\":\"");
        header.append(SdkConfig.getInstance().getDistinctId());
        header.append("\",\"imei\":\"");
        header.append(ImeiUtils.getImei(context));
        header.append("\",\"imei2\":\"");
        header.append(ImeiUtils.getImeiSecond(context));
        header.append("\",\"runMode\":\"");
        header.append(SdkConfig.getInstance().getRunMode());
        header.append("\",\"list\":");
    }

    /**
     * The result means the batch may be deleted, not only that it arrived. It is true on success
     * and on HttpException, FailureResponseException or any non-Exception Throwable. It is false
     * only on WrappedIoException or any other Exception, so only those keep the batch for a later
     * retry.
     */
    private boolean sendData(String rawData, String url, long timestamp) {
        boolean result = false;
        String str = null;

        try {
            String encodedData;
            try {
                encodedData = encodeData(rawData);
            } catch (IOException ex) {
                // An encoding failure is rethrown as HttpException, so it is caught below as
                // invalid data and returns true.
                throw HttpExceptions.getInstance().new HttpException(ex);
            }
            // The signature covers the exact Base64 text and the same timestamp that is appended
            // to the URL, so both must come from this one call.
            String signedText = String.format("data=%s&timestamp=%d", encodedData, timestamp);
            String signature = SignatureUtil.sign("YOUR_SIGNING_SECRET", signedText);
            // Parameters are appended with "&", so url must already carry a query string.
            String reportUrl = url + String.format("&timestamp=%d&signature=%s", timestamp, signature);
            JSONObject jsonObject = new JSONObject();
            try {
                // If the put fails, the failure is only logged and jsonObject is still posted
                // without "d".
                jsonObject.put("d", encodedData);
            } catch (JSONException ex) {
                Logger.info("QA.TrackHandler", String.format("JSONObject error: \n%s", JsonUtils.formatJson(rawData)));
            }

            // postChecked reports failures by throwing, which selects one of the catch branches
            // below.
            HttpClient.getInstance().postChecked(jsonObject, reportUrl);
            // 成功返回
            result = true;
            str = null;
        } catch (HttpExceptions.WrappedIoException ex) {
            str = "Connection error: " + ex.getMessage();
            result = false;
        } catch (HttpExceptions.HttpException ex) {
            str = "Invalid data: " + ex.getMessage();
            result = true;
        } catch (HttpExceptions.FailureResponseException ex) {
            str = "ResponseException: " + ex.getMessage();
            result = true;
        } catch (Exception ex) {
            str = "Exception: " + ex.getMessage();
            result = false;
        } catch (Throwable ex) {
            result = true;
        } finally {
            // Logs when debug output is on or logging is enabled.
            if (!TextUtils.isEmpty(str) && (SdkConfig.getInstance().isDebugOutput() || SdkConfig.getInstance().isLogEnabled())) {
                Logger.info("QA.TrackHandler", str);
            }
        }
        return result;
    }


    /**
     * A delayed message is dropped when one with the same what is already queued, so repeated
     * flushDelayed calls never push a pending upload later. For example, flushDelayed(5000)
     * followed a second later by flushDelayed(5000) gives one upload at about 5 s. Immediate
     * messages are always queued.
     */
    public void sendMessage(Message msg, long delay) {
        // buildResultMessage can return null, which ends here as a logged drop.
        if (msg == null || handler == null) {
            Logger.info("QA.TrackHandler", " Handler died under suspicious circumstances, dropping message: " + (msg != null ? String.valueOf(msg.what) : "null"));
            return;
        }
        synchronized (lock) {
            Logger.info("QA.TrackHandler", "send a message: " + msg.what);
            if (delay > 0) {
                if (!handler.hasMessages(msg.what)) {
                    handler.sendMessageDelayed(msg, delay);
                }
            } else {
                handler.sendMessage(msg);
            }
            return;
        }
    }

    /**
     * Inserts one packet while holding the store's monitor and requests an immediate upload when
     * insert returns a positive value. The InvalidEventException thrown in debug mode is caught
     * below, so callers never see it.
     */
    public void storeEventPacket(JSONObject msg) {
        try {
            synchronized (eventStore) {
                int ret = eventStore.insert(msg);
                if (ret > 0) {
					/* Send a message with the packets in the proper queue
					 * we will know if it succeeds if the ret is >0
					 */
                    Message message = Message.obtain();
                    message.what = 3;
                    sendMessage(message, 0);
                } else {
                    String errorMessage = "Failed to store action packets: " + msg.toString();
                    if (SdkConfig.getInstance().isDebugMode()) {
                        throw HttpExceptions.getInstance().new InvalidEventException(errorMessage);
                    } else {
                        Logger.info("QA.TrackHandler", errorMessage);
                    }
                }

            }
        } catch (Exception ex) {
            Logger.info("QA.TrackHandler", "dealWithEventPacket error:" + ex);
            ex.printStackTrace();
        }

    }

    /**
     * The synchronized block covers only enqueueing; the Runnable runs later on EventScheduler
     * without the monitor, and exceptions from run are not caught by this try.
     */
    public void storeEvent(final JSONObject event) {
        try {
            final String actionName = event.optString("e");
            synchronized (eventStore) {
                EventScheduler.getInstance().enqueueReport(new Runnable() {
                    @Override
                    public void run() {
                        boolean debug = SdkConfig.getInstance().isDebugMode();
                        // Debug mode and action_signup skip buffering: the event is inserted alone
                        // and an upload is requested at once.
                        boolean debugAppend = debug || actionName.equals("action_signup");
                        if (!debugAppend) {
                            pendingEvents.add(event);
                            Logger.info("QA.TrackHandler", "mEventsList.add mEventsList.size:%d" + pendingEvents.size());
                            // For example, with bulkSize 10 the tenth buffered event triggers
                            // insertAll. While the app is not started, each event is written right
                            // away instead of waiting in memory.
                            if (pendingEvents.size() >= bulkSize || !appState.isAppStarted()) {
                                int ret = eventStore.insertAll(pendingEvents);
                                Logger.info("QA.TrackHandler", " mEventStore.addJSON size:%d" + pendingEvents.size());
                                // A negative result keeps the events in memory so the next flush
                                // retries them.
                                if (ret >= 0) {
                                    pendingEvents.clear();
                                }
                                Message msg = buildResultMessage(debug, ret, event.toString());
                                if (ret == -2) {
                                    Logger.info("QA.TrackHandler", "DBSTATE_OUT_OF_MEMORY");
                                    sendMessage(msg, 0);
                                } else {
                                    int reportBulkSize = SdkConfig.getInstance().getReportBulkSize();
                                    Logger.info("QA.TrackHandler", String.format("action_signup OR ret>reportBulkSize:%d < :立即发送", reportBulkSize));
                                    // For example, with reportBulkSize 20, an insertAll result of
                                    // 21 uploads at once, while 5 waits reportInterval and is
                                    // dropped if a message 3 is already queued.
                                    if (actionName.equals("action_signup") || ret > reportBulkSize) {
                                        sendMessage(msg, 0);
                                    } else {
                                        int reportInterval = SdkConfig.getInstance().getReportInterval();
                                        sendMessage(msg, reportInterval);
                                    }
                                }
                            }
                        } else {
                            int ret = eventStore.insert(event);
                            Message msg = buildResultMessage(debug, ret, event.toString());
                            sendMessage(msg, 0);
                        }
                    }

                    // Returns message 3 when ret >= 0. Otherwise it logs and returns null, or
                    // throws InvalidEventException in debug mode.
                    private Message buildResultMessage(boolean debug, int ret, String messages) {
                        if (ret >= 0) {
                            Message message = Message.obtain();
                            message.what = 3;
                            return message;
                        } else {
                            String errorMessage = "Failed to store event packets: " + messages;
                            if (debug) {
                                throw HttpExceptions.getInstance().new InvalidEventException(errorMessage);
                            } else {
                                Logger.info("QA.TrackHandler", errorMessage);
                            }
                            return null;
                        }
                    }
                });

            }
        } catch (Exception ex) {
            Logger.info("QA.TrackHandler", "dealWithEventPacket error:" + ex);
        }

    }

    /**
     * @Descrpition 将内存中保存的事件list也缓存到本地数据库中.如果已经添加到本地数据库则删除内存中的事件
     */
    public void flushPendingEvents() {
        // Unlike storeEvent, no upload is requested here. A failed insert leaves the list
        // untouched.
        try {
            if (pendingEvents.size() > 0) {
                int ret = eventStore.insertAll(pendingEvents);
                if (ret >= 0) {
                    pendingEvents.clear();
                }
            }
        } catch (Exception ex) {
            Logger.printException(ex);
        }
    }

    public void flush() {
        Message message = Message.obtain();
        message.what = 3;
        sendMessage(message, 0);
    }

    /**
     * A delay of zero or less sends at once without the duplicate check.
     */
    public void flushDelayed(long delayTime) {
        Message message = Message.obtain();
        message.what = 3;
        sendMessage(message, delayTime);
    }

    // 数据上报
    public void sendEvents() {
        // If this check itself throws, the exception is logged and sending goes ahead.
        try {
            if (!SdkConfig.getInstance().isReportInBackground() && !appState.isAppStarted()) {
                Logger.info("QA.TrackHandler", "not send: ：event is not report In Background or app is not active ");
                return;
            }
        } catch (Exception ex) {
            Logger.printException(ex);
        }

        // 100 only lets the loop start. After each successful batch, count holds deleteUpTo's
        // result, and the loop ends once that is not positive.
        int count = 100;

        while (count > 0) { // 发送成功后继续取下一批，直到没有待发数据

            String[] eventsData = null;
            long timestamp = System.currentTimeMillis();
            synchronized (eventStore) {
                if (!SdkConfig.getInstance().isDebugMode()) {
                    // Debug mode takes one packet per batch, otherwise up to 50; the same
                    // timestamp is later signed in sendData.
                    eventsData = eventStore.takePacketBatch("events", 50, timestamp);
                } else {
                    eventsData = eventStore.takePacketBatch("events", 1, timestamp); // 调试模式一次发1条工事件数据
                }
            }

            boolean sent = false; // 数据发送结果

            if (eventsData == null || eventsData.length == 0) {
                Logger.info("QA.TrackHandler", "not send:  eventsData.length == 0");
                return;
            }

            // Index 0 is the id of the last packet in the batch and index 1 is the packets' JSON
            // array text, so a non-empty result must have both.
            String lastId = eventsData[0];
            String eventStr = eventsData[1];

            String reportUrl = SdkConfig.getInstance().getSdkReportUrl();
            Logger.info("QA.TrackHandler", "getSdkReportUrl:" + reportUrl);
            if (reportUrl != null) {
                String eventsBuffer = buildRequest(eventStr);
                Logger.info("QA.TrackHandler", String.format("to send data lastId:%s \n eventStr:%s", lastId, eventsBuffer));
                // When both URLs are configured, the merged send below overwrites sent, so only
                // its result decides deletion.
                sent = sendData(eventsBuffer, reportUrl, timestamp);
            }

            reportUrl = SdkConfig.getInstance().getMergedSdkReportUrl();
            Logger.info("QA.TrackHandler", "getMergedSdkReportUrl:" + reportUrl);
            if (reportUrl != null) {
                String eventsXBuffer = buildXRequest(eventStr);
                Logger.info("QA.TrackHandler", String.format("to send data lastId:%s \n eventXStr:%s", lastId, eventsXBuffer));
                sent = sendData(eventsXBuffer, reportUrl, timestamp);
            }

            // 如果上报成功，更新事件删除
            if (sent) {
                // 事件删除
                count = eventStore.deleteUpTo(lastId);
                Logger.info("QA.TrackHandler", String.format(Locale.CHINA,
                        "Events to post: [count = %d]", count));
            } else {
                // The batch stays in the store and is retried on the next message 3.
                count = 0;
            }
        }

    }

    /**
     * Runs on the worker thread. RuntimeExceptions are logged instead of propagating, so the
     * looper keeps handling later messages.
     */
    private class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            try {

                Logger.info("QA.TrackHandler", "MessageHandler receive message: " + message.what);
                switch (message.what) {
                    case 3:
                        sendEvents();
                        break;
                    case 4:
                        try {
                            eventStore.clear();
                        } catch (Exception ex) {
                            Logger.printException(ex);
                        }
                        break;
                    default:
                        Logger.info("QA.TrackHandler", "MessageHandler receive unexpected message: " + message);
                }

            } catch (final RuntimeException e) {
                Logger.infoWithThrowable("QA.TrackHandler", "MessageHandler threw an unhandled exception", e);
            }
        }
    }

}
