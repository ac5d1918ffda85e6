package app.zalvitix.activity;

import app.zalvitix.bean.EpisodeListInformationBean;
import app.zalvitix.database.ZalvitixDatabase;
import app.zalvitix.sharedprefernce.SharedPreference;

import java.util.ArrayList;
import java.util.List;

// The store of episodes as the launch leaves it: episode 1 free, episodes 1 and 2 available
final class Episodes {

	static void saveDefaults(ZalvitixDatabase database, SharedPreference preferences) {
		List<EpisodeListInformationBean> list = new ArrayList<EpisodeListInformationBean>();
		for (int i = 1; i <= 20; i++) {
			EpisodeListInformationBean episode = new EpisodeListInformationBean("B" + i,
					"Episode " + i, "" + i);
			episode.setIsAvailable(i <= 2 ? 1 : 0);
			episode.setPurchased(i == 1 ? 1 : 0);
			list.add(episode);
		}
		database.saveEpisodeList(list);
		preferences.setTotalEpisode(8);
	}
}
