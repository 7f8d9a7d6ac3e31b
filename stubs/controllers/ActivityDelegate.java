/* Stand-in for the navigation library's activity delegate of a view controller: it holds the activity. */
package controllers;

import android.app.Activity;

public class ActivityDelegate {
	private final Activity activity;

	public ActivityDelegate(Activity activity) {
		this.activity = activity;
	}
}
