/*
 * Drives one GAPlugin through every public call in the order a game would make them, with Logcat
 * lines and toasts switched on, so standard output shows what each step did and, at dispatch, the
 * hits themselves.
 */
package com.elvobex.android.analytics;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Unity's part under Robolectric, an activity as Unity's current one and Logcat on
 * standard output, and makes the calls that a game makes. Run it with
 * mvn -q test -Dtest=GAPluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class GAPluginExample {
	@Test
	public void game() {
		// Set before anything logs, so every line, including the hits dispatched near the end,
		// reaches standard output.
		ShadowLog.stream = System.out;
		// Set before the plug-in is first reached, the same order GAPluginTest's setUp keeps.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

		GAPlugin plugin = GAPlugin.instance();
		plugin.setLogParam(true, true);
		plugin.startTracker("UA-11111111-1", "UA-22222222-2");
		// Opens the EasyTracker span that EasyTrackerOnStop closes as the last call.
		plugin.EasyTrackerOnStart();
		plugin.getVersion();
		plugin.sendView("MainMenu");
		plugin.sendEvent("Level", "Start", "Forest", 1);
		plugin.sendTiming("Loading", 1250, "Forest", "cold");
		plugin.sendSocial("Twitter", "Tweet", "http://example.com/score");
		// The amounts use a decimal comma; GAPluginTest shows "2,5" going out as 2.5, so "4,99"
		// should go out as 4.99.
		plugin.purchaseCompleted(
				"{\"TransactionId\":\"T-1001\",\"OrderTotal\":\"4,99\",\"Affiliation\":\"Store\","
						+ "\"TotalTax\":\"0,80\",\"TotalShippingCost\":\"0\",\"CurrencyCode\":\"EUR\"}",
				"{\"SKU\":\"GEMS-100\",\"ProductName\":\"100 Gems\",\"ProductCategory\":\"Gems\","
						+ "\"ProductPrice\":\"4,99\",\"ProductQuantity\":\"1\"}");
		plugin.sendException("Save file missing");
		plugin.setStartSession(true);
		plugin.setCustomDimension(1, "Gold");
		plugin.setCustomMetric(1, 3);
		plugin.localeInfo();
		// Hands on every queued hit now; with the stub service manager each becomes one INFO line
		// under GAv2.
		plugin.dispatch();
		plugin.EasyTrackerOnStop();
	}
}
