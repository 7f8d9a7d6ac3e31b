/*
 * Stand-in for the navigation library's view controller: it creates its view once, through createView,
 * when first asked for it, and tracks whether the view is shown (will appear) and has appeared.
 */
package viewcontrollers;

import android.app.Activity;
import android.view.View;

import options.Options;

import overlay.ViewOverlay;

public abstract class ViewController<T extends View> {
    private final Activity activity;
    private T view;
    private boolean shown;
    private boolean appeared;

    public ViewController(Activity activity, String id, ViewDelegate delegate, Options options, ViewOverlay overlay) {
        this.activity = activity;
    }

    public abstract T createView();

    public abstract String getComponentName();

    public abstract void onButtonPressed(String buttonId);

    public Activity getActivity() {
        return activity;
    }

    public T getView() {
        if (view == null) {
            view = createView();
        }
        return view;
    }

    public void onViewWillAppear() {
        shown = true;
    }

    public void onViewDidAppear() {
        appeared = true;
    }

    public boolean isViewShown() {
        return shown;
    }

    public boolean hasAppeared() {
        return appeared;
    }
}
