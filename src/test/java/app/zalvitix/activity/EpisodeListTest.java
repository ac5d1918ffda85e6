/*
 * Drives Episode_List_Activity against the store seeded by AppTest: a due sync that refreshes
 * availability and purchases from the server, a sync that fails with the server down, and the
 * screen each row opens for its episode's state.
 */
package app.zalvitix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import app.connection.NetworkCall;
import app.zalvitix.Host;
import app.zalvitix.bean.EpisodeListInformationBean;
import app.zalvitix.constant.Constant;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EpisodeListTest extends AppTest {
	/**
	 * 8 * 24 * 60 * 60 * 1000 = 691,200,000 ms, so a last update this far back is more than a week
	 * old.
	 */
	private static final long EIGHT_DAYS = 8L * 24 * 60 * 60 * 1000;

	@Before
	public void install() throws Exception {
		// The device token the sync must send; the first test checks that the server stored it for
		// udid-1.
		Constant.DEVICE_ID = "token-1";
	}

	@Test
	public void weeklySyncUpdatesAvailabilityAndPurchases() throws Exception {
		// The server already has episode 3 bought for udid-1, so the sync should mark B3
		// purchased.
		new NetworkCall(app).setPurchaseEpisode("555", "udid-1", "3");
		preferences.setCountEntryInApp(2);
		preferences.setLastUpdateTime(System.currentTimeMillis() - EIGHT_DAYS);

		Robolectric.buildActivity(Episode_List_Activity.class).setup();
		// The count dropping from 2 to 1 is taken as the end of the sync.
		Host.waitFor(() -> preferences.getCountEntryInApp() == 1);
		List<EpisodeListInformationBean> list = database.getEpisodeList();
		// Before the sync only B1 and B2 were available; after it B1 to B4 are.
		int[] available = { 1, 1, 1, 1, 0, 0, 0, 0 };
		for (int i = 0; i < available.length; i++)
			assertEquals("B" + (i + 1), available[i], list.get(i).getIsAvailable());
		assertEquals(1, list.get(2).isPurchased());
		assertEquals(0, list.get(3).isPurchased());
		assertTrue(System.currentTimeMillis() - preferences.getLastUpdateTime() < 60000);
		assertTrue(preferences.getFirstTime());
		assertEquals("token-1", server.deviceToken("udid-1"));
	}

	@Test
	public void syncWithNoServerTellsTheUser() throws Exception {
		server.stop();
		preferences.setCountEntryInApp(2);
		Episode_List_Activity activity = Robolectric.buildActivity(Episode_List_Activity.class)
				.setup().get();
		Host.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.network_error1), ShadowToast.getTextOfLatestToast());
		// The failed sync leaves the last update time at its unset value.
		assertEquals(0, preferences.getLastUpdateTime());

		// offline, a later episode waits for the due sync; the list still takes taps
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		// Row 1 is B2, available but unpaid; with no network it starts nothing and shows the
		// network alert instead.
		assertEquals(null, open(activity, 1));
		assertEquals(app.getString(R.string.network_error1),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(Episode_Slide_Show_Activity.class.getName(), open(activity, 0).getComponent().getClassName());
	}

	@Test
	public void openingAnEpisodeRoutesByItsState() throws Exception {
		preferences.setLastUpdateTime(System.currentTimeMillis());
		database.setEpisodeAvailable("4");
		database.setEpisodeAvailable("5");
		database.setPurchaseEpisodeDownload("B4");
		database.setPurchaseEpisodeDownload("B5");
		database.setEpisodeUnintsall("B5", true);
		Episode_List_Activity activity = Robolectric.buildActivity(Episode_List_Activity.class)
				.setup().get();

		// Row 0 is the purchased B1, row 1 the unpaid but available B2, row 2 the not yet
		// available B3, and row 4 B5, marked uninstalled.
		assertEquals(Episode_Slide_Show_Activity.class.getName(), open(activity, 0).getComponent().getClassName());
		assertEquals(Episode_Purchase_Activity.class.getName(), open(activity, 1).getComponent().getClassName());
		assertEquals(Coming_Soon_Activity.class.getName(), open(activity, 2).getComponent().getClassName());
		assertEquals(Reintsall_Episode_Activity.class.getName(), open(activity, 4).getComponent().getClassName());
		database.setEpisodeAvailable("3");
		// After onResume, row 2 follows the changed availability of episode 3.
		activity.onResume();
		assertEquals(Purchase_Episode_InApp_Activity.class.getName(), open(activity, 2).getComponent().getClassName());

		// Row 3, the downloaded B4, starts nothing at first; confirming the alert it shows opens
		// the slide show for episode 4.
		Intent reader = open(activity, 3);
		assertEquals(null, reader);
		AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
		download.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> true);
		reader = shadowOf(app).getNextStartedActivity();
		assertEquals(Episode_Slide_Show_Activity.class.getName(), reader.getComponent().getClassName());
		assertEquals(4, reader.getIntExtra("episode_no", 0));
	}

	static Intent open(Episode_List_Activity activity, int row) throws Exception {
		ListView listView = activity.findViewById(R.id.list_for_episode);
		// getView builds a fresh row and clicks it, so this relies on the row's own click
		// listener, not the ListView's item click.
		listView.getAdapter().getView(row, null, listView).performClick();
		// An always-true condition just idles the main looper once so posted work runs.
		Host.waitFor(() -> true);
		return shadowOf(activity.getApplication()).getNextStartedActivity();
	}
}
