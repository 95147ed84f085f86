/*
 * Holds a purchase and its items in package fields that Tracker reads; each builder fills one
 * instance and build returns that same instance, so setters called after build still change it.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Analytics v2 SDK's Transaction: a purchase with its items, amounts in
 * micros. The builders refuse an empty id or name with an IllegalArgumentException.
 */
public class Transaction {
	String transactionId, affiliation, currencyCode;
	long totalCostInMicros, totalTaxInMicros, shippingCostInMicros;
	final List<Item> items = new ArrayList<Item>();

	public void addItem(Item item) {
		items.add(item);
	}

	static String required(String value, String name) {
		if (value == null || value.length() == 0) {
			throw new IllegalArgumentException(name + " must not be empty");
		}
		return value;
	}

	public static class Builder {
		private final Transaction transaction = new Transaction();

		public Builder(String transactionId, long totalCostInMicros) {
			transaction.transactionId = required(transactionId, "transactionId");
			transaction.totalCostInMicros = totalCostInMicros;
		}

		public Builder setAffiliation(String affiliation) {
			transaction.affiliation = affiliation;
			return this;
		}

		public Builder setTotalTaxInMicros(long totalTaxInMicros) {
			transaction.totalTaxInMicros = totalTaxInMicros;
			return this;
		}

		public Builder setShippingCostInMicros(long shippingCostInMicros) {
			transaction.shippingCostInMicros = shippingCostInMicros;
			return this;
		}

		public Builder setCurrencyCode(String currencyCode) {
			transaction.currencyCode = currencyCode;
			return this;
		}

		public Transaction build() {
			return transaction;
		}
	}

	public static class Item {
		String sku, productName, productCategory;
		long productPriceInMicros, productQuantity;

		public static class Builder {
			private final Item item = new Item();

			public Builder(String sku, String productName, long productPriceInMicros, long productQuantity) {
				item.sku = required(sku, "sku");
				item.productName = required(productName, "productName");
				item.productPriceInMicros = productPriceInMicros;
				item.productQuantity = productQuantity;
			}

			public Builder setProductCategory(String productCategory) {
				item.productCategory = productCategory;
				return this;
			}

			public Item build() {
				return item;
			}
		}
	}
}
