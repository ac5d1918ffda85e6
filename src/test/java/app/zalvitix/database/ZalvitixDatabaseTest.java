/*
 * Tests ZalvitixDatabase against a fresh app from Host.install, seeded with episodes titled B1 to
 * B3, named "Episode n" and with ids 1 to 3. Some writes find their row by title (bookmark,
 * uninstall, purchase) and others by episode id (list updates, availability). Image records are
 * found by episode and image id or by episode and URL, and uninstalling drops one episode's
 * records. A final test clears the static connection to prove the records come back from storage.
 */
package app.zalvitix.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.zalvitix.Host;
import app.zalvitix.bean.EpisodeInformationBean;
import app.zalvitix.bean.EpisodeListInformationBean;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZalvitixDatabaseTest {
	private Application app;
	private ZalvitixDatabase database;

	@Before
	public void open() throws Exception {
		app = Host.install();
		database = new ZalvitixDatabase(app);
		List<EpisodeListInformationBean> episodes = new ArrayList<EpisodeListInformationBean>();
		for (int i = 1; i <= 3; i++)
			episodes.add(new EpisodeListInformationBean("B" + i, "Episode " + i, "" + i));
		database.saveEpisodeList(episodes);
	}

	@Test
	public void marksLandOnTheEpisodeNamedByTitle() {
		// Each setter changes only the row with the given title. The other rows keep a bookmark of
		// 0 and are not purchased.
		database.setBookMarkForEpisode("B2", 5);
		database.setEpisodeUnintsall("B3", true);
		database.setPurchaseEpisodeDownload("B2");
		List<EpisodeListInformationBean> list = database.getEpisodeList();
		assertEquals(Arrays.asList(0, 5, 0), Arrays.asList(list.get(0).getLastEpisodePageNo(),
				list.get(1).getLastEpisodePageNo(), list.get(2).getLastEpisodePageNo()));
		assertTrue(list.get(2).isUninstall());
		assertFalse(list.get(1).isUninstall());
		assertEquals(1, list.get(1).isPurchased());
		// Marking a purchase for download sets both the purchased and the download flags.
		assertEquals(1, list.get(1).getIsDownload());
		assertEquals(0, list.get(0).isPurchased() + list.get(2).isPurchased());
	}

	@Test
	public void updateEpisodeListMatchesByEpisodeId() {
		EpisodeListInformationBean fromServer = new EpisodeListInformationBean();
		fromServer.setEpisodeId("3");
		fromServer.setEpisodeTitle("B3");
		fromServer.setIsAvailable(1);
		fromServer.setPurchased(1);
		// The server bean carries only id, title and flags. Matching on id 3 updates that row and
		// keeps its stored name, "Episode 3".
		database.updateEpisodeList(Arrays.asList(fromServer));
		database.setEpisodeAvailable("2");
		List<EpisodeListInformationBean> list = database.getEpisodeList();
		assertEquals(3, list.size());
		// Only episode 1 stays unavailable: episode 2 is set by id and episode 3 by the update.
		assertEquals(Arrays.asList(0, 1, 1), Arrays.asList(list.get(0).getIsAvailable(),
				list.get(1).getIsAvailable(), list.get(2).getIsAvailable()));
		assertEquals(1, list.get(2).isPurchased());
		assertEquals("Episode 3", list.get(2).getEpisodeName());
	}

	@Test
	public void imageRecordsAreFoundByEpisodeImageAndUrl() {
		database.saveEpisodeImageList(Arrays.asList(image("2", "1"), image("2", "2"), image("3", "1")));
		assertEquals(2, database.getEpisodeImagesList("2").size());
		// An episode with no image records gives null rather than an empty list.
		assertNull(database.getEpisodeImagesList("4"));

		// This update finds the record by episode 2 and image 2. The next one finds it by episode
		// 3 and its URL, and also sets the download flag.
		database.updateEpisodeImageList(withPath(image("2", "2"), "/sd/p2.png"));
		database.updateDownloadFile("3", "http://host/3_1.png", "/sd/3_1.png");
		// Records come back in image order, and image 1 has no path.
		assertEquals(Arrays.asList(null, "/sd/p2.png"), paths(database.getEpisodeImagesList("2")));
		assertTrue(database.getEpisodeImagesList("3").get(0).isDownload());
		assertEquals("/sd/3_1.png", database.getEpisodeImagesList("3").get(0).getEpisodePath());

		// Uninstalling episode 2 removes only its image records, leaving episode 3's one record.
		database.updateEpisodeUninstall(2);
		assertNull(database.getEpisodeImagesList("2"));
		assertEquals(1, database.getEpisodeImagesList("3").size());
	}

	@Test
	public void recordsSurviveReopeningTheFile() throws Exception {
		database.setBookMarkForEpisode("B1", 7);
		database.saveEpisodeImageList(Arrays.asList(withPath(image("2", "1"), "/sd/p1.png")));
		Field db = ZalvitixDatabase.class.getDeclaredField("db");
		db.setAccessible(true);
		// Clearing the static connection makes the next constructor open the file again, so the
		// reads below come from storage.
		db.set(null, null);

		ZalvitixDatabase reopened = new ZalvitixDatabase(app);
		List<EpisodeListInformationBean> list = reopened.getEpisodeList();
		assertEquals(Arrays.asList("B1", "B2", "B3"), Arrays.asList(list.get(0).getEpisodeTitle(),
				list.get(1).getEpisodeTitle(), list.get(2).getEpisodeTitle()));
		assertEquals(7, list.get(0).getLastEpisodePageNo());
		assertEquals("/sd/p1.png", reopened.getEpisodeImagesList("2").get(0).getEpisodePath());
		reopened.setBookMarkForEpisode("B1", 8);
		// A bookmark write after reopening still changes one row and adds none.
		assertEquals(1, reopened.getEpisodeList().stream().filter(e -> e.getLastEpisodePageNo() == 8).count());
		assertEquals(3, reopened.getEpisodeList().size());
	}

	private static EpisodeInformationBean image(String episode, String imageId) {
		EpisodeInformationBean image = new EpisodeInformationBean(episode, imageId);
		image.setImageurl("http://host/" + episode + "_" + imageId + ".png");
		return image;
	}

	private static EpisodeInformationBean withPath(EpisodeInformationBean image, String path) {
		image.setEpisodePath(path);
		return image;
	}

	/**
	 * Keeps list order and null paths, so records without a path show up in the comparison.
	 */
	private static List<String> paths(List<EpisodeInformationBean> images) {
		List<String> paths = new ArrayList<String>();
		for (EpisodeInformationBean image : images)
			paths.add(image.getEpisodePath());
		return paths;
	}
}
