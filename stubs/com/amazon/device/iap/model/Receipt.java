/*
 * com.amazon.device.iap stand-in written for this project so that BillingManager's Amazon path
 * compiles (AppPrefs fixes the store to Google Play, so it is never run). Every request is answered
 * NOT_SUPPORTED, with a request id and an empty UserData; nothing can be granted.
 */
package com.amazon.device.iap.model;

import java.util.Date;

/** A purchase receipt; the stand-in never hands one out. */
public final class Receipt {
	private final String receiptId;
	private final String sku;
	private final ProductType productType;
	private final Date purchaseDate;
	private final Date cancelDate;

	public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate, Date cancelDate) {
		this.receiptId = receiptId;
		this.sku = sku;
		this.productType = productType;
		this.purchaseDate = purchaseDate;
		this.cancelDate = cancelDate;
	}

	public String getReceiptId() {
		return receiptId;
	}

	public String getSku() {
		return sku;
	}

	public ProductType getProductType() {
		return productType;
	}

	public Date getPurchaseDate() {
		return purchaseDate;
	}

	public Date getCancelDate() {
		return cancelDate;
	}

	public boolean isCanceled() {
		return cancelDate != null;
	}

	public String toJSON() {
		return "{\"receiptId\":\"" + receiptId + "\",\"sku\":\"" + sku + "\"}";
	}
}
