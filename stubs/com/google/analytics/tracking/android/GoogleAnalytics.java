package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics v2 SDK's GoogleAnalytics: one tracker per tracking id, and the
 * debug switch that logs each hit as it is queued.
 */
public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	static boolean debug;
	private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();

	/**
	 * The context is not used here, unlike the SDK, which keeps the application's context.
	 */
	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public void setDebug(boolean debug) {
		GoogleAnalytics.debug = debug;
	}

	public synchronized Tracker getTracker(String trackingId) {
		Tracker tracker = trackers.get(trackingId);
		if (tracker == null) {
			tracker = new Tracker(trackingId);
			trackers.put(trackingId, tracker);
		}
		return tracker;
	}
}
