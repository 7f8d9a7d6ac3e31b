/* Stand-in for the navigation library's screen controller: it holds its options. */
package viewcontrollers;

import options.Options;
import options.TopBarButtons;

public class ScreenController<T> {
	public Options options = new Options();

	/** Merges the given options into this controller's options: the values set there win. */
	public void mergeOptions(Options other) {
		TopBarButtons from = other.topBar.buttons;
		TopBarButtons to = options.topBar.buttons;
		if (from.back.hasDisabledFlag()) {
			to.back.disabled = from.back.disabled;
		}
		if (from.left != null) {
			to.left = from.left;
		}
	}
}
