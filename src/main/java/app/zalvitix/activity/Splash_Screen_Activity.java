/*
 * Runs startup setup and then opens Episode_List_Activity after a three-second delay. onCreate
 * relaxes the StrictMode thread policy, creates the zalvitix folder on external storage, checks
 * for a Google account and registers with GCM. When the first-time flag reads false, it also
 * deletes the db4o file and the zalvitix folder, seeds 20 default episodes on a worker thread and
 * stores the episode total and device id. A Timer then starts the list screen with
 * "comeFrom"="splash" and finishes; Back is ignored meanwhile.
 */
package app.zalvitix.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import app.zalvitix.R;
import app.zalvitix.bean.EpisodeListInformationBean;
import app.zalvitix.constant.Constant;
import app.zalvitix.database.ZalvitixDatabase;
import app.zalvitix.helper.HelperClass;
import app.zalvitix.helper.ReleaseRootBitmap;
import app.zalvitix.sharedprefernce.SharedPreference;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Splash_Screen_Activity extends Activity {
	private ZalvitixDatabase database;
	private SharedPreference sharedPreference;
	private String deviceId;
	/**
	 * Delay in milliseconds before the episode list opens.
	 */
	private final long SPLASH_TIMING = 3000;
	private Timer my_timer;
	private List<EpisodeListInformationBean> listBean = new ArrayList<EpisodeListInformationBean>();

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen_activity);

		// Lets main-thread disk and network work run without StrictMode penalties on API levels
		// above 9.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		createDir();
		getGoogleaccount();
		callForGCMRegistration();

		sharedPreference = new SharedPreference(this);

		if (!sharedPreference.getFirstTime()) {
			File fileDatabase = new File(Environment
					.getExternalStorageDirectory() + "/zalvitix.db4o");
			if (fileDatabase.isFile()) {
				fileDatabase.delete();
			}
		}

		database = new ZalvitixDatabase(this);

		// Get device udid
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId can return null, for example on devices without telephony, so ANDROID_ID is
		// the fallback.
		deviceId = telephonyManager.getDeviceId();

		if (deviceId == null) {
			deviceId = Settings.Secure.getString(this.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}

		if (!sharedPreference.getFirstTime()) 
		{
			File filename = new File(Environment.getExternalStorageDirectory()
					+ "/zalvitix");
			deleteDirectory(filename);

			// Seeding runs on its own thread, so the preference writes below and the timer do not
			// wait for the list to be saved.
			saveDefaultEpisode();
			sharedPreference.setTotalEpisode(8);
			sharedPreference.setUDID(deviceId);
		}

		my_timer = new Timer();
		// run() executes on the Timer's thread, not the main thread.
		my_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Intent intent = new Intent(Splash_Screen_Activity.this,
						Episode_List_Activity.class);
				intent.putExtra("comeFrom", "splash");
				startActivity(intent);
				finish();
			}
		}, SPLASH_TIMING);
	}

	/**
	 * Returns true at the first account of type "com.google". Otherwise it opens sync settings
	 * with request code 1 and returns false; onCreate ignores the return value.
	 */
	private boolean getGoogleaccount() {
		boolean isGmailAccount = true;

		AccountManager manager = (AccountManager) this
				.getSystemService(ACCOUNT_SERVICE);
		Account[] list = manager.getAccounts();

		for (Account account : list) {
			if (account.type.equalsIgnoreCase("com.google")) {
				return isGmailAccount;
			}
		}

		startActivityForResult(new Intent(Settings.ACTION_SYNC_SETTINGS), 1);
		isGmailAccount = false;

		return isGmailAccount;
	}

	private void callForGCMRegistration() {
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);

		// An empty id means this device is not registered yet.
		final String regId = GCMRegistrar.getRegistrationId(this);

		if (regId.equals("")) {
			// Registers the device if it has no registration id yet.
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			Constant.DEVICE_ID = regId;
		} else {
			Constant.DEVICE_ID = regId;
		}
	}

	@Override
	protected void onDestroy() {
		// Releases drawables under the root layout before super.onDestroy so their bitmaps can be
		// freed.
		ViewGroup view = (ViewGroup) findViewById(R.id.relativeLayoutparent);
		ReleaseRootBitmap release = new ReleaseRootBitmap();
		release.unbindDrawables(view);
		super.onDestroy();
	}

	private void createDir() {
		File filename = new File(Environment.getExternalStorageDirectory()
				+ "/zalvitix");

		// mkdir creates only the last path level, and its result is ignored.
		if (!filename.exists() || !filename.isDirectory()) {
			filename.mkdir();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void saveDefaultEpisode() {
		new Thread() {

			@Override
			public void run() {

				// Example: i=0 gives "B1", available, purchased, default, with a local path; i=1
				// gives "B2", available; i=2..19 give "B3".."B20", unavailable.
				for (int i = 0; i < 20; i++) {
					if (i == 0) {
						EpisodeListInformationBean obj = new EpisodeListInformationBean(
								"B" + 1, "Episode One");
						obj.setIsAvailable(1);
						obj.setEpisodeId("1");
						obj.setPurchased(1);
						obj.setDefault(true);
						obj.setEpisodeLocalPath("/Comics/episode_1");
						listBean.add(obj);
					} else {
						EpisodeListInformationBean obj = new EpisodeListInformationBean(
								"B" + (i + 1),
								"Episode "+ new HelperClass().convertIntIntoString(i+1));
						if (i < 2)
							obj.setIsAvailable(1);
						else
							obj.setIsAvailable(0);

						obj.setEpisodeId((i + 1) + "");
						listBean.add(obj);
					}
				}
				database.saveEpisodeList(listBean);
			}
		}.start();
	}

	/**
	 * An empty body disables Back during the splash.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Recurses into subfolders and ignores each inner delete's result. A null listing returns true
	 * without deleting path; the method returns false on an exception or when the final delete
	 * fails, including when path does not exist.
	 */
	private boolean deleteDirectory(File path) {
		try {
			if (path.exists()) {
				File[] files = path.listFiles();
				if (files == null) {
					return true;
				}
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						files[i].delete();
					}
				}
			}
			return (path.delete());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
