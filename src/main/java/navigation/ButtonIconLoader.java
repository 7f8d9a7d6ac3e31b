package navigation;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;

import q7.j_2;

import x7.l_2;
import x7.q_2;
import x7.r_2;

public class ButtonIconLoader {

	private Activity activity;
	private q_2 imageLoader;

	public ButtonIconLoader(Activity activity, q_2 imageLoader) {
		this.activity = activity;
		this.imageLoader = imageLoader;
	}

	/**
	 * e() is checked before f(), so when both hold, the asynchronous g() path wins.
	 */
	public void loadButtonIcon(j_2 button, final l_2<Drawable> target) {
		if (button.e()) {
			imageLoader.g(activity, button.n.d(), new r_2() {
				@Override
				public void b(Drawable drawable) {
					target.a(drawable);
				}

				@Override
				public void onError(Throwable throwable) {
					// Load failures are rethrown unchecked instead of reaching target.
					throw new RuntimeException(throwable);
				}
			});
		} else if (button.f()) {
			// Here target receives the drawable directly, with no callback.
			target.a(imageLoader.b(activity));
		} else Log.w("RNN", "Left button needs to have an icon");
	}

}
