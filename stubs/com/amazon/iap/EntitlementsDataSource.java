/*
 * com.amazon.iap stand-in written for this project (in place of the Amazon IAP sample app's
 * helper classes) so that BillingManager's Amazon path compiles. That path is never run:
 * AppPrefs fixes the store to Google Play.
 */
package com.amazon.iap;

import android.content.Context;

/** Stores nothing: no record is ever found. */
public class EntitlementsDataSource {
	public EntitlementsDataSource(Context context) {
	}

	public void open() {
	}

	public void close() {
	}

	public EntitlementRecord getLatestEntitlementRecordBySku(String userId, String sku) {
		return null;
	}

	public EntitlementRecord getEntitlementRecordByReceiptId(String receiptId) {
		return null;
	}

	public void cancelEntitlement(String receiptId, long cancelDate) {
	}

	public void insertOrUpdateEntitlementRecord(String receiptId, String userId, String sku,
			long purchaseTime, long cancelTime) {
	}
}
