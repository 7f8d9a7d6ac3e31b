/* Stand-in for the navigation library's button options: its id, icon path (n) and disabled flag (r). */
package q7;

import u7.a_2;

public class j_2 {
	/** The id of the back button, the one button with a default icon. */
	public static final String BACK_ID = "back";

	public final String id;
	public Text n = new Text(null);
	public a_2 r = new a_2(null);

	public j_2(String id) {
		this.id = id;
	}

	/** Has an icon path. */
	public boolean e() {
		return n.d() != null;
	}

	/** Is the back button. */
	public boolean f() {
		return BACK_ID.equals(id);
	}

	/** The disabled flag has a value. */
	public boolean n() {
		return r.value != null;
	}

	/** Sets the disabled flag to FALSE. */
	public void r() {
		r = new a_2(Boolean.FALSE);
	}

	/** A text option: a string or no value (null). */
	public static class Text {
		private final String value;

		public Text(String value) {
			this.value = value;
		}

		public String d() {
			return value;
		}
	}
}
