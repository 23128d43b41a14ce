/*
 * billing.iab.util stand-in written for this project: answers "unpaid". Set-up succeeds, the
 * inventory holds no purchase and no price, and a purchase flow fails with "billing unavailable".
 * Only a test, through IabHelper.setOwnedForTest, can make a SKU owned.
 */
package billing.iab.util;

/** A purchase of one SKU; only made for a SKU a test marked owned. */
public class Purchase {
	private final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getOrderId() {
		return "test-order:" + sku;
	}

	public String getSku() {
		return sku;
	}
}
