/*
 * billing.iab.util stand-in written for this project: answers "unpaid". Set-up succeeds, the
 * inventory holds no purchase and no price, and a purchase flow fails with "billing unavailable".
 * Only a test, through IabHelper.setOwnedForTest, can make a SKU owned.
 */
package billing.iab.util;

/** A billing response code; 0 is success. */
public class IabResult {
	private final int response;

	public IabResult(int response) {
		this.response = response;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
