/* Stand-in for the navigation library's overlay of a view controller: it holds the activity. */
package overlay;

import android.app.Activity;

public class ViewOverlay {
    private final Activity activity;

    public ViewOverlay(Activity activity) {
        this.activity = activity;
    }
}
