package com.google.analytics.tracking.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Analytics v2 SDK's GAServiceManager: the queue of hits that every tracker
 * shares. As the collection server can't be had, a dispatch hands each hit on as one Logcat line
 * under TAG.
 */
public class GAServiceManager {
	public static final String TAG = "GAv2";
	private static GAServiceManager instance;
	private final List<String> hits = new ArrayList<String>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Starts at 0, so nothing dispatches on a timer until setDispatchPeriod; the SDK's default
	 * period is 30 minutes.
	 */
	private int period;
	private final Runnable periodicDispatch = new Runnable() {
		public void run() {
			dispatch();
			handler.postDelayed(this, period * 1000L);
		}
	};

	public static synchronized GAServiceManager getInstance() {
		if (instance == null) {
			instance = new GAServiceManager();
		}
		return instance;
	}

	synchronized void queue(String hit) {
		if (GoogleAnalytics.debug) {
			Log.d(TAG, "queued: " + hit);
		}
		hits.add(hit);
	}

	public synchronized void dispatch() {
		for (String hit : hits) {
			Log.i(TAG, hit);
		}
		hits.clear();
	}

	/** Dispatches every dispatchPeriod seconds on the main looper; 0 or less stops it. */
	public void setDispatchPeriod(int dispatchPeriod) {
		period = dispatchPeriod;
		handler.removeCallbacks(periodicDispatch);
		if (dispatchPeriod > 0) {
			handler.postDelayed(periodicDispatch, dispatchPeriod * 1000L);
		}
	}
}
