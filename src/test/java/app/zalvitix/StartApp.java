/*
 * Starts the episodes server and makes it the proxy before the app is installed and launched.
 * After the launcher runs and its started services finish, the test waits for the first explicit
 * activity intent, builds Episode_List_Activity from it and prints each episode row's number and
 * name.
 */
package app.zalvitix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.zalvitix.activity.Episode_List_Activity;
import app.zalvitix.activity.R;
import app.zalvitix.activity.Splash_Screen_Activity;

import episodes.server.EpisodesServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The README's example: starts the episodes server stand-in and the app's launcher activity under
// Robolectric, then prints what the episode list shows
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		EpisodesServer server = new EpisodesServer(EpisodesServer.DATA, 0);
		server.useAsProxy();
		Application app = Host.install();
		Robolectric.buildActivity(Splash_Screen_Activity.class).setup();
		// The splash screen's started services don't run on their own under Robolectric; Host runs
		// them here.
		Host.runStartedServices();
		Intent[] list = new Intent[1];
		// list is a one-element array so the lambda can store the intent; intents with no
		// component are skipped.
		Host.waitFor(() -> {
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null)
				list[0] = next;
			return list[0] != null;
		});
		Episode_List_Activity activity = Robolectric
				.buildActivity(Episode_List_Activity.class, list[0]).setup().get();
		ListView listView = activity.findViewById(R.id.list_for_episode);
		System.out.println("Episode list:");
		// Footer views are excluded so only episode rows are printed.
		for (int i = 0; i < listView.getAdapter().getCount() - listView.getFooterViewsCount(); i++) {
			View row = listView.getAdapter().getView(i, null, listView);
			System.out.println("  " + ((TextView) row.findViewById(R.id.episode_no)).getText()
					+ "  " + ((TextView) row.findViewById(R.id.episode_name)).getText());
		}
		server.stop();
	}
}
