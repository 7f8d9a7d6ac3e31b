/* Stand-in for the navigation library's image loader. */
package utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.FileNotFoundException;

import androidx.core.content.ContextCompat;

public class ImageLoader {
	/** Loads the image file at path and hands the drawable to the listener, or the failure to onError. */
	public void loadIcon(Context context, String path, ImageLoadingListener listener) {
		Drawable drawable = Drawable.createFromPath(path);
		if (drawable == null) {
			listener.onError(new FileNotFoundException(path));
		} else {
			listener.onComplete(drawable);
		}
	}

	/** The default icon: the back arrow. */
	public Drawable getBackButtonIcon(Context context) {
		return ContextCompat.getDrawable(context, androidx.appcompat.R.drawable.abc_ic_ab_back_material);
	}
}
