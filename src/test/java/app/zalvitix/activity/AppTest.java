/*
 * JUnit runs installApp before a subclass's own @Before, so subclasses start from this state and
 * may change it; stopServer shuts the server down after each test.
 */
package app.zalvitix.activity;

import android.app.Application;

import app.zalvitix.Host;
import app.zalvitix.bean.EpisodeListInformationBean;
import app.zalvitix.database.ZalvitixDatabase;
import app.zalvitix.sharedprefernce.SharedPreference;

import episodes.server.EpisodesServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;

// The app installed with the episodes server running and its store as the launch leaves it:
// episode 1 free, episodes 1 and 2 available, 8 in the list
abstract class AppTest {
	protected Application app;
	protected EpisodesServer server;
	protected SharedPreference preferences;
	protected ZalvitixDatabase database;

	@Before
	public void installApp() throws Exception {
		app = Host.install();
		server = new EpisodesServer(EpisodesServer.DATA, 0);
		server.useAsProxy();
		preferences = new SharedPreference(app);
		preferences.setUDID("udid-1");
		// Twenty episodes are stored below, but the total is set to 8.
		preferences.setTotalEpisode(8);
		database = new ZalvitixDatabase(app);
		List<EpisodeListInformationBean> list = new ArrayList<EpisodeListInformationBean>();
		// Episode i is titled "B" + i, named "Episode " + i and numbered by the string of i; only
		// 1 and 2 are available and only 1 is purchased.
		for (int i = 1; i <= 20; i++) {
			EpisodeListInformationBean episode = new EpisodeListInformationBean("B" + i,
					"Episode " + i, "" + i);
			episode.setIsAvailable(i <= 2 ? 1 : 0);
			episode.setPurchased(i == 1 ? 1 : 0);
			list.add(episode);
		}
		database.saveEpisodeList(list);
	}

	@After
	public void stopServer() {
		server.stop();
	}
}
