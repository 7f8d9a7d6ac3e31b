/* Stand-in for the navigation library's host of a view controller: it holds the activity. */
package hosts;

import android.app.Activity;

public class ActivityHost {
	private final Activity activity;

	public ActivityHost(Activity activity) {
		this.activity = activity;
	}
}
