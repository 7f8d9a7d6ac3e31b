/* Stand-in for the navigation library's image loading listener. */
package x7;

import android.graphics.drawable.Drawable;

public interface r_2 {
	void b(Drawable drawable);

	void onError(Throwable throwable);
}
