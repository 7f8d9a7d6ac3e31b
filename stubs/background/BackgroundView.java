/*
 * Stand-in for the navigation library's background component view: it keeps, in order, the lifecycle
 * events it sends for its component.
 */
package background;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import component.ComponentType;

public class BackgroundView extends FrameLayout {
    public final String componentId;
    public final String componentName;
    public final List<String> sentEvents = new ArrayList<>();

    public BackgroundView(Context context, String componentId, String componentName) {
        super(context);
        this.componentId = componentId;
        this.componentName = componentName;
    }

    public void sendComponentWillStart(ComponentType type) {
        send("willStart", type);
    }

    public void sendComponentStarting(ComponentType type) {
        send("starting", type);
    }

    public void sendComponentStart(ComponentType type) {
        send("start", type);
    }

    /** Sends one lifecycle event of the component: here it is kept in sentEvents. */
    protected void send(String event, ComponentType type) {
        sentEvents.add(event + " " + type);
    }
}
