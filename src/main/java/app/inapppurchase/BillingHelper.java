/*
 * Keeps billing state in static fields shared by BillingService and the purchase screens.
 * BillingService sets itself here in onCreate and clears the field in onDestroy, so billing works
 * only while that service exists.
 */
package app.inapppurchase;

import android.content.Context;
import android.os.Handler;

import com.android.vending.billing.MarketBillingService;

public class BillingHelper {
	private static BillingService mService;
	private static Handler mCompletedHandler;
	public static Purchase latestPurchase;

	// The store's answer to the latest purchase request
	public static class Purchase {
		private final int purchaseState;

		Purchase(int purchaseState) {
			this.purchaseState = purchaseState;
		}

		public boolean isPurchased() {
			return purchaseState == MarketBillingService.PURCHASED;
		}
	}

	static void setService(BillingService service) {
		mService = service;
	}

	public static void setCompletedHandler(Handler handler) {
		mCompletedHandler = handler;
	}

	public static boolean isBillingSupported() {
		// False until BillingService has been created, and again after it is destroyed or stopped.
		return mService != null && mService.checkBillingSupported();
	}

	// Sends the purchase request; the store's answer goes to the completed handler
	public static void requestPurchase(Context activityContext, String itemId) {
		latestPurchase = new Purchase(mService.requestPurchase(itemId));
		// latestPurchase is already set when the handler gets message 0, so the handler reads the
		// store's answer from there.
		if (mCompletedHandler != null)
			mCompletedHandler.sendEmptyMessage(0);
	}

	public static void stopService() {
		if (mService != null)
			mService.stopSelf();
		mService = null;
	}
}
