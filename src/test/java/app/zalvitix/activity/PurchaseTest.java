/*
 * Covers the purchase screens opened from the list. After AppTest's setup, install marks the sync
 * as just done and episode 3 available, so row 2 opens the in-app purchase screen and row 1 the
 * episode purchase screen. Tests that buy first run the started services so BillingService exists,
 * and set the store's answer on MarketBillingService.
 */
package app.zalvitix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.zalvitix.Host;

import com.android.vending.billing.MarketBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends AppTest {
	private Episode_List_Activity list;
	/**
	 * Kept so stop can destroy whichever screen the test opened.
	 */
	private ActivityController<? extends Activity> screen;

	@Before
	public void install() throws Exception {
		preferences.setLastUpdateTime(System.currentTimeMillis());
		database.setEpisodeAvailable("3");
		list = Robolectric.buildActivity(Episode_List_Activity.class).setup().get();
	}

	@After
	public void stop() {
		if (screen != null)
			screen.destroy();
		// The store's answer is static, so it is put back to CANCELED, the answer the first test
		// relies on.
		MarketBillingService.setPurchaseAnswer(MarketBillingService.CANCELED);
	}

	@Test
	public void theStoresDefaultAnswerKeepsTheEpisodeLocked() throws Exception {
		Activity purchase = openPurchase(2, Purchase_Episode_InApp_Activity.class);
		Host.runStartedServices();
		purchase.findViewById(R.id.price).performClick();
		// The pause gives any background request time to land before the checks that nothing was
		// recorded.
		Thread.sleep(300);
		Host.waitFor(() -> true);
		assertTrue(server.purchases("udid-1").isEmpty());
		assertEquals(0, database.getEpisodeList().get(2).isPurchased());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aPaidPurchaseUnlocksTheEpisode() throws Exception {
		Activity purchase = openPurchase(2, Purchase_Episode_InApp_Activity.class);
		Host.runStartedServices();
		MarketBillingService.setPurchaseAnswer(MarketBillingService.PURCHASED);
		purchase.findViewById(R.id.price).performClick();
		// The alert marks the end of the purchase; the server and the store are checked after it.
		Host.waitForAlert("The episode has been unlocked.");
		assertTrue(server.purchases("udid-1").contains("3"));
		assertEquals(1, database.getEpisodeList().get(2).isPurchased());
	}

	@Test
	public void noBillingServiceShowsItsToast() throws Exception {
		Activity purchase = openPurchase(2, Purchase_Episode_InApp_Activity.class);
		// No started services ran here, so no BillingService exists when the price is tapped.
		purchase.findViewById(R.id.price).performClick();
		assertEquals("Can't purchase on this device", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void episodeTwoOffersSharingAndClosesOnItsResult() throws Exception {
		Activity purchase = openPurchase(1, Episode_Purchase_Activity.class);
		Host.runStartedServices();
		MarketBillingService.setPurchaseAnswer(MarketBillingService.PURCHASED);
		purchase.findViewById(R.id.price).performClick();
		Host.waitForAlert(app.getString(R.string.share_prompt));
		assertTrue(server.purchases("udid-1").contains("2"));
		assertEquals(1, database.getEpisodeList().get(1).isPurchased());

		purchase.findViewById(R.id.share).performClick();
		// The share screen is started for a result, carrying episode number 2.
		Intent share = shadowOf(purchase).getNextStartedActivityForResult().intent;
		assertEquals(Option_Share_Screen_Activity.class.getName(), share.getComponent().getClassName());
		assertEquals(2, share.getIntExtra("episodeNumber", 0));
		assertFalse(purchase.isFinishing());
		// Delivering RESULT_OK from the share screen is what finishes the purchase screen.
		shadowOf(purchase).receiveResult(share, Activity.RESULT_OK, null);
		assertTrue(purchase.isFinishing());
	}

	/**
	 * Clicks the row, checks which screen it starts, then builds that screen from the same intent
	 * and records it for teardown.
	 */
	private <T extends Activity> T openPurchase(int row, Class<T> type) throws Exception {
		Intent intent = EpisodeListTest.open(list, row);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		screen = controller;
		return controller.get();
	}
}
