/*
 * billing.iab.util stand-in written for this project: answers "unpaid". Set-up succeeds, the
 * inventory holds no purchase and no price, and a purchase flow fails with "billing unavailable".
 * Only a test, through IabHelper.setOwnedForTest, can make a SKU owned.
 */
package billing.iab.util;

import java.util.HashMap;
import java.util.Map;

/** Owned purchases by SKU. No prices are ever known, so getSkuDetails answers null. */
public class Inventory {
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	public SkuDetails getSkuDetails(String sku) {
		return null;
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
