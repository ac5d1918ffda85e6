/*
 * Exercises the episode reader opened from the episode list: reading and bookmarking episode one,
 * downloading a bought episode, retrying after a lost server, handling a lost connection, and
 * uninstalling then reinstalling. Setup marks B2 as bought and opens the list. Each test gets the
 * intent the list started through EpisodeListTest.open and builds the reader from it with read.
 * Bookmarks are written to the database off the main thread, so checks on them wait through
 * Host.waitFor. Downloaded images are checked in zalvitix/episode_N under external storage and
 * through the image records' stored paths.
 */
package app.zalvitix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import app.zalvitix.Host;
import app.zalvitix.bean.EpisodeInformationBean;
import app.zoomable.imageview.sample.CustomViewPager;

import episodes.server.EpisodesServer;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest extends AppTest {
	private Episode_List_Activity list;

	@Before
	public void install() throws Exception {
		preferences.setLastUpdateTime(System.currentTimeMillis());
		// B2 is flagged as bought and downloadable, so tapping episode two leads to the download
		// dialog that the download helper confirms.
		database.setPurchaseEpisodeDownload("B2");
		list = Robolectric.buildActivity(Episode_List_Activity.class).setup().get();
	}

	@Test
	public void readsEpisodeOneAndReopensAtItsBookmark() throws Exception {
		Episode_Slide_Show_Activity reader = read(EpisodeListTest.open(list, 0)).get();
		CustomViewPager pager = reader.mViewPager;
		// Episode one opens with four pages and no download step.
		assertEquals(4, pager.getAdapter().getCount());
		View options = reader.findViewById(R.id.option);
		ImageView page = (ImageView) pager.getChildAt(0);
		assertTrue(page.getDrawable() != null);
		// Tapping a page shows the option bar, with uninstall enabled for this episode.
		page.performClick();
		assertEquals(View.VISIBLE, options.getVisibility());
		assertTrue(reader.findViewById(R.id.uninstall).isEnabled());

		pager.setCurrentItem(2, false);
		// Return-to-start jumps back to page 0. Leaving through the main menu from page 2 then
		// stores bookmark 2, but only after the reader finishes, so both conditions are awaited.
		reader.findViewById(R.id.return_to_start).performClick();
		assertEquals(0, pager.getCurrentItem());
		pager.setCurrentItem(2, false);
		reader.findViewById(R.id.main_menu).performClick();
		Host.waitFor(reader::isFinishing);
		Host.waitFor(() -> database.getEpisodeList().get(0).getLastEpisodePageNo() == 2);

		// The list rereads its episodes on resume, so the next open carries last_position 2 and
		// the reader starts on that page.
		list.onResume();
		Intent again = EpisodeListTest.open(list, 0);
		assertEquals(2, again.getIntExtra("last_position", 0));
		assertEquals(2, read(again).get().mViewPager.getCurrentItem());
	}

	@Test
	public void downloadsABoughtEpisodeThenShowsItsPages() throws Exception {
		Episode_Slide_Show_Activity reader = download();
		File folder = folder(2);
		// Episode two has three images, and each one becomes a file in its folder.
		assertEquals(3, folder.list().length);
		// Paths are written to the image records after the files arrive, so the test waits until
		// all three records have one. The first record then points at 02_000.png in the episode
		// folder.
		Host.waitFor(() -> paths(2) == 3);
		assertEquals(new File(folder, "02_000.png").getPath(),
				database.getEpisodeImagesList("2").get(0).getEpisodePath());

		reader.mViewPager.setCurrentItem(1, false);
		// A back press on page 1 of 3 stores bookmark 1.
		reader.onBackPressed();
		Host.waitFor(() -> database.getEpisodeList().get(1).getLastEpisodePageNo() == 1);
		list.onResume();
		reader = read(EpisodeListTest.open(list, 1)).get();
		assertEquals(1, reader.mViewPager.getCurrentItem());
		// the last page resets the bookmark
		reader.mViewPager.setCurrentItem(2, false);
		reader.onBackPressed();
		// Page 2 is the last of three, so leaving there stores 0 instead of 2.
		Host.waitFor(() -> database.getEpisodeList().get(1).getLastEpisodePageNo() == 0);
		assertTrue(reader.isFinishing());
	}

	@Test
	public void downloadsImagesSentWithNoLength() throws Exception {
		// The test server now sends images without a length, and the download must still write all
		// three files.
		server.imageLengths = false;
		download();
		assertEquals(3, folder(2).list().length);
		// each image is fetched once
		java.nio.file.Path page = new File(folder(2), "02_000.png").toPath();
		java.nio.file.attribute.FileTime written = java.nio.file.Files.getLastModifiedTime(page);
		// The modified time is unchanged after 300 ms, so the first page was not written a second
		// time in that window.
		Thread.sleep(300);
		assertEquals(written, java.nio.file.Files.getLastModifiedTime(page));
	}

	@Test
	public void aFailedImageDownloadIsRetried() throws Exception {
		// a first visit listed the images and made the folder, then lost the server
		int port = server.port();
		folder(2).mkdirs();
		// Saving the live image list before stopping the server leaves records and a folder but no
		// image files.
		database.saveEpisodeImageList(new app.parser.Parser().parseEpisodeImagesListData(
				new app.connection.NetworkCall().getEpisodeImagesList("2")));
		server.stop();

		EpisodeListTest.open(list, 1);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Episode_Slide_Show_Activity reader = read(shadowOf(app).getNextStartedActivity()).get();
		Thread.sleep(500);
		// With the server down, the download indicator is still showing after half a second.
		assertEquals(View.VISIBLE, reader.findViewById(R.id.imagesDownloaded).getVisibility());
		// Once the server is back, the reader's adapter appears with three pages, so the failed
		// fetch was tried again.
		server = new EpisodesServer(EpisodesServer.DATA, port);
		Host.waitFor(() -> reader.mViewPager.getAdapter() != null);
		assertEquals(3, reader.mViewPager.getAdapter().getCount());
	}

	@Test
	public void lostConnectionAndBackWhileLoadingAsk() throws Exception {
		// A single image record is saved and the server is stopped, so the reader stays in its
		// loading state.
		EpisodeInformationBean image = new EpisodeInformationBean("2", "1");
		image.setImageurl("https://episodes-server.example/episodes/episode_2/02_000.png");
		database.saveEpisodeImageList(java.util.Arrays.asList(image));
		server.stop();
		EpisodeListTest.open(list, 1);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Episode_Slide_Show_Activity reader = read(shadowOf(app).getNextStartedActivity()).get();

		// A back press while loading asks before leaving. The negative button keeps the reader
		// open.
		reader.onBackPressed();
		assertFalse(reader.isFinishing());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.back_key_slide_show), shadowOf(ask).getMessage());
		press(ask, DialogInterface.BUTTON_NEGATIVE);

		// A no-connectivity broadcast raises a second dialog. The test waits until the latest
		// dialog is no longer the first one, and confirming it finishes the reader.
		reader.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
		AlertDialog lost = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.internet_connection_lost), shadowOf(lost).getMessage());
		press(lost, DialogInterface.BUTTON_POSITIVE);
		assertTrue(reader.isFinishing());
	}

	@Test
	public void uninstallThenReinstall() throws Exception {
		Episode_Slide_Show_Activity reader = download();
		reader.findViewById(R.id.uninstall).performClick();
		// The reader starts the uninstall screen for a result, and its intent is replayed into
		// Uninstall_Activity.
		Intent uninstallIntent = shadowOf(reader).getNextStartedActivityForResult().intent;
		Uninstall_Activity uninstall = Robolectric.buildActivity(Uninstall_Activity.class,
				uninstallIntent).setup().get();
		uninstall.findViewById(R.id.unistall_episode).performClick();
		press(Host.waitForAlert("Episode Two has been uninstalled successfully."),
				DialogInterface.BUTTON_POSITIVE);
		// Uninstalling deletes the folder and the image records, flags the episode, resets its
		// bookmark and returns RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(uninstall).getResultCode());
		assertFalse(folder(2).exists());
		assertNull(database.getEpisodeImagesList("2"));
		assertTrue(database.getEpisodeList().get(1).isUninstall());
		assertEquals(0, database.getEpisodeList().get(1).getLastEpisodePageNo());
		// Handing RESULT_OK back to the reader makes it finish.
		shadowOf(reader).receiveResult(uninstallIntent, Activity.RESULT_OK, null);
		assertTrue(reader.isFinishing());

		list.onResume();
		// After the resume, the uninstalled episode opens the reinstall screen.
		Intent reinstallIntent = EpisodeListTest.open(list, 1);
		Reintsall_Episode_Activity reinstall = Robolectric.buildActivity(
				Reintsall_Episode_Activity.class, reinstallIntent).setup().get();
		reinstall.findViewById(R.id.price).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Host.waitFor(reinstall::isFinishing);
		// Reinstalling records episode 2 among the server's local deletes for this device and
		// clears the uninstall flag.
		assertTrue(server.localDeletes(preferences.getUDID()).contains("2"));
		assertFalse(database.getEpisodeList().get(1).isUninstall());
		reader = read(shadowOf(app).getNextStartedActivity()).get();
		// reader is reassigned in this method, so the lambda needs this effectively final copy.
		Episode_Slide_Show_Activity downloading = reader;
		Host.waitFor(() -> downloading.mViewPager.getAdapter() != null);
		assertEquals(3, folder(2).list().length);
	}

	@Test
	public void reinstallsEpisodeOneFromAssets() throws Exception {
		Episode_Slide_Show_Activity reader = read(EpisodeListTest.open(list, 0)).get();
		reader.findViewById(R.id.uninstall).performClick();
		Intent uninstallIntent = shadowOf(reader).getNextStartedActivityForResult().intent;
		Uninstall_Activity uninstall = Robolectric.buildActivity(Uninstall_Activity.class,
				uninstallIntent).setup().get();
		uninstall.findViewById(R.id.unistall_episode).performClick();
		Host.waitForAlert("Episode One has been uninstalled successfully.");
		// Uninstalling episode one is tracked by a preference flag, which reinstalling clears.
		assertTrue(preferences.getFirstEpisodeUninstall());

		Intent reinstallIntent = EpisodeListTest.open(list, 0);
		assertEquals(Reintsall_Episode_Activity.class.getName(), reinstallIntent.getComponent().getClassName());
		Reintsall_Episode_Activity reinstall = Robolectric.buildActivity(
				Reintsall_Episode_Activity.class, reinstallIntent).setup().get();
		reinstall.findViewById(R.id.price).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Host.waitFor(reinstall::isFinishing);
		assertFalse(preferences.getFirstEpisodeUninstall());
		Intent readerIntent = shadowOf(app).getNextStartedActivity();
		// The reader started after reinstalling is told "reinstall" rather than a chapter number.
		assertEquals("reinstall", readerIntent.getStringExtra("chapter_no"));
		Episode_Slide_Show_Activity reinstalled = read(readerIntent).get();
		assertEquals(View.VISIBLE, reinstalled.findViewById(R.id.imagesDownloaded).getVisibility());
		// The indicator is shown at first. The four pages are there only once the main looper's
		// clock has moved four seconds.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
		assertEquals(4, reinstalled.mViewPager.getAdapter().getCount());
	}

	private Episode_Slide_Show_Activity download() throws Exception {
		EpisodeListTest.open(list, 1);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Episode_Slide_Show_Activity reader = read(shadowOf(app).getNextStartedActivity()).get();
		// The reader opens with no adapter. It gets one holding three pages once the images have
		// arrived.
		assertNull(reader.mViewPager.getAdapter());
		Host.waitFor(() -> reader.mViewPager.getAdapter() != null);
		assertEquals(3, reader.mViewPager.getAdapter().getCount());
		return reader;
	}

	/**
	 * Idling the main looper after the click lets the button's handler and any work it posts run
	 * before the caller asserts. Other test classes use this helper too.
	 */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static ActivityController<Episode_Slide_Show_Activity> read(Intent intent) {
		return Robolectric.buildActivity(Episode_Slide_Show_Activity.class, intent).setup();
	}

	private static File folder(int episode) {
		return new File(Environment.getExternalStorageDirectory(), "zalvitix/episode_" + episode);
	}

	/**
	 * Counts the image records that have a stored path, treating the null returned for an episode
	 * with no records as zero. For example, three records with two paths give 2.
	 */
	private int paths(int episode) {
		List<EpisodeInformationBean> images = database.getEpisodeImagesList("" + episode);
		int count = 0;
		for (EpisodeInformationBean image : images == null ? new java.util.ArrayList<EpisodeInformationBean>() : images)
			if (image.getEpisodePath() != null)
				count++;
		return count;
	}
}
