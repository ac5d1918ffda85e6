/*
 * Drives the app's push handling under Robolectric: a launch from the splash screen registers the
 * device, and the next episode-list sync sends that registration to the server. GCM message
 * intents delivered to GCMIntentService then update the episode total, episode availability, the
 * list rows, the refresh broadcast and the notifications. The push helper starts the service with
 * a JSON payload and runs it through Host.runStartedServices before the assertions read state.
 * That state is read through the app, preferences, database and server fields inherited from
 * AppTest.
 */
package app.zalvitix.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import app.zalvitix.Host;
import app.zalvitix.constant.Constant;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

	@Test
	public void registrationAtLaunchIsSentWithTheSync() throws Exception {
		// Clearing DEVICE_ID first means the equality check below can only pass if the splash
		// launch filled it with the registration id.
		Constant.DEVICE_ID = null;
		Robolectric.buildActivity(Splash_Screen_Activity.class).setup();
		Host.runStartedServices();
		String registrationId = GCMRegistrar.getRegistrationId(app);
		assertEquals(true, registrationId.length() > 0);
		assertEquals(registrationId, Constant.DEVICE_ID);

		// The test waits for this count to drop from 2 to 1 as its signal that the list screen's
		// launch work has run before it checks what the server holds.
		preferences.setCountEntryInApp(2);
		Robolectric.buildActivity(Episode_List_Activity.class).setup();
		Host.waitFor(() -> preferences.getCountEntryInApp() == 1);
		assertEquals(registrationId, server.deviceToken(preferences.getUDID()));
	}

	@Test
	public void aNewEpisodeAddsARowAndPostsANotification() throws Exception {
		Episode_List_Activity list = Robolectric.buildActivity(Episode_List_Activity.class)
				.setup().get();
		push("{\"alert\":\"Episode Nine is out!\",\"episode_id\":\"9\"}");
		Host.waitFor(() -> true);
		// Episode 9 raises the total from 8 to 9, and index 8 of the zero-based list is that
		// episode.
		assertEquals(9, preferences.getTotalEpisode());
		assertEquals(1, database.getEpisodeList().get(8).getIsAvailable());
		ListView listView = list.findViewById(R.id.list_for_episode);
		// The adapter holds one row more than the nine episodes.
		assertEquals(9 + 1, listView.getAdapter().getCount());
		assertEquals(true, refreshed());
		// Notifications are looked up by episode number, so episode 9's alert text is found under
		// id 9.
		assertEquals("Episode Nine is out!", notification(9).tickerText.toString());
	}

	@Test
	public void anEpisodeAlreadyCountedLeavesTheTotalAlone() throws Exception {
		// Episode 5 is already within the total of 8, so the total stays put and no refresh is
		// broadcast. The blank alert falls back to the default ticker text.
		push("{\"alert\":\" \",\"episode_id\":\"5\"}");
		assertEquals(8, preferences.getTotalEpisode());
		assertEquals(false, refreshed());
		assertEquals(1, database.getEpisodeList().get(4).getIsAvailable());
		assertEquals("A new episode of Zalvitix is available!", notification(5).tickerText.toString());
	}

	private void push(String payload) {
		Intent intent = new Intent(GCMBaseIntentService.ACTION_MESSAGE).setClassName(app,
				GCMIntentService.class.getName()).putExtra("payload", payload);
		app.startService(intent);
		Host.runStartedServices();
	}

	/**
	 * Searches every broadcast sent during the test; a single intent with the refresh action is
	 * enough.
	 */
	private boolean refreshed() {
		return shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(intent -> "listRefersh".equals(intent.getAction()));
	}

	private Notification notification(int id) {
		NotificationManager manager = (NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(id);
	}
}
