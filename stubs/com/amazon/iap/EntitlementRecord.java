/*
 * com.amazon.iap stand-in written for this project (in place of the Amazon IAP sample app's
 * helper classes) so that BillingManager's Amazon path compiles. That path is never run:
 * AppPrefs fixes the store to Google Play.
 */
package com.amazon.iap;

/** One stored entitlement; cancelDate is -1 while not cancelled. */
public class EntitlementRecord {
	private final String receiptId;
	private final long cancelDate;

	public EntitlementRecord(String receiptId, long cancelDate) {
		this.receiptId = receiptId;
		this.cancelDate = cancelDate;
	}

	public String getReceiptId() {
		return receiptId;
	}

	public long getCancelDate() {
		return cancelDate;
	}
}
