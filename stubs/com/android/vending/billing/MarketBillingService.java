// Stand-in for the app store's billing service (billing can't be had here). It answers unpaid:
// only a test's own call to setPurchaseAnswer may make it answer purchased.
package com.android.vending.billing;

public final class MarketBillingService {
	public static final int PURCHASED = 0;
	public static final int CANCELED = 1;

	private static int purchaseAnswer = CANCELED;

	public static boolean checkBillingSupported(String packageName) {
		return true;
	}

	// The store's answer to a purchase request: the state of the item's purchase
	public static int requestPurchase(String packageName, String itemId) {
		return purchaseAnswer;
	}

	// For tests only
	public static void setPurchaseAnswer(int state) {
		purchaseAnswer = state;
	}
}
