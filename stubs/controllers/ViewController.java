/*
 * Stand-in for the navigation library's activity-hosted view controller: it creates its view once,
 * through createView, when first asked for it, shows it on appear, hides it on disappear, and keeps a
 * part tracker.
 */
package controllers;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import hosts.ActivityHost;

import options.Options;

import parts.ScreenPart;

public abstract class ViewController<T extends View> {
	private final Activity activity;
	private final PartTracker partTracker = new PartTracker();
	private T view;
	private boolean destroyed;

	public ViewController(Activity activity, String id, ActivityDelegate delegate, Options options, ActivityHost host) {
		this.activity = activity;
	}

	public abstract String getLabel();

	public abstract void setLabel(String label);

	public abstract T createView();

	public Activity getActivity() {
		return activity;
	}

	public T getView() {
		if (view == null) {
			view = createView();
		}
		return view;
	}

	public void runOnView(Consumer<T> task) {
		if (view != null) {
			task.accept(view);
		}
	}

	public void onAppear() {
		runOnView(view -> view.setVisibility(View.VISIBLE));
	}

	public void onDisappear() {
		runOnView(view -> view.setVisibility(View.INVISIBLE));
	}

	public void destroy() {
		destroyed = true;
		view = null;
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	public PartTracker getPartTracker() {
		return partTracker;
	}

	/** Records, in order, the appear/disappear phases it is told about for each screen part. */
	public static class PartTracker {
		public final List<String> events = new ArrayList<>();

		public void willAppear(ScreenPart part) {
			events.add("willAppear " + part);
		}

		public void willDisappear(ScreenPart part) {
			events.add("willDisappear " + part);
		}

		public void didDisappear(ScreenPart part) {
			events.add("didDisappear " + part);
		}
	}
}
