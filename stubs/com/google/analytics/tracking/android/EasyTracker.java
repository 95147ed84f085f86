package com.google.analytics.tracking.android;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Google Analytics v2 SDK's EasyTracker: one tracker of its own, named
 * "EasyTracker" in its hits, and a record in Logcat of the activities started and stopped.
 */
public class EasyTracker {
	private static final EasyTracker instance = new EasyTracker();
	private static final Tracker tracker = new Tracker("EasyTracker");

	public static EasyTracker getInstance() {
		return instance;
	}

	/**
	 * A fixed name here; the SDK takes this tracker's id from the app's analytics.xml resources.
	 */
	public static Tracker getTracker() {
		return tracker;
	}

	public void activityStart(Activity activity) {
		Log.i("EasyTracker", "activityStart " + activity.getClass().getName());
	}

	public void activityStop(Activity activity) {
		Log.i("EasyTracker", "activityStop " + activity.getClass().getName());
	}
}
