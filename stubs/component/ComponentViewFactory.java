/* Stand-in for the navigation library's component view factory. */
package component;

import android.app.Activity;

public class ComponentViewFactory {
	public ComponentView create(Activity activity, String componentId, String componentName) {
		return new ComponentView(activity, componentId, componentName);
	}
}
