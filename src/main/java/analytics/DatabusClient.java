package analytics;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK client, one per context. The first getInstance for a context starts the SDK: config from
 * the options and the manifest meta-data, event store, crash handler, lifecycle callbacks, auto
 * track, user manager, device info, remote config pull and the scheduler's workers.
 */
public class DatabusClient {

    /**
     * Manifest meta-data holding the report (data) URL; the config URL is derived from it.
     */
    public static final String SERVER_URL = "com.alrorex.qignluan.analytics.ServerUrl";

    public interface InstanceVisitor {
        void accept(DatabusClient instance);
    }

    private static final Map<Context, DatabusClient> instances = new HashMap<Context, DatabusClient>();
    private final Context context;

    private DatabusClient(Context context) {
        this.context = context;
    }

    public static DatabusClient getInstance(Context context) {
        synchronized (instances) {
            DatabusClient client = instances.get(context);
            if (client == null) {
                client = new DatabusClient(context);
                instances.put(context, client);
                client.start();
            }
            return client;
        }
    }

    /**
     * Visits a copy of the instances, so a visitor may create or track without holding the lock.
     */
    public static void forEachInstance(InstanceVisitor visitor) {
        List<DatabusClient> clients;
        synchronized (instances) {
            clients = new ArrayList<DatabusClient>(instances.values());
        }
        for (DatabusClient client : clients) {
            visitor.accept(client);
        }
    }

    private void start() {
        Context app = context.getApplicationContext();
        Bundle metaData = readMetaData(app);
        SdkConfig config = SdkConfig.init(app);
        config.initWithOptions(new AnalyticsConfig(metaData.getString(SERVER_URL), null, AnalyticsConfig.Environment.Product));
        config.loadBundleConfig(metaData);
        EventStore.init(app, app.getPackageName());
        CrashHandler.install(app);
        if (app instanceof Application) {
            ((Application) app).registerActivityLifecycleCallbacks(new AppLifecycleCallbacks(this, app));
        }
        AutoTrackManager.getInstance().init(app, null);
        AnalyticsUserManager.getInstance().init(app, config);
        config.buildDeviceInfo();
        EventTracker.getInstance().init(app);
        config.pullRemoteConfig();
        EventTracker.getInstance().startExecutor();
        Logger.info("QA.DatabusClient", "started for " + app.getPackageName());
    }

    private static Bundle readMetaData(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                return metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.printException(e);
        }
        return new Bundle();
    }

    public void trackAction(String name, JSONObject properties) {
        EventTracker.getInstance().trackPacket(new TrackEvent(TrackEvent.EventType.ACTION, name, properties));
    }

    /**
     * Writes the buffered events to the store and sends them, after the events already tracked.
     */
    public void flush() {
        EventTracker.getInstance().restartPipeline();
    }
}
