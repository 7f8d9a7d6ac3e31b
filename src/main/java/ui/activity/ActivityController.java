/*
 * Controls a ComponentView shown in a host Activity. The view is built through the injected
 * factory from the settings' componentId and name. The Title screen part's appear and disappear
 * events are reported to the part tracker around the superclass callbacks.
 */
package ui.activity;

import android.app.Activity;

import component.ComponentView;
import component.ComponentViewFactory;

import controllers.ActivityDelegate;
import controllers.ViewController;

import options.ControllerSettings;
import options.Options;

import hosts.ActivityHost;

import parts.ScreenPart;

public class ActivityController extends ViewController<ComponentView> {
	private final ComponentViewFactory viewFactory;
	private final ControllerSettings settings;
	
	public ActivityController(Activity activity, ComponentViewFactory viewFactory, ControllerSettings settings) {
		// The controller id is the next value from IdGenerator, converted to a string.
		super(activity, 
				ids.IdGenerator.next() + "",
				new ActivityDelegate(activity), new Options(), new ActivityHost(activity));
		this.viewFactory = viewFactory;
		this.settings = settings;
	}

	@Override
	public String getLabel() {
		// The label is always null, and setLabel ignores its argument.
		return null;
	}

	@Override
	public void onAppear() {
		// willAppear is reported before super.onAppear runs.
		getPartTracker().willAppear(ScreenPart.Title);
		super.onAppear();
	}

	@Override
	public void onDisappear() {
		// Tracker calls happen only while the controller is not destroyed, both before and after
		// super.onDisappear.
		if (!isDestroyed()){
			getPartTracker().willDisappear(ScreenPart.Title);
		}
		super.onDisappear();
		if (!isDestroyed()){
			// The view is re-laid out before didDisappear is reported.
			runOnView(view -> refreshLayoutParams(view));
			getPartTracker().didDisappear(ScreenPart.Title);
		}
	}

	@Override
	public void setLabel(String s) {

	}

	// Re-applying the same layout params requests a new layout pass.
	private static void refreshLayoutParams(ComponentView view){
		view.setLayoutParams(view.getLayoutParams());
	}
	
	@Override
	public ComponentView createView() {
		// The settings values are read at the moment the view is created.
		return viewFactory.create(getActivity(), settings.componentId.get(), settings.name.get());
	}

	public ControllerSettings getSettings() {
		return settings;
	}
}
