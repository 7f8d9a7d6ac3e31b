/* Stand-in for the navigation library's boolean option: holds TRUE, FALSE or no value (null). */
package u7;

public class a_2 {
	public final Boolean value;

	public a_2(Boolean value) {
		this.value = value;
	}

	/** True only when the value is TRUE. */
	public boolean g() {
		return Boolean.TRUE.equals(value);
	}
}
