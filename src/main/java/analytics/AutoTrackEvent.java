package analytics;

/**
 * Presently supported auto fired tracking events for enabling/disabling
 */
public enum AutoTrackEvent {

	/**
	 * Auto track the start of the application
	 */
	APP_START("__AppStart", 1),

	/**
	 * Auto track the end of the application
	 */
	APP_END("__AppEnd", 2),

	/**
	 * Auto track user interaction click
	 */
	APP_CLICK("__AppClick", 4),

	/**
	 * Auto track user viewed the app
	 */
	APP_VIEW_SCREEN("__AppViewScreen", 8);

	/**
	 * Flags are distinct powers of two, so configure can test them with a bitwise AND; for
	 * example, 1|4 = 5 enables APP_START and APP_CLICK.
	 */
	private final String eventName;
	private final int eventFlag;

	AutoTrackEvent(String event, int flag) {
		eventName = event;
		eventFlag = flag;
	}

	int getFlag() {
		return eventFlag;
	}
}
