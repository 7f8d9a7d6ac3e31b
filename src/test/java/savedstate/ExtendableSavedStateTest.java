/*
 * Checks that an ExtendableSavedState written to a Parcel and read back through CREATOR keeps both
 * its super state and each named Bundle in states, with their values.
 */
package savedstate;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtendableSavedStateTest {
	@Test
	public void survivesParcelRoundTripWithItsStates() {
		Bundle superState = new Bundle();
		superState.putString("k", "super");
		ExtendableSavedState state = new ExtendableSavedState(superState);
		Bundle a = new Bundle();
		a.putInt("n", 1);
		Bundle b = new Bundle();
		b.putString("s", "x");
		state.states.put("a", a);
		state.states.put("b", b);

		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		// Writing leaves the parcel's position at its end. Rewinding to 0 is what lets
		// createFromParcel read from the first byte written.
		parcel.setDataPosition(0);
		ExtendableSavedState read = ExtendableSavedState.CREATOR.createFromParcel(parcel);
		// The parcel is recycled only after the object has been read from it. The asserts below
		// use read, not the parcel.
		parcel.recycle();

		// getSuperState returns a Parcelable. The cast holds because the super state given at
		// construction was a Bundle.
		assertEquals("super", ((Bundle) read.getSuperState()).getString("k"));
		assertEquals(2, read.states.size());
		assertEquals(1, read.states.get("a").getInt("n"));
		assertEquals("x", read.states.get("b").getString("s"));
	}
}
