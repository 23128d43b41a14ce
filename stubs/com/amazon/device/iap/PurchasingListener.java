/*
 * com.amazon.device.iap stand-in written for this project so that BillingManager's Amazon path
 * compiles (AppPrefs fixes the store to Google Play, so it is never run). Every request is answered
 * NOT_SUPPORTED, with a request id and an empty UserData; nothing can be granted.
 */
package com.amazon.device.iap;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

public interface PurchasingListener {
	void onProductDataResponse(ProductDataResponse response);

	void onPurchaseResponse(PurchaseResponse response);

	void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);

	void onUserDataResponse(UserDataResponse response);
}
