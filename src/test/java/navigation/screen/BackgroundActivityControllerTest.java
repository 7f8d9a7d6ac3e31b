/*
 * Checks the order in which BackgroundActivityController updates its state and sends the lifecycle
 * events of a view built by its BackgroundViewCreator. The view overrides send to tag each event
 * with the controller's shown and appeared flags at the moment it goes out. The expected list
 * shows willStart going out before either flag is set, starting after shown is set, and start
 * after appeared is set.
 */
package navigation.screen;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import background.BackgroundView;
import background.BackgroundViewCreator;

import component.ComponentType;

import java.util.Arrays;
import java.util.Optional;

import options.ComponentOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundActivityControllerTest {
    @Test
    public void viewFromCreatorSendsWillStartStartingStartAroundTheBaseClass() {
        // A one-element array lets the anonymous view read the controller, which is assigned only
        // after the creator is built.
        BackgroundActivityController[] controller = new BackgroundActivityController[1];
        controller[0] = new BackgroundActivityController(Robolectric.setupActivity(Activity.class),
                new BackgroundViewCreator() {
                    @Override
                    public BackgroundView create(Activity activity, String componentId, String name) {
                        return new BackgroundView(activity, componentId, name) {
                            @Override
                            protected void send(String event, ComponentType type) {
                                // Notes what the base class has handled when the event goes out.
                                super.send(event + "(shown=" + controller[0].isViewShown()
                                        + ",appeared=" + controller[0].hasAppeared() + ")", type);
                            }
                        };
                    }
                });
        ComponentOptions config = new ComponentOptions();
        config.componentId = Optional.of("bg1");
        config.name = Optional.of("Backdrop");
        // The component id and name from this config are passed to the creator and reach the view.
        controller[0].setConfig(config);

        // Calling willAppear and then didAppear yields three events, all of type Background.
        controller[0].onViewWillAppear();
        controller[0].onViewDidAppear();
        // getView returns the view that the creator built, which carries the id from the config.
        BackgroundView view = controller[0].getView();
        assertEquals("bg1", view.componentId);
        assertEquals("Backdrop", controller[0].getComponentName());
        assertEquals(Arrays.asList("willStart(shown=false,appeared=false) Background",
                "starting(shown=true,appeared=false) Background",
                "start(shown=true,appeared=true) Background"), view.sentEvents);
    }
}
