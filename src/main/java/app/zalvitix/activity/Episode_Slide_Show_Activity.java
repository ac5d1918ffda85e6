/*
 * Shows an episode's pages in a swipeable pager, built either from file paths passed in the
 * launching intent (episode 1) or from image records kept in the database. Records with no local
 * path are downloaded into an episode folder on external storage. Missing records are first
 * fetched from the server, parsed and saved. Worker threads claim entries in imagedownLoad by
 * marking them "waiting", download them with downloadImg and mark them "yes", while a Timer polls
 * until none are pending and then builds the pager and writes the local paths back. The shared
 * isUninstall flag stops every worker, and the current page is stored as a bookmark on pause, on
 * back and from the main menu.
 */
package app.zalvitix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.zalvitix.R;
import app.zalvitix.bean.EpisodeInformationBean;
import app.zalvitix.constant.Constant;
import app.zalvitix.database.ZalvitixDatabase;
import app.zalvitix.helper.CheckInternetConnectionHelper;
import app.zalvitix.helper.ReleaseRootBitmap;
import app.connection.NetworkCall;
import app.parser.Parser;
import app.zoomable.imageview.sample.CustomViewPager;
import app.zoomable.imageview.sample.SamplePagerAdapter;

import com.facebook.Settings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens both to clicks on the overlay and menu buttons and to page changes of the pager.
 */
