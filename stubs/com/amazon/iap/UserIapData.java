/*
 * com.amazon.iap stand-in written for this project (in place of the Amazon IAP sample app's
 * helper classes) so that BillingManager's Amazon path compiles. That path is never run:
 * AppPrefs fixes the store to Google Play.
 */
package com.amazon.iap;

public class UserIapData {
	private final String amazonUserId;
	private final String amazonMarketplace;

	public UserIapData(String amazonUserId, String amazonMarketplace) {
		this.amazonUserId = amazonUserId;
		this.amazonMarketplace = amazonMarketplace;
	}

	public String getAmazonUserId() {
		return amazonUserId;
	}

	public String getAmazonMarketplace() {
		return amazonMarketplace;
	}
}
