/* Stand-in for the navigation library's view delegate of a view controller: it holds the activity. */
package viewcontrollers;

import android.app.Activity;

public class ViewDelegate {
    private final Activity activity;

    public ViewDelegate(Activity activity) {
        this.activity = activity;
    }
}
