/*
 * Checks when ScreenStateHelper sets the back button's disabled flag to false. ensureDefaultScreen
 * does so only when the screen has no left-button list and no flag already set, while
 * initDisabledFlag sets false only when no value is present.
 */
package navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import options.Bool;

import viewcontrollers.ScreenController;

@RunWith(RobolectricTestRunner.class)
public class ScreenStateHelperTest {
	private final ScreenStateHelper helper = new ScreenStateHelper();

	@Test
	public void ensureDefaultScreenOnlyWithoutLeftButtonsOrTrueFlag() {
		ScreenController<?> plain = new ScreenController<>();
		helper.ensureDefaultScreen(plain);
		// With no left buttons and no existing flag, disabled becomes false.
		assertEquals(Boolean.FALSE, plain.options.topBar.buttons.back.disabled.value);

		ScreenController<?> withLeft = new ScreenController<>();
		withLeft.options.topBar.buttons.left = new ArrayList<>();
		// An empty list still counts as having left buttons, so the flag stays unset.
		helper.ensureDefaultScreen(withLeft);
		assertNull(withLeft.options.topBar.buttons.back.disabled.value);

		ScreenController<?> flagged = new ScreenController<>();
		flagged.options.topBar.buttons.back.disabled = new Bool(Boolean.TRUE);
		helper.ensureDefaultScreen(flagged);
		// An existing true value is left as it is.
		assertEquals(Boolean.TRUE, flagged.options.topBar.buttons.back.disabled.value);
	}

	@Test
	public void initDisabledFlagKeepsAnExistingValue() {
		ScreenController<?> plain = new ScreenController<>();
		helper.initDisabledFlag(plain);
		// initDisabledFlag fills in false when no value is present.
		assertEquals(Boolean.FALSE, plain.options.topBar.buttons.back.disabled.value);

		ScreenController<?> flagged = new ScreenController<>();
		flagged.options.topBar.buttons.back.disabled = new Bool(Boolean.TRUE);
		// An existing true value is kept here as well.
		helper.initDisabledFlag(flagged);
		assertEquals(Boolean.TRUE, flagged.options.topBar.buttons.back.disabled.value);
	}
}
