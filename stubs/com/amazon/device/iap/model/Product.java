/*
 * com.amazon.device.iap stand-in written for this project so that BillingManager's Amazon path
 * compiles (AppPrefs fixes the store to Google Play, so it is never run). Every request is answered
 * NOT_SUPPORTED, with a request id and an empty UserData; nothing can be granted.
 */
package com.amazon.device.iap.model;

public final class Product {
	private final String price;

	public Product(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}
}
