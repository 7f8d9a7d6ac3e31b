/*
 * Tracks device rotation through OrientationEventListener, snapping each sensor reading to 0, 90,
 * 180 or 270 degrees. It reports landscape or portrait from the last snapped value. One instance
 * is shared, and it starts disabled, so readings arrive only between startListening and
 * stopListening.
 */
package analytics;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

public class OrientationMonitor extends OrientationEventListener {

    private static volatile OrientationMonitor instance  = null;
    private int orientation;

    public OrientationMonitor(final Context context, final int rate) {
        super(context, rate);
    }

    /**
     * Double-checked locking on the volatile field; only the first caller's context is used.
     */
    public static OrientationMonitor getInstance(Context context) {
        if (instance == null) {
            synchronized (OrientationMonitor.class) {
                if (instance == null) {
                    instance = new OrientationMonitor(context,SensorManager.SENSOR_DELAY_NORMAL);
                    instance.disable();
                }
            }
        }
        return instance;
    }

    public String getScreenOrientation(){
        // Before any reading the stored value is 0, so the result is portrait.
        return orientation == 90 || orientation ==270 ? "landscape" :"portrait";
    }

    public void startListening(){
        try {
            this.enable();
        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    public void stopListening(){
        try {
            this.disable();
        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }
        else if (orientation >= 45 && orientation <= 315) {
            if (orientation > 45 && orientation < 135) {
                this.orientation = 90;
            }
            else if (orientation > 135 && orientation < 225) {
                this.orientation = 180;
            }
            else if (orientation > 225 && orientation < 315) {
                this.orientation = 270;
            }
        }
        else {
            this.orientation = 0;
        }
    }
}
