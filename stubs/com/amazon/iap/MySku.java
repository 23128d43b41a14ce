/*
 * com.amazon.iap stand-in written for this project (in place of the Amazon IAP sample app's
 * helper classes) so that BillingManager's Amazon path compiles. That path is never run:
 * AppPrefs fixes the store to Google Play.
 */
package com.amazon.iap;

public enum MySku {
	ALL_CATEGORIES_SKU("com.calnedor.funfortoddlers.allpuzzles");

	private final String sku;

	MySku(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}

	/** The constant with this SKU, or null; the marketplace does not matter here. */
	public static MySku fromSku(String sku, String marketplace) {
		for (MySku mySku : values()) {
			if (mySku.sku.equals(sku)) {
				return mySku;
			}
		}
		return null;
	}
}
