/*
 * Confirms and performs the uninstall of one episode, named by the "episode" extra, whose files
 * live at the "directory_name" extra. The uninstall button shows a non-cancelable progress dialog,
 * then a worker thread clears the bookmark, deletes the directory tree, which also writes
 * uninstall flags, and updates the database. Back on the UI thread it dismisses the progress and
 * shows a dialog whose OK returns RESULT_OK and finishes. On large screens the text is
 * repositioned once layout has measured the views.
 */
package app.zalvitix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.zalvitix.R;
import app.zalvitix.constant.Constant;
import app.zalvitix.database.ZalvitixDatabase;
import app.zalvitix.helper.CustomDialogAlert;
import app.zalvitix.helper.HelperClass;
import app.zalvitix.sharedprefernce.SharedPreference;

import com.facebook.Settings;

import java.io.File;

public class Uninstall_Activity extends Activity implements View.OnClickListener {
	private Button uninstall_episode, return_to_comic;
	private ZalvitixDatabase database;
	/**
	 * Episode number from the "episode" extra; database keys use the "B"+episode form.
	 */
	private int episode;
	private LinearLayout buttonParent, parent;
	private TextView title, uninstallText;
	private Typeface typeface1;
	private SharedPreference sharedPreference;
	private ProgressDialog progressDialog;
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (!msg.obj.toString().equals("success")) {
				new CustomDialogAlert(Uninstall_Activity.this, Activity.RESULT_CANCELED);
			}

		};

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.uninstall_activity);

		title = (TextView) findViewById(R.id.title);
		uninstallText = (TextView) findViewById(R.id.uninstallText);

		// Loaded once here and applied to the title on each onResume.
		typeface1 = Typeface.createFromAsset(this.getAssets(),
				"fonts/coalition_v2.ttf");
		sharedPreference = new SharedPreference(this);
		database = new ZalvitixDatabase(this);
		episode = getIntent().getExtras().getInt("episode");
		
		// Only screens that getLayoutSelected does not class as small or normal get the manual
		// positioning.
		if (getLayoutSelected()) 
		{
			buttonParent = (LinearLayout) findViewById(R.id.buttonParent);
			parent = (LinearLayout) findViewById(R.id.parent);
			parent.post(new Runnable() {

				@Override
				public void run() {
					// Runs after layout, so heights are measured. Example: parent 900, title 100,
					// text 200, buttons 150 gives (900-450)/3 = 150, so a top margin of 150, a
					// bottom of 162, and a left margin that centres the text horizontally.
					int height = (parent.getHeight()
							- (title.getHeight() + uninstallText.getHeight() + buttonParent
									.getHeight())) / 3;

					LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					layout.setMargins(
							(parent.getWidth() - uninstallText.getWidth()) / 2,
							height, 0, height + 12);
					uninstallText.setLayoutParams(layout);

				}
			});
		}

		uninstallText.setText(getResources().getString(R.string.unistall_text));

		uninstall_episode = (Button) findViewById(R.id.unistall_episode);
		return_to_comic = (Button) findViewById(R.id.return_to_comic);

		uninstall_episode.setOnClickListener(this);
		return_to_comic.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Settings.publishInstallAsync(getApplicationContext(),
				Constant.FACEBOOK_APPID);
		title.setTypeface(typeface1);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(uninstall_episode)) 
		{
			// Non-cancelable, so input stays blocked until the worker posts back.
			Disable_user_Intration();
			
			new Thread() 
			{
				@Override
				public void run() 
				{
					// Order: reset the bookmark to 0, delete the files, then mark the episode
					// uninstalled in the database.
					database.setBookMarkForEpisode("B" + episode, 0);
					deleteDirectory(new File(getIntent().getExtras().getString(
							"directory_name")));
					database.updateEpisodeUninstall(episode);

					// The dialog work must run on the UI thread, not on this worker.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							enableUserInteraction();
							statusUpdateDialog();
						}
					});
				}
			}.start();
		} else if (v.equals(return_to_comic))
			finish();
	}

	private void statusUpdateDialog() {
		AlertDialog alert_dialog = new AlertDialog.Builder(this)
				.setMessage(
						"Episode "
								+ new HelperClass().convertIntIntoString(episode) + " has been uninstalled successfully.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_OK);
						finish();
					}
				}).show();

		TextView tv = (TextView) alert_dialog
				.findViewById(android.R.id.message);
		tv.setGravity(Gravity.CENTER);
	}

	/**
	 * Besides deleting, this writes the episode's uninstall flag when path exists. For episode 1
	 * it also sets the shared-preference flag; both writes repeat on each recursive call. A null
	 * listing returns true before either write.
	 */
	private boolean deleteDirectory(File path) {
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
			database.setEpisodeUnintsall("B" + episode, true);
		}

		if (episode == 1)
			sharedPreference.setFirstEpisodeUninstall(true);

		return (path.delete());
	}

	private void Disable_user_Intration() {
		progressDialog = new ProgressDialog(Uninstall_Activity.this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getResources().getString(
				R.string.please_wait));
		progressDialog.show();
	}

	private void enableUserInteraction() {
		if (progressDialog.isShowing())
			progressDialog.cancel();
	}

	/**
	 * Returns false for small and normal screens and true for large and every other size,
	 * including xlarge and undefined.
	 */
	private boolean getLayoutSelected() {
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL
				|| (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
			return false;
		else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
			return true;

		return true;
	}
}
