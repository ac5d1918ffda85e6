package app.inapppurchase;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.vending.billing.MarketBillingService;

// Connects the app to the app store's billing service while the purchase screens are open
public class BillingService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		BillingHelper.setService(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		BillingHelper.setService(null);
		super.onDestroy();
	}

	boolean checkBillingSupported() {
		return MarketBillingService.checkBillingSupported(getPackageName());
	}

	int requestPurchase(String itemId) {
		return MarketBillingService.requestPurchase(getPackageName(), itemId);
	}
}
