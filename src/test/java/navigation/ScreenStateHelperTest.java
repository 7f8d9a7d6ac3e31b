package navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import p8.t_2;

import u7.a_2;

@RunWith(RobolectricTestRunner.class)
public class ScreenStateHelperTest {
	private final ScreenStateHelper helper = new ScreenStateHelper();

	@Test
	public void ensureDefaultScreenOnlyWithoutLeftButtonsOrTrueFlag() {
		t_2<?> plain = new t_2<>();
		helper.ensureDefaultScreen(plain);
		assertEquals(Boolean.FALSE, plain.f.a.c.a.r.value);

		t_2<?> withLeft = new t_2<>();
		withLeft.f.a.c.b = new ArrayList<>();
		helper.ensureDefaultScreen(withLeft);
		assertNull(withLeft.f.a.c.a.r.value);

		t_2<?> flagged = new t_2<>();
		flagged.f.a.c.a.r = new a_2(Boolean.TRUE);
		helper.ensureDefaultScreen(flagged);
		assertEquals(Boolean.TRUE, flagged.f.a.c.a.r.value);
	}

	@Test
	public void initDisabledFlagKeepsAnExistingValue() {
		t_2<?> plain = new t_2<>();
		helper.initDisabledFlag(plain);
		assertEquals(Boolean.FALSE, plain.f.a.c.a.r.value);

		t_2<?> flagged = new t_2<>();
		flagged.f.a.c.a.r = new a_2(Boolean.TRUE);
		helper.initDisabledFlag(flagged);
		assertEquals(Boolean.TRUE, flagged.f.a.c.a.r.value);
	}
}
