/* Stand-in for the navigation library's background view creator. */
package background;

import android.app.Activity;

public class BackgroundViewCreator {
    public BackgroundView create(Activity activity, String componentId, String componentName) {
        return new BackgroundView(activity, componentId, componentName);
    }
}
