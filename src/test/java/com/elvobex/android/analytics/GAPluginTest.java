/*
 * Checks GAPlugin against the stub SDK by driving it and reading back Logcat: hits a dispatch
 * wrote under GAServiceManager.TAG, or the plug-in's own lines under MPLC, EasyTracker and Unity.
 * setUp flushes hits left by earlier tests and clears the log, and tearDown stops EasyTracker,
 * turns logging off and restores the default uncaught-exception handler, because the SDK
 * singletons and the static debug flag keep state across tests. Every read through logged clears
 * the log, so each read sees only what came after the one before.
 */
package com.elvobex.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.google.analytics.tracking.android.GAServiceManager;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each job of the plug-in through its public methods on a Robolectric activity that stands as
 * Unity's current one. What reached the trackers is read from the hits that a dispatch logs.
 * The SDK's trackers outlive a test, so each test names trackers of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class GAPluginTest {
	/**
	 * Saved in setUp so tearDown can put back the handler that startTracker replaces with the
	 * exception reporter.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	private GAPlugin plugin;

	@Before
	public void setUp() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Flushes hits queued by earlier tests into the log, which the next line wipes, so this
		// test's reads see only its own hits.
		GAServiceManager.getInstance().dispatch();
		ShadowLog.clear();
		// A fresh plug-in rather than instance(), since startTracker ignores later calls and a
		// shared plug-in started in one test would stay started in the next.
		plugin = new GAPlugin();
	}

	@After
	public void tearDown() {
		// Safe to call when the test never started EasyTracker: a second stop adds no activityStop
		// line, as one of the tests shows.
		plugin.EasyTrackerOnStop();
		// setLogParam also sets the static debug flag in GoogleAnalytics, and left on it would put
		// DEBUG "queued:" lines into later tests' logs.
		plugin.setLogParam(false);
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
	}

	/** Dispatches, then gives the hits that were handed on. */
	private static List<String> hits() {
		// Each queued hit becomes one INFO line under TAG, which logged then reads and clears.
		GAServiceManager.getInstance().dispatch();
		return logged(GAServiceManager.TAG);
	}

	/**
	 * Keeps only INFO lines, dropping the DEBUG "queued:" lines that debug mode adds, then clears
	 * the whole log so the next read starts empty.
	 */
	private static List<String> logged(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.type == Log.INFO) {
				messages.add(item.msg);
			}
		}
		ShadowLog.clear();
		return messages;
	}

	@Test
	public void instanceIsOnePluginOnEveryCall() {
		assertSame(GAPlugin.instance(), GAPlugin.instance());
	}

	@Test
	public void logParamSwitchesLogcatAndToast() {
		// Logging and toasts start off, so this shows nothing even though the second argument is
		// true.
		plugin.showToast("hidden", true);
		assertNull(ShadowToast.getTextOfLatestToast());
		plugin.setLogParam(true, true);
		// Once toasts are switched on, a toast shows even with false as the second argument.
		plugin.showToast("shown", false);
		assertEquals("shown", ShadowToast.getTextOfLatestToast());
		plugin.sendView("Logged");
		// With logging on, sendView writes its own MPLC line and toasts the same text, which the
		// final assertion relies on.
		assertEquals(List.of("sendView page: Logged"), logged("MPLC"));
		plugin.setLogParam(false);
		plugin.sendView("Quiet");
		assertEquals(List.of(), logged("MPLC"));
		// The quiet sendView made no toast, so the latest is still the one from the logged view.
		assertEquals("sendView page: Logged", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void versionGoesToUnity() {
		plugin.getVersion();
		assertEquals(List.of("UnitySendMessage GAAndroidManager.getVersion: 201306282044_GAv2"), logged("Unity"));
	}

	@Test
	public void startTrackerStartsBothTrackersOnceAndOnlyOnce() {
		plugin.setLogParam(true);
		plugin.startTracker("UA-MAIN", "UA-SECOND");
		plugin.startTracker("UA-LATER");
		plugin.sendView("Menu");
		// With debug on, queue writes a DEBUG "queued:" line per hit; the first belongs to the
		// main tracker, so it is queued before the second.
		assertTrue(ShadowLog.getLogsForTag(GAServiceManager.TAG).get(0).msg.startsWith("queued: UA-MAIN"));
		// The same view goes to both trackers, main first; no UA-LATER hit shows that the second
		// startTracker was ignored.
		assertEquals(List.of("UA-MAIN: t=appview cd=Menu", "UA-SECOND: t=appview cd=Menu"), hits());
	}

	@Test
	public void secondTrackerOnlyForNonEmptyId() {
		plugin.startTracker("UA-ALONE");
		plugin.sendEvent("c", "a", "l", 1);
		// With one id only one tracker is made, so the event yields one hit.
		assertEquals(List.of("UA-ALONE: t=event ec=c ea=a el=l ev=1"), hits());
	}

	@Test
	public void referrerTakesCampaignOrReferrerFromTheLaunchingLink() {
		// Each row holds a link, a tracker id and the expected tail: a referrer parameter without
		// utm_source gives dr=its value, and otherwise the link's path goes out as cn, even when
		// referrer is also present.
		String[][] cases = {
				{"http://host/promo?utm_source=mail&referrer=x", "UA-R1", "cn=/promo"},
				{"http://host/promo?referrer=friend", "UA-R2", "dr=friend"},
				{"http://host/plain", "UA-R3", "cn=/plain"}};
		for (String[] c : cases) {
			Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(c[0]));
			// The link becomes the intent of a new current activity, and a new plug-in is made
			// after it so that it reads this link.
			UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class, link).setup().get();
			plugin = new GAPlugin();
			// A new tracking id per case, because trackers outlive the plug-in and would keep the
			// campaign or referrer set by an earlier case.
			plugin.startTracker(c[1]);
			plugin.sendView("Home");
			assertEquals(List.of(c[1] + ": t=appview cd=Home " + c[2]), hits());
		}
	}

	@Test
	public void uncaughtExceptionIsReportedAndPassedOn() {
		final List<Throwable> passedOn = new ArrayList<Throwable>();
		// Installed before startTracker so that the reporter wraps it as the handler to pass
		// crashes on to.
		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn.add(throwable));
		plugin.startTracker("UA-CRASH");
		RuntimeException crash = new RuntimeException("boom");
		// Calls the handler directly instead of throwing, so the test thread survives; the
		// reporter has already dispatched, which is why logged, not hits, reads the result.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		assertEquals(List.of("UA-CRASH: t=exception exd=java.lang.RuntimeException: boom {"
				+ Thread.currentThread().getName() + "} exf=1"), logged(GAServiceManager.TAG));
		assertEquals(List.of(crash), passedOn);
	}

	@Test
	public void easyTrackerGetsHitsOnlyBetweenStartAndStop() {
		// No tracker is started yet, so this event reaches nothing.
		plugin.sendEvent("before", "a", "l");
		plugin.EasyTrackerOnStart();
		// Repeated starts and stops give one activityStart and one activityStop line.
		plugin.EasyTrackerOnStart();
		plugin.sendEvent("during", "a", "l");
		plugin.EasyTrackerOnStop();
		plugin.EasyTrackerOnStop();
		plugin.sendEvent("after", "a", "l");
		assertEquals(List.of("activityStart android.app.Activity", "activityStop android.app.Activity"),
				logged("EasyTracker"));
		// The three-argument sendEvent sends 0 as the value.
		assertEquals(List.of("EasyTracker: t=event ec=during ea=a el=l ev=0"), hits());
	}

	@Test
	public void sendsViewsEventsTimingsSocialAndExceptions() {
		plugin.startTracker("UA-SEND");
		plugin.sendView("Shop");
		// This hit and every later one carry cd=Shop, because the tracker keeps the screen from
		// sendView in its state.
		plugin.sendEvent("c", "a", "l");
		plugin.sendTiming("load", 120, "level", "one");
		// The two-argument sendTiming passes empty name and label rather than null, since the stub
		// leaves out only nulls and utv= and utl= still appear.
		plugin.sendTiming("load", 80);
		plugin.sendSocial("net", "like", "page");
		// The one-argument sendException is non-fatal, exf=0.
		plugin.sendException("oops");
		plugin.sendException("fatal oops", true);
		assertEquals(List.of("UA-SEND: t=appview cd=Shop",
				"UA-SEND: t=event ec=c ea=a el=l ev=0 cd=Shop",
				"UA-SEND: t=timing utc=load utt=120 utv=level utl=one cd=Shop",
				"UA-SEND: t=timing utc=load utt=80 utv= utl= cd=Shop",
				"UA-SEND: t=social sn=net sa=like st=page cd=Shop",
				"UA-SEND: t=exception exd=oops exf=0 cd=Shop",
				"UA-SEND: t=exception exd=fatal oops exf=1 cd=Shop"), hits());
	}

	@Test
	public void purchaseSendsTransactionAndItemInMicros() {
		plugin.startTracker("UA-BUY");
		// Amounts may be strings with a decimal comma or JSON numbers: "2,5" becomes 2500000
		// micros and goes out as tr=2.5, the number 0.25 as tt=0.25, and "1,25" as ip=1.25.
		plugin.purchaseCompleted(
				"{\"TransactionId\":\"T1\",\"OrderTotal\":\"2,5\",\"Affiliation\":\"store\",\"TotalTax\":0.25,"
						+ "\"TotalShippingCost\":\"0\",\"CurrencyCode\":\"EUR\"}",
				"{\"SKU\":\"S1\",\"ProductName\":\"Gems\",\"ProductCategory\":\"coins\",\"ProductPrice\":\"1,25\","
						+ "\"ProductQuantity\":\"2\"}");
		// The item follows its transaction and repeats the transaction's id and currency.
		assertEquals(List.of("UA-BUY: t=tran ti=T1 ta=store tr=2.5 tt=0.25 ts=0.0 cu=EUR",
				"UA-BUY: t=item ti=T1 ic=S1 in=Gems iv=coins ip=1.25 iq=2 cu=EUR"), hits());
	}

	@Test
	public void malformedOrIncompletePurchaseSendsOnlyAnException() {
		plugin.startTracker("UA-BAD");
		// Three failing purchases follow: JSON that can't be parsed, a transaction without
		// TransactionId, and an item whose price is "x".
		plugin.purchaseCompleted("{not json", "{}");
		plugin.purchaseCompleted("{\"OrderTotal\":\"1\",\"TotalTax\":\"0\",\"TotalShippingCost\":\"0\"}", "{}");
		plugin.purchaseCompleted("{\"TransactionId\":\"T2\",\"OrderTotal\":\"1\",\"TotalTax\":\"0\","
				+ "\"TotalShippingCost\":\"0\"}", "{\"SKU\":\"S\",\"ProductName\":\"N\",\"ProductPrice\":\"x\"}");
		List<String> hits = hits();
		// Three hits mean that nothing from the last purchase was sent before its item price
		// failed, not even its valid transaction.
		assertEquals(3, hits.size());
		for (String hit : hits) {
			assertTrue(hit, hit.startsWith("UA-BAD: t=exception exd=purchaseCompleted ") && hit.endsWith(" exf=0"));
		}
	}

	@Test
	public void startSessionMarksTheNextHit() {
		plugin.startTracker("UA-SESSION");
		// The flag is cleared by the hit that carries it, so only this event gets sc=start.
		plugin.setStartSession(true);
		plugin.sendEvent("c", "a", "l");
		assertEquals(List.of("UA-SESSION: t=event ec=c ea=a el=l ev=0 sc=start"), hits());
	}

	@Test
	public void customDimensionAndMetricResendTheScreenOnceAPageWasSent() {
		plugin.startTracker("UA-CUSTOM");
		plugin.setCustomDimension(1, "gold");
		// Setting a dimension before any screen was sent queues nothing.
		assertEquals(List.of(), hits());
		plugin.sendView("Map");
		// The first hit is sendView's own, already carrying cd1=gold from the earlier set; the
		// second is the screen resent because the metric changed.
		plugin.setCustomMetric(2, 5);
		assertEquals(List.of("UA-CUSTOM: t=appview cd=Map cd1=gold",
				"UA-CUSTOM: t=appview cd=Map cd1=gold cm2=5"), hits());
	}

	@Test
	public void dispatchHandsHitsOnNowOrEveryPeriod() {
		plugin.startTracker("UA-DISPATCH");
		plugin.sendView("Now");
		plugin.dispatch();
		// dispatch already wrote the hit, so logged reads it without dispatching again.
		assertEquals(List.of("UA-DISPATCH: t=appview cd=Now"), logged(GAServiceManager.TAG));
		plugin.setDispatchPeriod(30);
		plugin.sendView("Later");
		// Thirty seconds of main-looper time runs the periodic dispatch once; logged is read
		// instead of hits, so no extra dispatch is made.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(List.of("UA-DISPATCH: t=appview cd=Later"), logged(GAServiceManager.TAG));
		// Removes the periodic dispatch posted on the service manager singleton.
		plugin.setDispatchPeriod(0);
	}

	@Test
	public void localeInfoLogsLocaleAndCurrency() {
		plugin.setLogParam(true);
		plugin.localeInfo();
		// localeInfo writes one MPLC line that starts with the activity's locale and ends with the
		// currency code, en_US and USD under Robolectric's default locale.
		String info = logged("MPLC").get(0);
		assertTrue(info, info.startsWith("getActivity toString: en_US") && info.endsWith("Currency getCurrencyCode: USD"));
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