public class Episode_Slide_Show_Activity extends Activity implements
		View.OnClickListener, ViewPager.OnPageChangeListener {
	public CustomViewPager mViewPager;
	private Animation fadeOut;
	private ImageView tempImage;
	private Button return_to_start, uninstall, shared;
	private LinearLayout optionLayout, progressBar;
	private Animation fadeIn;
	private Handler handler;
	private Dialog dialog;
	private BroadcastReceiver mConnectionReceiver;
	/**
	 * isNetworkCheck keeps the lost-connection dialog from being opened twice; isBack becomes true
	 * once the pager is built, and from then on back leaves at once and bookmarks are saved.
	 */
	private boolean isNetworkCheck, isBack;
	/**
	 * Polls download progress; every exit path cancels it and sets it to null so no stale task
	 * builds the pager later.
	 */
	private Timer recieverTimer;
	private CheckInternetConnectionHelper internetConnection;
	/**
	 * Read by the download threads on each buffer read: once true, downloadImg stops writing and
	 * the workers return.
	 */
	public boolean isUninstall;
	/**
	 * A partial wake lock keeps the CPU running while pages download; it is acquired in onCreate
	 * and released in onDestroy.
	 */
	private PowerManager.WakeLock wakeLock;
	/**
	 * lastbookMark is the page index the pager opens on.
	 */
	private int episodeNo, lastbookMark;
	private Button main_menu;
	private ArrayList<String> filePath = new ArrayList<String>();
	private ZalvitixDatabase database;
	private List<EpisodeInformationBean> listEpisodeImg = new ArrayList<EpisodeInformationBean>();
	/**
	 * Feeds both the pager adapter and the downloads; index i here matches index i in
	 * imagedownLoad.
	 */
	public List<EpisodeInformationBean> listData = new ArrayList<EpisodeInformationBean>();
	// per-image download state: "no", "waiting" or "yes"
	private ArrayList<String> imagedownLoad = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.episode_slide_show_activity);
		optionLayout = (LinearLayout) findViewById(R.id.option);
		main_menu = (Button) findViewById(R.id.main_menu);
		tempImage = (ImageView) findViewById(R.id.temp_img);
		return_to_start = (Button) findViewById(R.id.return_to_start);
		progressBar = (LinearLayout) findViewById(R.id.imagesDownloaded);
		uninstall = (Button) findViewById(R.id.uninstall);
		shared = (Button) findViewById(R.id.shared);
		mViewPager = (CustomViewPager) findViewById(R.id.viewer);
		filePath = getIntent().getStringArrayListExtra("comics_path");
		episodeNo = getIntent().getExtras().getInt("episode_no");
		// The saved bookmark from the caller; the pager jumps to it once it is built.
		lastbookMark = getIntent().getExtras().getInt("last_position");
		internetConnection = new CheckInternetConnectionHelper(this);
		database = new ZalvitixDatabase(getApplicationContext());
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
		fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_anim);
		fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_anim);
		wakeLock.acquire();
		// Reacts to connectivity changes for as long as the activity lives; it is unregistered in
		// onDestroy.
		mConnectionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				boolean noConnectivity = intent.getBooleanExtra(
						ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				if (noConnectivity) {
					progressBar.setVisibility(View.GONE);
					// The dialog appears only while some page is still pending and none is already
					// showing; once the pager is built from stored pages the state list is
					// cleared, so a drop no longer interrupts.
					if ((imagedownLoad.contains("no") || imagedownLoad.contains("waiting")) && !isNetworkCheck) {
						isNetworkCheck = true;
						intenetNotAvailableDialog();
					}
				} else {
					// On reconnection only a dialog that is still showing is dismissed, and
					// isNetworkCheck is reset so a later drop can warn again.
					if (dialog != null) {
						progressBar.setVisibility(View.VISIBLE);
						dialog.dismiss();
						isNetworkCheck = false;
						dialog = null;
					}
				}
				
			}
		};
		registerReceiver(
				mConnectionReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		main_menu.setOnClickListener(this);
		return_to_start.setOnClickListener(this);
		uninstall.setOnClickListener(this);
		shared.setOnClickListener(this);
		tempImage.setOnClickListener(this);

		// Episode 1 pages come from the intent paths; a "reinstall" chapter value delays building
		// the pager through episodeInstall.
		if (episodeNo == 1) {
			if (getIntent().getExtras().getString("chapter_no")
					.equalsIgnoreCase("reinstall")) {
				progressBar.setVisibility(View.VISIBLE);
				episodeInstall();
			} else {
				isBack = true;
				tempImage.setVisibility(View.GONE);
				SamplePagerAdapter pagerAdapter = new SamplePagerAdapter(
						filePath, episodeNo);
				main_menu.setTag(null);
				mViewPager.setOffscreenPageLimit(3);
				mViewPager.setAdapter(pagerAdapter);
				mViewPager.setOnPageChangeListener(this);
				mViewPager.setCurrentItem(lastbookMark, true);
				mViewPager.setOnClickListener(this);
			}

		} else {
			// A null result means no records are stored yet for this episode, so the list must be
			// fetched from the server.
			listEpisodeImg = database.getEpisodeImagesList(""
					+ episodeNo);
			if (listEpisodeImg != null) {
				listData.clear();

				for (int i = 0; i < listEpisodeImg.size(); i++) {
					// A record without a local path has not been downloaded.
					if (listEpisodeImg.get(i).getEpisodePath() == null) {
						imagedownLoad.add("no");
					} else {
						imagedownLoad.add("yes");
					}
					listData.add(listEpisodeImg.get(i));
				}
				// Every page is local: the pager is built at once and the state list is cleared so
				// the connection receiver sees nothing pending.
				if (!imagedownLoad.contains("no")) {
					main_menu.setTag(null);
					SamplePagerAdapter pagerAdapter = new SamplePagerAdapter(
							listData, episodeNo, 0);
					mViewPager.setOffscreenPageLimit(3);
					mViewPager.setAdapter(pagerAdapter);
					mViewPager.setOnPageChangeListener(this);
					mViewPager.setCurrentItem(lastbookMark, true);
					tempImage.setVisibility(View.GONE);
					isBack = true;
					imagedownLoad.clear();
				} else {
					progressBar.setVisibility(View.VISIBLE);
					// With no network at this point no download is started here.
					if (internetConnection.isNetworkAvailable()) {
						downloadImagesFromServer(false);
					}
				}

			} else {
				if (internetConnection.isNetworkAvailable()) {
					progressBar.setVisibility(View.VISIBLE);
					getEpisodeImagesList(""
							+ episodeNo);
					// The folder matches the one downloadImg writes to and the one handed to the
					// uninstall screen.
					File sampleDir = new File(Environment
							.getExternalStorageDirectory()
							+ "/"
							+ "zalvitix"
							+ "/"
							+ "episode_"
							+ episodeNo);
					if (!(sampleDir.exists() && sampleDir.isDirectory())) {
						sampleDir.mkdirs();
					}
				}
			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Settings.publishInstallAsync(getApplicationContext(),
				Constant.FACEBOOK_APPID);
	}

	public void onClick(View v) {
		if (v.equals(main_menu)) {
			if (main_menu.getTag() != null) {
				backKeyPressDialog();
				optionLayout.setVisibility(View.GONE);
			} else {
				// The page index is read on the UI thread before the background write starts.
				final int pos = mViewPager.getCurrentItem();
				new Thread() {
					@Override
					public void run() {
						// Position 109 for episode 1, or the last listData index otherwise, stores
						// 0 instead of the position; e.g. episode 3 with 20 entries stores 0 at
						// page 19 and 7 at page 7, under key "B3".
						if (episodeNo == 1) {
							if (pos == 109)
								database.setBookMarkForEpisode("B" + episodeNo,
										0);
							else
								database.setBookMarkForEpisode("B" + episodeNo,
										pos);
						} else {
							if (pos == listData.size() - 1)
								database.setBookMarkForEpisode("B" + episodeNo,
										0);
							else
								database.setBookMarkForEpisode("B" + episodeNo,
										pos);
						}
						// finish runs only after the bookmark write, back on the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								optionLayout.setVisibility(View.GONE);
								finish();
							}
						});
					}
				}.start();
			}
		} else if (v.equals(return_to_start)) {
			mViewPager.setCurrentItem(0, false);
			optionLayout.setVisibility(View.GONE);
		} else if (v.equals(uninstall)) {
			optionLayout.setVisibility(View.GONE);
			Intent intent = new Intent(Episode_Slide_Show_Activity.this,
					Uninstall_Activity.class);
			intent.putExtra("directory_name", Environment
					.getExternalStorageDirectory()
					+ "/"
					+ "zalvitix"
					+ "/"
					+ "episode_" + episodeNo);
			intent.putExtra("episode", episodeNo);
			// Request code 100 is the one onActivityResult checks.
			startActivityForResult(intent, 100);
		} else if (v.equals(shared)) {
			Intent intent = new Intent(Episode_Slide_Show_Activity.this,
					LandScape_Option_Share_Screen_Activity.class);
			intent.putExtra("episodeNo", episodeNo);
			startActivity(intent);
			optionLayout.setVisibility(View.GONE);
		} else if (v.equals(tempImage)) {
			if (optionLayout.getVisibility() == View.VISIBLE) {
				optionLayout.startAnimation(fadeOut);
				optionLayout.setVisibility(View.GONE);
			} else {
				optionLayout.startAnimation(fadeIn);
				optionLayout.setVisibility(View.VISIBLE);
			}
			return_to_start.setEnabled(false);
			uninstall.setEnabled(false);
			shared.setEnabled(false);
			return_to_start.setTextColor(getResources().getColor(
					R.color.light_gray));
			uninstall.setTextColor(getResources().getColor(R.color.light_gray));
			shared.setTextColor(getResources().getColor(R.color.light_gray));
			main_menu.setTag("back");
		} else if (v.equals(optionLayout)) {

		}
	}

	@SuppressWarnings("deprecation")
	private void episodeInstall() {
		// The pager is built 4000 ms later from the intent paths, with the progress view shown in
		// the meantime.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				isBack = true;
				tempImage.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				main_menu.setTag(null);
				SamplePagerAdapter pagerAdapter = new SamplePagerAdapter(
						filePath, episodeNo);
				mViewPager.setOffscreenPageLimit(3);
				mViewPager.setAdapter(pagerAdapter);
				mViewPager.setOnPageChangeListener(Episode_Slide_Show_Activity.this);
				mViewPager.setCurrentItem(lastbookMark, true);
			}
		}, 4000);
	}

	/**
	 * When opening, undoes the greying that the tempImage branch applies and enables the three
	 * option buttons again.
	 */
	public void showOpton() {

		if (optionLayout.getVisibility() == View.VISIBLE) {
			optionLayout.startAnimation(fadeOut);
			optionLayout.setVisibility(View.GONE);
		} else {
			return_to_start.setTextColor(getResources().getColor(
					R.drawable.text_color_selector));
			uninstall.setTextColor(getResources().getColor(
					R.drawable.text_color_selector));
			shared.setTextColor(getResources().getColor(
					R.drawable.text_color_selector));

			return_to_start.setEnabled(true);
			uninstall.setEnabled(true);
			shared.setEnabled(true);
			optionLayout.startAnimation(fadeIn);
			optionLayout.setVisibility(View.VISIBLE);
		}
	}

	public void hideOption() {
		if (optionLayout.getVisibility() == View.VISIBLE) {
			optionLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only a built pager gives a meaningful position, so an unfinished download never
		// overwrites the stored bookmark.
		if (isBack) {
			final int pos = mViewPager.getCurrentItem();
			new Thread() {
				@Override
				public void run() {
					if (pos == (episodeNo == 1 ? 109 : listData.size() - 1))
						database.setBookMarkForEpisode("B" + episodeNo, 0);
					else
						database.setBookMarkForEpisode("B" + episodeNo, pos);
				}
			}.start();
		}
	}

	@Override
	public void onBackPressed() {
		// Before the pager exists, back asks for confirmation instead of leaving.
		if (isBack) {
			super.onBackPressed();
			final int pos = mViewPager.getCurrentItem();
			new Thread() {
				@Override
				public void run() {
					if (pos == (episodeNo == 1 ? 109 : listData.size() - 1))
						database.setBookMarkForEpisode("B" + episodeNo, 0);
					else
						database.setBookMarkForEpisode("B" + episodeNo, pos);
				}
			}.start();
			if (recieverTimer != null) {
				recieverTimer.purge();
				recieverTimer.cancel();
				recieverTimer = null;
			}
		} else {
			backKeyPressDialog();
		}
	}

	@Override
	protected void onDestroy() {
		// Undoes everything onCreate and the downloads set up: receiver, bitmaps under the root
		// layout, wake lock and polling timer.
		unregisterReceiver(mConnectionReceiver);
		ViewGroup view = (ViewGroup) findViewById(R.id.relativeLayoutparent);
		ReleaseRootBitmap release = new ReleaseRootBitmap();
		release.unbindDrawables(view);
		if (wakeLock != null)
			wakeLock.release();
		if (recieverTimer != null)
			recieverTimer.cancel();
		super.onDestroy();
	}

	public void onPageScrollStateChanged(int state) {
		hideOption();

	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	public void onPageSelected(int position) {

	}

	private void getEpisodeImagesList(final String episodeId) {
		// Created on the UI thread, so handleMessage touches views safely after the worker thread
		// posts its status string.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// The worker sends exactly one of "success", "parsing_error" or "network_error".
				if (msg.obj.toString().equalsIgnoreCase("parsing_error")) {
					Toast.makeText(Episode_Slide_Show_Activity.this, getResources().getString(R.string.parsing_error), Toast.LENGTH_SHORT).show();
				} else if (msg.obj.toString().equalsIgnoreCase("network_error")) {
					intenetNotAvailableDialog();
				} else {
					downloadImagesFromServer(true);
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				String response = null;
				try {
					NetworkCall calls = new NetworkCall(Episode_Slide_Show_Activity.this);
					response = calls.getEpisodeImagesList(episodeId);
					if (response != null) {
						Parser parser = new Parser(
								Episode_Slide_Show_Activity.this);
						// listData is replaced by the parsed list, which is also saved to the
						// database before the success message is sent.
						listData = parser.parseEpisodeImagesListData(response);
						if (listData != null) {
							database.saveEpisodeImageList(listData);
							msg.obj = "success";
						} else {
							msg.obj = "parsing_error";
						}
					} else {
						msg.obj = "network_error";
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception, not only a failed request, is reported as a network error and
					// opens the lost-connection dialog.
					msg.obj = "network_error";
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Writes each entry, including any local path set by downloadImg, back to the database on a
	 * background thread; failures are only printed.
	 */
	private void setEpisodeImageListLocalPath() {
		new Thread() {
			@Override
			public void run() {
				try {
					for (int i = 0; i < listData.size(); i++) {
						database.updateEpisodeImageList(listData.get(i));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A confirmed uninstall raises isUninstall so running downloads stop, then closes the
		// screen.
		if (resultCode == Activity.RESULT_OK && requestCode == 100) {
			isUninstall = true;
			finish();
		}
	}

	/**
	 * Replaces any earlier timer. The first check runs after (size + 2) * 300 ms, then every 5000
	 * ms; with 20 pages the first check is at 6600 ms. When no entry is "no" or "waiting", the
	 * pager is built, local paths are saved and the timer stops itself.
	 */
	private void checkImageDownload(int size) {
		if (recieverTimer != null) {
			recieverTimer.purge();
			recieverTimer.cancel();
			recieverTimer = null;
		}
		recieverTimer = new Timer();
		recieverTimer.schedule(new TimerTask() {
			public void run() {
				if (!imagedownLoad.contains("no")
						&& !imagedownLoad.contains("waiting")) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisibility(View.GONE);
							main_menu.setTag(null);
							SamplePagerAdapter pagerAdapter = new SamplePagerAdapter(
									listData, episodeNo, 0);
							mViewPager.setOffscreenPageLimit(3);
							mViewPager.setAdapter(pagerAdapter);
							mViewPager.setOnPageChangeListener(Episode_Slide_Show_Activity.this);
							mViewPager.setCurrentItem(lastbookMark, true);
							tempImage.setVisibility(View.GONE);
							setEpisodeImageListLocalPath();
							main_menu.setTag(null);
							isBack = true;
							if (recieverTimer != null) {
								recieverTimer.purge();
								recieverTimer.cancel();
								recieverTimer = null;
							}
						}
					});
				}

			}
		}, ((size + 2) * 300), 5000);
	}

	/**
	 * Yes stops the workers, saves the paths gathered so far and closes; No only re-enables the
	 * option buttons.
	 */
	private void backKeyPressDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog
				.setMessage(getResources().getString(R.string.back_key_slide_show));
		alertDialog.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						isUninstall = true;
						setEpisodeImageListLocalPath();
						if (recieverTimer != null) {
							recieverTimer.purge();
							recieverTimer.cancel();
							recieverTimer = null;
						}
						finish();
					}
				});
		alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				return_to_start.setEnabled(true);
				uninstall.setEnabled(true);
				shared.setEnabled(true);
			}
		});
		alertDialog.show();
	}

	/**
	 * The shown dialog is kept in a field so the connection receiver can dismiss it when the
	 * network returns.
	 */
	private void intenetNotAvailableDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(getResources().getString(R.string.internet_connection_lost));
		alertDialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						isNetworkCheck = true;
						isUninstall = true;
						setEpisodeImageListLocalPath();
						if (recieverTimer != null) {
							recieverTimer.purge();
							recieverTimer.cancel();
							recieverTimer = null;
						}
						finish();
					}
				});
		dialog = alertDialog.show();
	}

	/**
	 * With a freshly fetched list every entry starts as "no" and 15 workers start; otherwise,
	 * fewer than 10 missing pages start that many workers and 10 or more start 15. Each worker
	 * claims entries itself, so e.g. 4 missing pages give 4 workers and a first check after 1800
	 * ms.
	 */
	private void downloadImagesFromServer(boolean from) {
		if (from) {
			imagedownLoad.clear();
			for (int i = 0; i < listData.size(); i++) {
				imagedownLoad.add("no");
			}
			for (int i = 0; i < 15; i++) {
				downloadImageInThread(i, true);
			}
			checkImageDownload(listData.size());
		} else {
			int count = Collections.frequency(imagedownLoad, "no");
			if (count < 10) {
				for (int i = 0; i < count; i++) {
					downloadImageInThread(imagedownLoad.indexOf("no"), false);
				}
			} else {
				for (int i = 0; i < 15; i++) {
					downloadImageInThread(imagedownLoad.indexOf("no"), false);
				}
			}
			checkImageDownload(count);
		}
	}

	/**
	 * Returns true only when the bytes written equal the reported content length, or when the
	 * server reports none. Any other outcome returns false, and the calling worker retries the
	 * same position.
	 */
	private boolean downloadImg(int pos, boolean from) {
		try {
			String url = listData.get(pos).getImageurl();
			// The substring keeps the leading slash, so it joins the episode folder directly:
			// ".../img/p7.jpg" gives "/p7.jpg" and then ".../zalvitix/episode_3/p7.jpg".
			String filename = url.substring(url.lastIndexOf("/"), url.length());
			String filePath = Environment.getExternalStorageDirectory() + "/"
					+ "zalvitix" + "/" + "episode_" + episodeNo + filename;
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			conn.setConnectTimeout(999999999);
			conn.connect();
			// -1 when the server sends no length; the check below accepts that case.
			int file_size = conn.getContentLength();
			InputStream input = new BufferedInputStream(aURL.openStream());
			File file_receive = new File(filePath);
			OutputStream output_receive = new FileOutputStream(file_receive);
			byte[] data = new byte[1024];
			int count;
			// The loop stops early once isUninstall is set; the path and "yes" state are then not
			// recorded.
			while ((count = input.read(data)) != -1) {
				if (isUninstall) {
					break;
				}
				output_receive.write(data, 0, count);
			}
			if (!isUninstall) {
				// The entry is marked "yes" before the size check, so a length mismatch leaves it
				// "yes" while the worker downloads it again.
				listData.get(pos).setEpisodePath(filePath);
				listData.get(pos).setDownload(true);
				imagedownLoad.set(pos, "yes");
			}
			output_receive.flush();
			output_receive.close();
			input.close();
			if (file_size == -1 || file_size == file_receive.length()) {
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
			// The entry stays claimed by this worker, which retries it.
			if (imagedownLoad.size() >= pos)
				imagedownLoad.set(pos, "waiting");
			listData.get(pos).setDownload(false);

		}
		return false;
	}

	/**
	 * Each worker loops, claiming the first "no" entry and retrying downloadImg on it until it
	 * succeeds or isUninstall is set, and returns when none is left.
	 */
	private void downloadImageInThread(final int pos, final boolean isFirst) {
		new Thread() {
			@Override
			public void run() {
				try {
					int lastpos;
					while (imagedownLoad.indexOf("no") != -1) {
						// The index is looked up again inside the lock because another worker may
						// claim the same entry between the loop check and here; marking it
						// "waiting" under the lock gives each entry to one worker.
						synchronized (imagedownLoad) {
							lastpos = imagedownLoad.indexOf("no");
							if (lastpos == -1)
								return;
							imagedownLoad.set(lastpos, "waiting");
						}
						boolean val = false;
						while (!val && !isUninstall)
							val = downloadImg(lastpos, true);
						if (isUninstall)
							return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
