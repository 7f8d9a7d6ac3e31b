/*
 * Checks two things about an ExposedDropdownView placed inside a TextInputLayout. First, its hint
 * is the layout's hint. Second, with a TYPE_NULL input type and touch exploration turned on,
 * showDropDown opens its private popup. Clicking the row at position 1 in that popup must put that
 * row's text in the view, pass position 1 to the item click listener and close the popup.
 */
package ui.dropdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.view.accessibility.AccessibilityManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.ListPopupWindow;

import com.google.android.material.R;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExposedDropdownViewTest {
	@Test
	public void popupItemClickSetsTextCallsListenerAndHintComesFromLayout() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// Material's TextInputLayout throws when its context's theme is not a MaterialComponents
		// theme, so the theme has to be set before the layout is built.
		activity.setTheme(R.style.Theme_MaterialComponents_Light_NoActionBar);
		TextInputLayout layout = new TextInputLayout(activity);
		ExposedDropdownView view = new ExposedDropdownView(activity, null);
		layout.addView(view);
		layout.setHint("Fruit");
		activity.setContentView(layout);
		view.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"apple", "pear"}));
		// A one-element array lets the lambda record the clicked position, since captured locals
		// must be effectively final. The value -1 means the listener has not run.
		int[] clicked = {-1};
		view.setOnItemClickListener((parent, v, position, id) -> clicked[0] = position);
		assertEquals("Fruit", view.getHint());

		view.setInputType(InputType.TYPE_NULL);
		// Touch exploration is switched on through the Robolectric shadow of the accessibility
		// manager, so the dropdown runs with that state.
		shadowOf((AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE))
				.setTouchExplorationEnabled(true);
		// Runs the tasks queued on the main looper, so any work posted by the setup above is done
		// before showDropDown is called.
		shadowOf(Looper.getMainLooper()).idle();
		view.showDropDown();
		// popup is a private field, so it is read by reflection. Renaming that field makes
		// getDeclaredField throw NoSuchFieldException.
		Field field = ExposedDropdownView.class.getDeclaredField("popup");
		field.setAccessible(true);
		ListPopupWindow popup = (ListPopupWindow) field.get(view);
		assertTrue(popup.isShowing());

		ListView list = popup.getListView();
		// The row view for position 1 ("pear") comes from the list's own adapter, and 1 is passed
		// as both position and id.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("pear", view.getText().toString());
		assertEquals(1, clicked[0]);
		assertFalse(popup.isShowing());
	}
}
