/*
 * Persists episode entries and their images in one embedded db4o file and updates them in place.
 * The container is a static field opened by the first constructor call with a non-null context, so
 * every instance shares it and no method works until that has happened. Lookups use
 * query-by-example templates built from partly filled beans, update methods change only the first
 * match, and each write ends with a commit so changes are flushed before returning.
 */
package app.zalvitix.database;

import android.content.Context;

import app.zalvitix.bean.EpisodeInformationBean;
import app.zalvitix.bean.EpisodeListInformationBean;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.config.EmbeddedConfiguration;

import java.util.List;

public class ZalvitixDatabase {
	private Context context;
	private static ObjectContainer db = null;

	private ZalvitixDatabase() {

	}

	public ZalvitixDatabase(Context context) {
		if (context != null) {
			// Opening happens once per process; later instances reuse the open container and leave
			// their own context field null.
			if (db == null) {
				final String path = "/data/data/app.zalvitix.activity/zalvitix.db4o";
				EmbeddedConfiguration config = Db4oEmbedded.newConfiguration();
				db = Db4oEmbedded.openFile(config, path);
				this.context = context;
			}
		}
	}

	// Save the given episode list
	public void saveEpisodeList(List<EpisodeListInformationBean> list) {
		db.store(list);
		db.commit();
	}
	
	// Save the given episode
	public void saveEpisode(EpisodeListInformationBean list) {
		db.store(list);
		db.commit();
	}

	// add All image list in database
	public void saveEpisodeImageList(List<EpisodeInformationBean> list) {
		db.store(list);
		db.commit();
	}

	// Get the Episode images related to episode ID, or null if there are none
	public List<EpisodeInformationBean> getEpisodeImagesList(String chapter) {
		List<EpisodeInformationBean> list = db
				.queryByExample(new EpisodeInformationBean(chapter));
		// An empty result is turned into null, so callers test for null rather than size.
		if (list != null && list.size() == 0)
			list = null;
		return list;
	}

	// Update Episode List Information into data base
	public void updateEpisodeList(List<EpisodeListInformationBean> list) {
		for (int i = 0; i < list.size(); i++) {
			// The two-argument constructor fills only episodeId, so the match is by id alone; its
			// int argument is not stored.
			List<EpisodeListInformationBean> objList = db
					.queryByExample(new EpisodeListInformationBean(list.get(i)
							.getEpisodeId(),0));

			if (objList != null) {
				if (objList.size() > 0) {
					EpisodeListInformationBean obj = objList.get(0);
					// Only availability, download and purchase state are copied from the incoming
					// bean; name, path, bookmark and other stored fields are kept.
					obj.setIsAvailable(list.get(i).getIsAvailable());
					obj.setIsDownload(list.get(i).getIsDownload());
					obj.setPurchased(list.get(i).isPurchased());
					db.store(obj);
				}
			}
		}
		// One commit covers every store in the loop, and it runs even when nothing matched.
		db.commit();
	}

	// get the Episode List from Data base
	public List<EpisodeListInformationBean> getEpisodeList() {
		List<EpisodeListInformationBean> list = db
				.query(EpisodeListInformationBean.class);

		return list;
	}

	// set the Book mark for episode
	public void setBookMarkForEpisode(String title, int location) {
		// The template holds just the title, so any stored entry with that title matches and only
		// the first gets the page number.
		List<EpisodeListInformationBean> list = db
				.queryByExample(new EpisodeListInformationBean(title));

		if (list != null) {
			if (list.size() > 0) {
				EpisodeListInformationBean obj = list.get(0);
				obj.setLastEpisodePageNo(location);
				db.store(obj);
				db.commit();
			}
		}
	}

	// set the Episode Uninstall....
	public void setEpisodeUnintsall(String title, boolean flag) {
		List<EpisodeListInformationBean> list = db
				.queryByExample(new EpisodeListInformationBean(title));

		if (list != null) {
			if (list.size() > 0) {
				EpisodeListInformationBean obj = list.get(0);
				obj.setUninstall(flag);
				db.store(obj);
				db.commit();
			}
		}
	}

	// save the Episode in DataBase
	public void saveEpisodeInDatabase(List<EpisodeInformationBean> objList) {
		db.store(objList);
		db.commit();
	}


	// mark the episode as purchased and downloaded
	public void setPurchaseEpisodeDownload(String episode) {
		List<EpisodeListInformationBean> list = db
				.queryByExample(new EpisodeListInformationBean(episode));

		if (list != null) {
			if (list.size() > 0) {
				EpisodeListInformationBean obj = list.get(0);
				obj.setPurchased(1);
				obj.setIsDownload(1);
				db.store(obj);
				db.commit();
			}
		}

	}

	// update the Episode Image List
	public void updateEpisodeImageList(EpisodeInformationBean listdata) {
		// Matches on both episode id and image id; of the found entry only episodePath is
		// replaced.
		List<EpisodeInformationBean> list = db
				.queryByExample(new EpisodeInformationBean(listdata
						.getEpisodeId(), listdata.getImageId()));

		if (list != null) {
			if (list.size() > 0) {
				EpisodeInformationBean obj = list.get(0);
				obj.setEpisodePath(listdata.getEpisodePath());
				db.store(obj);
				db.commit();
			}
		}

	}

	// Delete the stored images of the episode
	public void updateEpisodeUninstall(int episode) {
		// The int becomes its decimal string, e.g. 7 becomes "7", to match stored episodeId
		// values; every matching image is deleted and one commit follows.
		List<EpisodeInformationBean> list = db
				.queryByExample(new EpisodeInformationBean(episode + ""));

		if (list != null) {
			if (list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					db.delete(list.get(i));
				}
				db.commit();
			}
		}
	}

	// set the episode available
	public void setEpisodeAvailable(String episodeId) {
		List<EpisodeListInformationBean> list = db
				.queryByExample(new EpisodeListInformationBean(episodeId,0));

		if (list != null) {
			if (list.size() > 0) {
				EpisodeListInformationBean obj = list.get(0);
				obj.setIsAvailable(1);
				db.store(obj);
				db.commit();
			}
		}
	}

	// update the download file...
	public void updateDownloadFile(String episodeId, String imageUrl,
			String path) {

		// The three-argument constructor sets episodeId and imageurl and ignores its int, and the
		// template's false isDownload is not matched, so images already downloaded are found too.
		List<EpisodeInformationBean> list = db
				.queryByExample(new EpisodeInformationBean(episodeId, imageUrl,0));

		if (list != null) {
			if (list.size() > 0) {
				EpisodeInformationBean obj = list.get(0);
				obj.setEpisodePath(path);
				obj.setDownload(true);
				db.store(obj);
				db.commit();
			}
		}

	}

}
