/*
 * Gets the drawable for a top-bar button and passes it to the callback. A button with an icon has
 * it loaded asynchronously through ImageLoader, a back button without one gets the loader's back
 * icon at once, and any other button only logs a warning, so the callback never runs.
 */
package navigation;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;

import options.ButtonOptions;

import utils.Callback;
import utils.ImageLoader;
import utils.ImageLoadingListener;

public class ButtonIconLoader {

	private Activity activity;
	private ImageLoader imageLoader;

	public ButtonIconLoader(Activity activity, ImageLoader imageLoader) {
		this.activity = activity;
		this.imageLoader = imageLoader;
	}

	/**
	 * hasIcon() is checked before isBackButton(), so when both hold, the asynchronous loadIcon path
	 * wins.
	 */
	public void loadButtonIcon(ButtonOptions button, final Callback<Drawable> target) {
		if (button.hasIcon()) {
			imageLoader.loadIcon(activity, button.icon.get(), new ImageLoadingListener() {
				@Override
				public void onComplete(Drawable drawable) {
					target.run(drawable);
				}

				@Override
				public void onError(Throwable throwable) {
					// A failed load never calls target; the error is rethrown as an unchecked
					// exception.
					throw new RuntimeException(throwable);
				}
			});
		} else if (button.isBackButton()) {
			target.run(imageLoader.getBackButtonIcon(activity));
		} else Log.w("RNN", "Left button needs to have an icon");
	}

}
