/* Stand-in for the navigation library's options of a screen: its bar options (a) with their buttons (c). */
package q7;

public class e0_2 {
	public Bar a = new Bar();

	public static class Bar {
		public v0_2 c = new v0_2();
	}
}
