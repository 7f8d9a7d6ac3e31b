/*
 * Writes the given display cutout mode onto window layout parameters in place.
 */
package co.alrorex.jiafen;

import android.view.WindowManager;

public final class DisplayCutoutHelper {

	public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int layoutInDisplayCutoutMode) {
		layoutParams.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
	}
}
