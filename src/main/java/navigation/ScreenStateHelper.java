package navigation;

import options.Bool;
import options.Options;
import options.TopBarButtons;

import viewcontrollers.ScreenController;

public class ScreenStateHelper {

	/**
	 * Changes request only when buttons.left is null and back.disabled.isTrue() is false.
	 */
	public void ensureDefaultScreen(ScreenController<?> request) {
		TopBarButtons buttons = request.options.topBar.buttons;
		if (buttons.left == null && !buttons.back.disabled.isTrue()) {
			Options optionsDefaultOptionsOnly = new Options();
			optionsDefaultOptionsOnly.topBar.buttons.back.setEnabled();
			request.mergeOptions(optionsDefaultOptionsOnly);
		}
	}

	/**
	 * Sets FALSE only when hasDisabledFlag() is false, so an existing value is kept.
	 */
	public void initDisabledFlag(ScreenController<?> request) {
		if (!request.options.topBar.buttons.back.hasDisabledFlag()) {
			request.options.topBar.buttons.back.disabled = new Bool(Boolean.FALSE);
		}
	}

}
