/*
 * Launches the app from a fresh install with no episodes server started, and checks that the
 * splash screen seeds the store with 20 episodes, that the started services set the total and a
 * device ID, and that the list opened next shows 8 episode rows.
 */
package app.zalvitix.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.zalvitix.Host;
import app.zalvitix.bean.EpisodeListInformationBean;
import app.zalvitix.constant.Constant;
import app.zalvitix.database.ZalvitixDatabase;
import app.zalvitix.sharedprefernce.SharedPreference;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private Application app;

	@Before
	public void install() throws Exception {
		app = Host.install();
	}

	@Test
	public void firstRunStoresDefaultEpisodesAndOpensTheList() throws Exception {
		Robolectric.buildActivity(Splash_Screen_Activity.class).setup();
		Host.waitFor(() -> new ZalvitixDatabase(app).getEpisodeList().size() == 20);
		List<EpisodeListInformationBean> stored = new ZalvitixDatabase(app).getEpisodeList();
		for (int i = 0; i < 20; i++)
			assertEquals("B" + (i + 1), stored.get(i).getEpisodeTitle());
		// The total and device ID are checked only after Host runs the services the splash screen
		// started.
		Host.runStartedServices();
		assertEquals(8, new SharedPreference(app).getTotalEpisode());
		assertEquals(true, Constant.DEVICE_ID.startsWith("gcm-"));

		Intent[] next = new Intent[1];
		Host.waitFor(() -> (next[0] = nextActivity()) != null);
		assertEquals(Episode_List_Activity.class.getName(), next[0].getComponent().getClassName());

		Episode_List_Activity list = Robolectric.buildActivity(Episode_List_Activity.class, next[0])
				.setup().get();
		ListView listView = list.findViewById(R.id.list_for_episode);
		ListAdapter adapter = listView.getAdapter();
		// The adapter counts one row beyond the 8 episodes.
		assertEquals(8 + 1, adapter.getCount());
		String[] names = { "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight" };
		for (int i = 0; i < 8; i++) {
			View row = adapter.getView(i, null, listView);
			// Row i shows title "B" + (i + 1) and a name with its number spelled in words, e.g.
			// row 2 gives "B3" and "Episode Three".
			assertEquals("B" + (i + 1), ((TextView) row.findViewById(R.id.episode_no)).getText());
			assertEquals("Episode " + names[i],
					((TextView) row.findViewById(R.id.episode_name)).getText().toString());
		}
	}

	/**
	 * Drains started activities and returns the first with an explicit component; implicit intents
	 * before it are discarded.
	 */
	private Intent nextActivity() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null)
			if (intent.getComponent() != null)
				return intent;
		return null;
	}
}
