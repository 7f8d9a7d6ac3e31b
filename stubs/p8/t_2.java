/* Stand-in for the navigation library's screen controller: it holds its options (f). */
package p8;

import q7.e0_2;
import q7.v0_2;

public class t_2<T> {
	public e0_2 f = new e0_2();

	/** Merges the given options into this controller's options: the values set there win. */
	public void T(e0_2 options) {
		v0_2 from = options.a.c;
		v0_2 to = f.a.c;
		if (from.a.n()) {
			to.a.r = from.a.r;
		}
		if (from.b != null) {
			to.b = from.b;
		}
	}
}
