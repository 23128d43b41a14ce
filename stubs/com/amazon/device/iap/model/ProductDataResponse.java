/*
 * com.amazon.device.iap stand-in written for this project so that BillingManager's Amazon path
 * compiles (AppPrefs fixes the store to Google Play, so it is never run). Every request is answered
 * NOT_SUPPORTED, with a request id and an empty UserData; nothing can be granted.
 */
package com.amazon.device.iap.model;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/** Holds no products: every SKU is unavailable to the stand-in. */
public final class ProductDataResponse {
	public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

	private final RequestStatus requestStatus;

	public ProductDataResponse(RequestStatus requestStatus) {
		this.requestStatus = requestStatus;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}

	public Set<String> getUnavailableSkus() {
		return Collections.emptySet();
	}

	public Map<String, Product> getProductData() {
		return Collections.emptyMap();
	}
}
