package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * Stand-in for the Google Analytics v2 SDK's ExceptionReporter: an uncaught exception goes to the
 * tracker as fatal, is dispatched, and is passed on to the handler that this one wraps.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	private final Tracker tracker;
	private final GAServiceManager serviceManager;
	private final Thread.UncaughtExceptionHandler originalHandler;

	public ExceptionReporter(Tracker tracker, GAServiceManager serviceManager,
			Thread.UncaughtExceptionHandler originalHandler, Context context) {
		this.tracker = tracker;
		this.serviceManager = serviceManager;
		this.originalHandler = originalHandler;
	}

	/**
	 * Here the description is toString plus the thread; the SDK builds it with its
	 * ExceptionParser.
	 */
	public void uncaughtException(Thread thread, Throwable throwable) {
		tracker.sendException(throwable + " {" + thread.getName() + "}", true);
		serviceManager.dispatch();
		if (originalHandler != null) {
			originalHandler.uncaughtException(thread, throwable);
		}
	}
}
