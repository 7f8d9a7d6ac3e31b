/*
 * Stand-in for JPush's notification message (JPush SDK, not on any public registry): only the
 * extras that the app reads, a JSON object as a string.
 */
package cn.jpush.android.api;

import java.io.Serializable;

public class NotificationMessage implements Serializable {

	public String notificationExtras;
}
