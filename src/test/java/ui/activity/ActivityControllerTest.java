/*
 * Checks that ActivityController builds its view once, through the given ComponentViewFactory,
 * with the id and name from ControllerSettings. It also checks that its part tracker logs the
 * Title phases in call order: an onDisappear after destroy must add nothing, since only three
 * events are expected.
 */
package ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import component.ComponentView;
import component.ComponentViewFactory;

import java.util.Arrays;

import options.ControllerSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityControllerTest {
	@Test
	public void createsViewFromFactoryAndReportsTitleInOrder() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		ActivityController controller = new ActivityController(activity, new ComponentViewFactory(),
				new ControllerSettings("Home", "c1"));
		ComponentView view = controller.getView();
		// A second getView call must return the same instance, so the view is created only once.
		assertSame(view, controller.getView());
		assertEquals("c1", view.componentId);
		assertEquals("Home", view.componentName);
		activity.setContentView(view);

		controller.onAppear();
		controller.onDisappear();
		controller.destroy();
		// This onDisappear comes after destroy, and the expected list below holds no entry for it.
		controller.onDisappear();
		assertEquals(Arrays.asList("willAppear Title", "willDisappear Title", "didDisappear Title"),
				controller.getPartTracker().events);
	}
}
