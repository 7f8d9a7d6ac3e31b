/* Stand-in for the navigation library's image loading listener. */
package utils;

import android.graphics.drawable.Drawable;

public interface ImageLoadingListener {
	void onComplete(Drawable drawable);

	void onError(Throwable throwable);
}
