/*
 * com.amazon.device.iap stand-in written for this project so that BillingManager's Amazon path
 * compiles (AppPrefs fixes the store to Google Play, so it is never run). Every request is answered
 * NOT_SUPPORTED, with a request id and an empty UserData; nothing can be granted.
 */
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Set;

/** Answers each request at once, on the calling thread, to the registered listener (if any). */
public final class PurchasingService {
	private static PurchasingListener listener;

	private PurchasingService() {
	}

	public static void registerListener(Context context, PurchasingListener purchasingListener) {
		listener = purchasingListener;
	}

	public static RequestId getUserData() {
		final RequestId id = new RequestId();
		if (listener != null) {
			listener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.NOT_SUPPORTED,
					new UserData(null, null)));
		}
		return id;
	}

	public static RequestId getProductData(Set<String> skus) {
		final RequestId id = new RequestId();
		if (listener != null) {
			listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.NOT_SUPPORTED));
		}
		return id;
	}

	public static RequestId getPurchaseUpdates(boolean reset) {
		final RequestId id = new RequestId();
		if (listener != null) {
			listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id,
					PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED, new UserData(null, null)));
		}
		return id;
	}

	public static RequestId purchase(String sku) {
		final RequestId id = new RequestId();
		if (listener != null) {
			listener.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.NOT_SUPPORTED,
					new UserData(null, null)));
		}
		return id;
	}

	public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
	}
}
