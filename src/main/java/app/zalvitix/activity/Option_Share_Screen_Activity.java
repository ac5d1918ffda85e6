/*
 * Share menu that unlocks an episode in return for sharing it. A successful Twitter or Facebook
 * share runs setPurchasedEpisode, which registers the purchase over the network on a worker
 * thread, records the episode as downloadable in ZalvitixDatabase and reports to mHandler.
 * Pressing OK on the final dialog returns RESULT_OK to the caller and finishes. SMS and email run
 * as child activities with request codes 100 and 101, and a RESULT_OK from either is passed
 * straight back the same way. The episode number comes from the launching intent's extras.
 */
package app.zalvitix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.zalvitix.constant.Constant;
import app.zalvitix.database.ZalvitixDatabase;
import app.zalvitix.helper.CustomDialogAlert;
import app.zalvitix.sharedprefernce.SharedPreference;
import app.zalvitix.twitter.TwitterApp;
import app.connection.NetworkCall;
import app.parser.Parser;

import com.facebook.Session;
import com.facebook.Settings;
import com.talreDor.TalreDor;

public class Option_Share_Screen_Activity extends Activity implements
		View.OnClickListener {

	private TwitterApp mTwitter;
	private Button facebook;
	private Button twitter;
	private TextView title_header;
	private TextView title;
	private Button sms;
	private Button email;
	private Typeface typeface1;
	private Button back;
	private RelativeLayout parentRelative;
	private RelativeLayout optionLayout;
	private ZalvitixDatabase database;
	private int episode_no;
	private SharedPreference sharedPreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.option_share_screen_activity);
		facebook = (Button) findViewById(R.id.facebook);
		title_header = (TextView) findViewById(R.id.title_header);
		title = (TextView) findViewById(R.id.title);
		twitter = (Button) findViewById(R.id.twitter);
		parentRelative = (RelativeLayout) findViewById(R.id.relative);
		optionLayout = (RelativeLayout) findViewById(R.id.option_layout);

		sms = (Button) findViewById(R.id.sms);
		email = (Button) findViewById(R.id.email);
		back = (Button) findViewById(R.id.back);
		typeface1 = Typeface.createFromAsset(getAssets(),
				"fonts/coalition_v2.ttf");
		sharedPreference = new SharedPreference(this);
		// The launching intent must carry extras, or this line throws; if the episodeNumber key is
		// missing, the number is 0.
		episode_no = getIntent().getExtras().getInt("episodeNumber");
		database = new ZalvitixDatabase(this);
		facebook.setOnClickListener(this);
		twitter.setOnClickListener(this);
		if (getLayoutSelected()) {
			sms.setOnClickListener(this);
		}
		email.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
		// Splits the height left after the fixed views and 40 pixels into thirds, using one third
		// as the margin above and below the title. Example: parent 1000, header 100, back 80,
		// options 400 and title 60 give 320 / 3 = 106. Runs on every focus change, both gain and
		// loss.
		int value = (parentRelative.getHeight() - title_header.getHeight()
				- back.getHeight() - optionLayout.getHeight()
				- title.getHeight() - 40) / 3;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, value, 0, value);

		params.addRule(RelativeLayout.BELOW, R.id.title_header);

		title.setLayoutParams(params);

	}

	@Override
	protected void onResume() {

		super.onResume();
		Settings.publishInstallAsync(getApplicationContext(), Constant.FACEBOOK_APPID);
		title_header.setTypeface(typeface1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// A confirmed SMS or email share counts as the purchase, so this screen also reports
		// RESULT_OK and closes.
		if (requestCode == 100 || requestCode == 101) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		} else {
			if (Constant.fbLogin) {
				Session.getActiveSession().onActivityResult(this, requestCode,
						resultCode, data);
			}
		}

		// This check is independent of the branch above, so a Facebook result with code 11 can
		// reach the session twice.
		if (requestCode == 11)
			Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);
	}

	public void onClick(View v) {

		if (v.equals(facebook)) {
			FacebookShare();
		} else if (v.equals(twitter)) {

			posttoTwitter();

		} else if (v.equals(sms)) {

			Intent intent = new Intent(this, SMSActivity.class);
			intent.putExtra("episodeNumber", episode_no);
			// Origin "purchase" and a request code let onActivityResult close this screen when the
			// child reports RESULT_OK.
			intent.putExtra("fromWhere", "purchase");
			startActivityForResult(intent, 100);
		} else if (v.equals(email)) {
			Intent intent = new Intent(this, EmailActivity.class);
			intent.putExtra("episodeNumber", episode_no);
			intent.putExtra("fromWhere", "purchase");
			startActivityForResult(intent, 101);
		} else if (v.equals(back)) {
			finish();
		}

	}

	private void FacebookShare() {

		// The progress dialog is shown before the login starts, so it covers the whole Facebook
		// round trip.
		Disable_User_Interaction();
		Constant.fbLogin = true;
		TalreDor.getInstance(Option_Share_Screen_Activity.this)
				.facebookLogin(this);

	}

	/**
	 * A value of 0 marks the purchase outcome, and OK then returns RESULT_OK and closes; a value
	 * of 1 only dismisses the dialog.
	 */
	private void statusUpdateDialog(String message, final int value) {

		TextView messageAlert = (TextView) new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						if (value == 0) {
							setResult(RESULT_OK);
							finish();
						}
					}
				}).show()
				.findViewById(android.R.id.message);
		messageAlert.setGravity(Gravity.CENTER);

	}

	// Posts the share message once Twitter authorization completes

	private final TwitterApp.TwDialogListener mTwLoginDialogListener = new TwitterApp.TwDialogListener() {

		public void onComplete(String value) {
			new Thread(new Runnable() {

				public void run() {
					try {

						mTwitter.updateStatus(getResources().getString(
								R.string.share_twitter));
						Message msg = new Message();
						msg.obj = "success";
						handler.sendMessage(msg);

					} catch (Exception e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.obj = "not_sucess";
						handler.sendMessage(msg);
					}

				}
			}).start();

		}

		public void onError(String value) {

		}
	};
	/**
	 * A successful tweet does not end the flow here; it starts the purchase call, whose reply
	 * arrives through mHandler.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.obj != null) {
				if (String.valueOf(msg.obj).equalsIgnoreCase("success")) {

					setPurchasedEpisode();

				} else {
					statusUpdateDialog(getResources().getString(
							R.string.share_prompt_duplicate)
							+ " Twitter", 1);
				}
			}
		}
	};

	/**
	 * Same token check as in the listener path: authorize first when no token is stored, and post
	 * directly only when a token already exists.
	 */
	private void posttoTwitter() {
		mTwitter = new TwitterApp(this,
				"YOUR_TWITTER_CONSUMER_KEY",
				"YOUR_TWITTER_CONSUMER_SECRET");
		mTwitter.setListener(mTwLoginDialogListener);
		if (!mTwitter.hasAccessToken()) {
			mTwitter.authorize();
		}
		if (mTwitter.hasAccessToken()) {
			new Thread(new Runnable() {

				public void run() {
					try {

						mTwitter.updateStatus(getResources().getString(
								R.string.share_twitter));
						Message msg = new Message();
						msg.obj = "success";
						handler.sendMessage(msg);

					} catch (Exception e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.obj = "not_success";
						handler.sendMessage(msg);
					}

				}
			}).start();

		}
	}

	private ProgressDialog dialog;

	/**
	 * Receives setPurchasedEpisode's outcome on the main thread. A network error opens
	 * CustomDialogAlert with RESULT_CANCELED, a parse failure only shows a toast, and success
	 * shows the closing dialog.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			if (msg.obj.toString().equals("network_error")) {
				new CustomDialogAlert(Option_Share_Screen_Activity.this, Activity.RESULT_CANCELED);
			} else if (msg.obj.toString().equals("parsing_error")) {
				Toast.makeText(Option_Share_Screen_Activity.this,
						getResources().getString(R.string.parsing_error),
						Toast.LENGTH_SHORT).show();
			} else {
				statusUpdateDialog(getResources().getString(
						R.string.share_prompt), 0);

			}
		};
	};

	/**
	 * A null reply or any exception reports network_error, and a false result from
	 * parseEpisodePurchase reports parsing_error. Example: episode 4 with a true parse stores "B4"
	 * and reports success.
	 */
	private void setPurchasedEpisode() {
		new Thread() {
			public void run() {
				Message msg = Message.obtain();
				String purchaseresult = null;
				try {
					// The first argument is the fixed "555"; the device UDID and the episode
					// number are passed as strings.
					purchaseresult = new NetworkCall(
							Option_Share_Screen_Activity.this)
							.setPurchaseEpisode("555",
									sharedPreference.getUDID(),
									episode_no + "");

					if (purchaseresult != null) {
						Parser parse = new Parser(
								Option_Share_Screen_Activity.this);
						boolean result = parse
								.parseEpisodePurchase(purchaseresult);
						if (result) {
							database.setPurchaseEpisodeDownload("B"
									+ episode_no);
							msg.obj = "success";

						} else {
							msg.obj = "parsing_error";
						}
					} else {
						msg.obj = "network_error";
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = "network_error";
				}
				mHandler.sendMessage(msg);
			};
		}.start();

	}

	// SMS sharing is offered on small and normal screens, and on large screens with telephony
	private boolean getLayoutSelected() {
		boolean isChecked = true;
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			isChecked = true;
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			isChecked = true;
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			// Large screens allow SMS only when the device reports a phone type.
			if (((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
					.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				isChecked = false;
			} else {
				isChecked = true;
			}

		} else {
			isChecked = false;
		}
		return isChecked;
	}

	/**
	 * Non-cancelable, so the screen stays blocked until Enable_user_Intration runs.
	 */
	private void Disable_User_Interaction() {
		dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setMessage("Please Wait...");
		dialog.show();
	}

	/**
	 * A value of 1 continues to the purchase call, and 0 shows the duplicate prompt, which leaves
	 * the screen open; any other value only dismisses the progress dialog.
	 */
	public void Enable_user_Intration(int value) {

		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}

		if (value == 1) {
			setPurchasedEpisode();
		} else if (value == 0) {
			statusUpdateDialog(getResources().getString(
					R.string.share_prompt_duplicate) + " Facebook", 1);
		}

	}

}
