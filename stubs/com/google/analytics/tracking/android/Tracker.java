package com.google.analytics.tracking.android;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Google Analytics v2 SDK's Tracker: each send builds a hit from its arguments and
 * the tracker's state (campaign or referrer, the screen last named, the session start, custom
 * dimensions and metrics) and queues it in GAServiceManager. A hit starts with the tracker's name:
 * its tracking id, or "EasyTracker" for EasyTracker's own.
 */
public class Tracker {
	private final String name;
	private final Map<String, String> state = new TreeMap<String, String>();
	private boolean startSession;

	Tracker(String name) {
		this.name = name;
	}

	public void setCampaign(String campaign) {
		state.put("cn", campaign);
	}

	public void setReferrer(String referrer) {
		state.put("dr", referrer);
	}

	/** The next hit starts a new session. */
	public void setStartSession(boolean startSession) {
		this.startSession = startSession;
	}

	public void setCustomDimension(int index, String value) {
		state.put("cd" + index, value);
	}

	public void setCustomMetric(int index, long value) {
		state.put("cm" + index, String.valueOf(value));
	}

	public void sendView(String appScreen) {
		state.put("cd", appScreen);
		sendView();
	}

	/** Resends the screen last named. */
	public void sendView() {
		send("appview");
	}

	public void sendEvent(String category, String action, String label, long value) {
		send("event", "ec", category, "ea", action, "el", label, "ev", String.valueOf(value));
	}

	public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
		send("timing", "utc", category, "utt", String.valueOf(intervalInMilliseconds), "utv", name, "utl", label);
	}

	public void sendSocial(String network, String action, String target) {
		send("social", "sn", network, "sa", action, "st", target);
	}

	public void sendException(String description, boolean fatal) {
		send("exception", "exd", description, "exf", fatal ? "1" : "0");
	}

	public void sendTransaction(Transaction transaction) {
		send("tran", "ti", transaction.transactionId, "ta", transaction.affiliation,
				"tr", currency(transaction.totalCostInMicros), "tt", currency(transaction.totalTaxInMicros),
				"ts", currency(transaction.shippingCostInMicros), "cu", transaction.currencyCode);
		for (Transaction.Item item : transaction.items) {
			send("item", "ti", transaction.transactionId, "ic", item.sku, "in", item.productName,
					"iv", item.productCategory, "ip", currency(item.productPriceInMicros),
					"iq", String.valueOf(item.productQuantity), "cu", transaction.currencyCode);
		}
	}

	private static String currency(long micros) {
		return String.valueOf(micros / 1e6);
	}

	/** Builds the hit from the given key and value pairs, leaving out null values, and the state. */
	private synchronized void send(String hitType, String... params) {
		StringBuilder hit = new StringBuilder(name).append(": t=").append(hitType);
		for (int i = 0; i < params.length; i += 2) {
			if (params[i + 1] != null) {
				hit.append(' ').append(params[i]).append('=').append(params[i + 1]);
			}
		}
		if (startSession) {
			hit.append(" sc=start");
			startSession = false;
		}
		for (Map.Entry<String, String> entry : state.entrySet()) {
			if (entry.getValue() != null) {
				hit.append(' ').append(entry.getKey()).append('=').append(entry.getValue());
			}
		}
		GAServiceManager.getInstance().queue(hit.toString());
	}
}
