/* Stand-in for the navigation library's boolean option: holds TRUE, FALSE or no value (null). */
package options;

public class Bool {
	public final Boolean value;

	public Bool(Boolean value) {
		this.value = value;
	}

	public boolean isTrue() {
		return Boolean.TRUE.equals(value);
	}
}
