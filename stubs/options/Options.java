/* Stand-in for the navigation library's options of a view controller: its top bar options with their buttons. */
package options;

public class Options {
	public TopBar topBar = new TopBar();

	public static class TopBar {
		public TopBarButtons buttons = new TopBarButtons();
	}
}
