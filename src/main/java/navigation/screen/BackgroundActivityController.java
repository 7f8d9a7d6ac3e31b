/*
 * Controls a background component whose view is built by the given BackgroundViewCreator from the
 * component id and name in the ComponentOptions passed to setConfig. Its appear callbacks send
 * Background component lifecycle events around the base class handling.
 */
package navigation.screen;

import android.app.Activity;

import background.BackgroundView;
import background.BackgroundViewCreator;

import component.ComponentType;

import options.ComponentOptions;
import options.Options;

import overlay.ViewOverlay;

import utils.IdGenerator;

import viewcontrollers.ViewController;
import viewcontrollers.ViewDelegate;

public class BackgroundActivityController extends ViewController<BackgroundView> {

    private BackgroundViewCreator viewCreator;

    private ComponentOptions config;

    public BackgroundActivityController(Activity activity, BackgroundViewCreator viewCreator) {
        // The controller's id is the generated view id turned into a String.
        super(activity, "" + IdGenerator.generateViewId(), new ViewDelegate(activity),
                new Options(), new ViewOverlay(activity));
        this.viewCreator = viewCreator;
    }

    public ComponentOptions getConfig() {
        return config;
    }

    public void setConfig(ComponentOptions config) {
        this.config = config;
    }

    @Override
    public BackgroundView createView() {
        // setConfig must have been called before the view is created or the component name is
        // read, since both dereference config.
        return viewCreator.create(
                getActivity(), config.componentId.get(), config.name.get());
    }

    @Override
    public String getComponentName() {
        return config.name.get();
    }

    @Override
    public void onButtonPressed(String button) { }


    @Override
    public void onViewWillAppear() {
        getView().sendComponentWillStart(ComponentType.Background);
        super.onViewWillAppear();
    }

    @Override
    public void onViewDidAppear() {
        // Starting is sent before the base class handles the appear and start after it, following
        // the will-start sent before the base onViewWillAppear.
        getView().sendComponentStarting(ComponentType.Background);
        super.onViewDidAppear();
        getView().sendComponentStart(ComponentType.Background);
    }
}
