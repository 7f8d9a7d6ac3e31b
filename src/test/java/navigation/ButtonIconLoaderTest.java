/*
 * Drives ButtonIconLoader through four cases: a back button with an icon path, a back button
 * without one, a left button without one, and a path to a file that does not exist. Drawables are
 * collected through a method reference that stands in for the loader's callback, and the RNN log
 * tag is read for the warning.
 */
package navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import options.ButtonOptions;

import utils.ImageLoader;

@RunWith(RobolectricTestRunner.class)
public class ButtonIconLoaderTest {
	@Test
	public void loadsIconFromPathOrDefaultAndWarnsWithoutOne() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// The loader uses a real ImageLoader, so the PNG file is actually decoded.
		ButtonIconLoader loader = new ButtonIconLoader(activity, new ImageLoader());
		List<Drawable> target = new ArrayList<>();
		File png = new File(activity.getCacheDir(), "icon.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ButtonOptions back = new ButtonOptions(ButtonOptions.BACK_ID);
		back.icon = new ButtonOptions.Text(png.getPath());
		loader.loadButtonIcon(back, target::add);
		// A width of 3 proves the drawable came from the file rather than from a default.
		assertEquals(3, ((BitmapDrawable) target.get(0)).getBitmap().getWidth());

		loader.loadButtonIcon(new ButtonOptions(ButtonOptions.BACK_ID), target::add);
		// A back button without an icon still receives a default drawable.
		assertNotNull(target.get(1));

		loader.loadButtonIcon(new ButtonOptions("left"), target::add);
		// A left button without an icon adds nothing and only logs a warning.
		assertEquals(2, target.size());
		assertEquals("Left button needs to have an icon", ShadowLog.getLogsForTag("RNN").get(0).msg);

		back.icon = new ButtonOptions.Text(new File(activity.getCacheDir(), "missing.png").getPath());
		try {
			loader.loadButtonIcon(back, target::add);
			fail();
		} catch (RuntimeException e) {
			// The missing file surfaces as a RuntimeException whose cause is
			// FileNotFoundException.
			assertTrue(e.getCause() instanceof FileNotFoundException);
		}
	}
}
