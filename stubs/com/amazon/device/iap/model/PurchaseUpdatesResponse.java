/*
 * com.amazon.device.iap stand-in written for this project so that BillingManager's Amazon path
 * compiles (AppPrefs fixes the store to Google Play, so it is never run). Every request is answered
 * NOT_SUPPORTED, with a request id and an empty UserData; nothing can be granted.
 */
package com.amazon.device.iap.model;

import java.util.Collections;
import java.util.List;

/** Holds no receipts: the stand-in knows of no purchase. */
public final class PurchaseUpdatesResponse {
	public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

	private final RequestId requestId;
	private final RequestStatus requestStatus;
	private final UserData userData;

	public PurchaseUpdatesResponse(RequestId requestId, RequestStatus requestStatus, UserData userData) {
		this.requestId = requestId;
		this.requestStatus = requestStatus;
		this.userData = userData;
	}

	public RequestId getRequestId() {
		return requestId;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}

	public UserData getUserData() {
		return userData;
	}

	public List<Receipt> getReceipts() {
		return Collections.emptyList();
	}

	public boolean hasMore() {
		return false;
	}
}
