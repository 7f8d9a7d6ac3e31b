/* Stand-in for the navigation library's component view: a layout showing the component of that id and name. */
package component;

import android.content.Context;
import android.widget.FrameLayout;

public class ComponentView extends FrameLayout {
	public final String componentId;
	public final String componentName;

	public ComponentView(Context context, String componentId, String componentName) {
		super(context);
		this.componentId = componentId;
		this.componentName = componentName;
	}
}
