/*
 * billing.iab.util stand-in written for this project: answers "unpaid". Set-up succeeds, the
 * inventory holds no purchase and no price, and a purchase flow fails with "billing unavailable".
 * Only a test, through IabHelper.setOwnedForTest, can make a SKU owned.
 */
package billing.iab.util;

/** The store's details of a SKU. The stand-in never has any (Inventory.getSkuDetails is null). */
public class SkuDetails {
	private final String price;

	SkuDetails(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}
}
