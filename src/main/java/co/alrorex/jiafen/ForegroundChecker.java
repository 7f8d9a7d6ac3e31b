package co.alrorex.jiafen;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities through the lifecycle callbacks that MainApplication
 * registers. The app is in the foreground while at least one of them is started.
 */
public class ForegroundChecker implements Application.ActivityLifecycleCallbacks {

	static int startedActivities;

	public static boolean isForeground() {
		return startedActivities > 0;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedActivities++;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		startedActivities--;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

	@Override
	public void onActivityResumed(Activity activity) {}

	@Override
	public void onActivityPaused(Activity activity) {}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

	@Override
	public void onActivityDestroyed(Activity activity) {}
}
