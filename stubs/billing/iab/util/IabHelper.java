/*
 * billing.iab.util stand-in written for this project: answers "unpaid". Set-up succeeds, the
 * inventory holds no purchase and no price, and a purchase flow fails with "billing unavailable".
 * Only a test, through IabHelper.setOwnedForTest, can make a SKU owned.
 */
package billing.iab.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every request is answered at once, on the calling thread. BillingManager decides what the
 * answers mean.
 */
public class IabHelper {
	/** Billing unavailable: the answer to every purchase flow of a SKU that is not owned. */
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/** Item already owned: the answer to a purchase flow of a SKU a test marked owned. */
	static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	private static final Set<String> ownedSkus = new HashSet<String>();

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** For tests only (no main code calls it): marks a SKU owned or not owned. */
	public static void setOwnedForTest(String sku, boolean owned) {
		synchronized (ownedSkus) {
			if (owned) {
				ownedSkus.add(sku);
			}
			else {
				ownedSkus.remove(sku);
			}
		}
	}

	private static boolean isOwned(String sku) {
		synchronized (ownedSkus) {
			return ownedSkus.contains(sku);
		}
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (isOwned(sku)) {
					inventory.addPurchase(new Purchase(sku));
				}
			}
		}
		listener.onQueryInventoryFinished(new IabResult(0), inventory);
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (isOwned(sku)) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED), new Purchase(sku));
		}
		else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE), null);
		}
	}

	/** No purchase activity is ever started, so no result is ever handled here. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}
}
