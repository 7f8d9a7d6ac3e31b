/* Stand-in for the navigation library's button options: its id, icon path and disabled flag. */
package options;

public class ButtonOptions {
	/** The id of the back button, the one button with a default icon. */
	public static final String BACK_ID = "back";

	public final String id;
	public Text icon = new Text(null);
	public Bool disabled = new Bool(null);

	public ButtonOptions(String id) {
		this.id = id;
	}

	public boolean hasIcon() {
		return icon.get() != null;
	}

	public boolean isBackButton() {
		return BACK_ID.equals(id);
	}

	public boolean hasDisabledFlag() {
		return disabled.value != null;
	}

	/** Sets the disabled flag to FALSE. */
	public void setEnabled() {
		disabled = new Bool(Boolean.FALSE);
	}

	/** A text option: a string or no value (null). */
	public static class Text {
		private final String value;

		public Text(String value) {
			this.value = value;
		}

		public String get() {
			return value;
		}
	}
}
