/*
 * Decodes the launcher icon from the app's own resources and builds a Material text field under
 * the Material theme. A missing resource shows up as a null bitmap, and a theme that does not
 * reach the widget shows up as a constructor failure.
 */
package co.alrorex.jiafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ContextThemeWrapper;

import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build's resources: the app's own, decoded, and the libraries' themes, applied. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void launcherIconDecodesAndMaterialLayoutHoldsAppCompatView() {
		Application app = RuntimeEnvironment.getApplication();
		Bitmap icon = BitmapFactory.decodeResource(app.getResources(), R.mipmap.ic_launcher);
		assertNotNull(icon);

		// TextInputLayout requires a Material Components theme on its context and throws without
		// one.
		ContextThemeWrapper themed = new ContextThemeWrapper(app, com.google.android.material.R.style.Theme_MaterialComponents_Light);
		TextInputLayout layout = new TextInputLayout(themed);
		// Adding an EditText child makes it the layout's edit text, which getEditText then
		// returns.
		layout.addView(new AppCompatEditText(themed));
		layout.setHint("hint");
		assertNotNull(layout.getEditText());
		assertEquals("hint", String.valueOf(layout.getHint()));
	}
}
