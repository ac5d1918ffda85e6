/*
 * Full-screen landscape share menu offering Facebook, Twitter, SMS and email sharing of a fixed
 * message with no episode attached. Facebook goes through TalreDor's facebookLogin behind a
 * non-cancelable progress dialog, which stays up until Enable_user_Intration is called with the
 * outcome. Twitter posting runs on a worker thread and reports back through handler, which shows
 * the result dialog on the main thread. SMS and email open their own activities with episode 0 and
 * the "share" origin.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.zalvitix.constant.Constant;
import app.zalvitix.twitter.TwitterApp;

import com.facebook.Session;
import com.facebook.Settings;
import com.talreDor.TalreDor;

public class LandScape_Option_Share_Screen_Activity extends Activity implements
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.land_option_share_screen_activity);
		facebook = (Button) findViewById(R.id.facebook);
		title_header = (TextView) findViewById(R.id.title_header);
		title = (TextView) findViewById(R.id.title);
		twitter = (Button) findViewById(R.id.twitter);

		sms = (Button) findViewById(R.id.sms);
		email = (Button) findViewById(R.id.email);
		back = (Button) findViewById(R.id.back);
		typeface1 = Typeface.createFromAsset(getAssets(),
				"fonts/coalition_v2.ttf");

		facebook.setOnClickListener(this);
		twitter.setOnClickListener(this);
		// When getLayoutSelected is false the SMS button gets no listener, so tapping it does
		// nothing.
		if (getLayoutSelected()) {
			sms.setOnClickListener(this);
		}
		email.setOnClickListener(this);
		back.setOnClickListener(this);
		title.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook session receives the result when a Facebook login was started or when the
		// request code is 11; when both hold it receives the result twice.
		if (Constant.fbLogin) {
			Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);
		}
		if (requestCode == 11)
			Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);

	}

	@Override
	protected void onResume() {

		super.onResume();
		Settings.publishInstallAsync(getApplicationContext(), Constant.FACEBOOK_APPID);
		title_header.setTypeface(typeface1);
	}

	public void onClick(View v) {

		if (v.equals(facebook)) {
			FacebookShare();
		} else if (v.equals(twitter)) {

			posttoTwitter();

		} else if (v.equals(sms)) {

			Intent intent = new Intent(this, SMSActivity.class);
			// Plain share: episode 0 and origin "share", started without waiting for a result.
			intent.putExtra("episodeNumber", 0);
			intent.putExtra("fromWhere", "share");
			startActivity(intent);
		} else if (v.equals(email)) {

			Intent intent = new Intent(this, EmailActivity.class);
			intent.putExtra("episodeNumber", 0);
			intent.putExtra("fromWhere", "share");
			startActivity(intent);
		} else if (v.equals(back)) {
			finish();
		}

	}

	private void FacebookShare() {

		// The flag is static and is not reset in this class, so later activity results also reach
		// the Facebook session.
		Constant.fbLogin = true;
		Disable_User_Interaction();
		TalreDor.getInstance(this).facebookLogin(this);

	}

	/**
	 * The message view exists only after show(), so the lookup used for centering must follow it;
	 * OK just dismisses the dialog.
	 */
	private void statusUpdateDialog(String message) {

		TextView messageAlert = (TextView) new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}
				}).show()
				.findViewById(android.R.id.message);
		messageAlert.setGravity(Gravity.CENTER);

	}

	// Posts the share message once Twitter authorization completes

	private final TwitterApp.TwDialogListener mTwLoginDialogListener = new TwitterApp.TwDialogListener() {

		// Runs after authorize() finishes and posts the same text that posttoTwitter posts when a
		// token already exists.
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
	 * Created on the main thread, so its dialogs appear there; any reply other than "success" is
	 * reported as a duplicate share.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.obj != null) {
				if (String.valueOf(msg.obj).equalsIgnoreCase("success")) {

					statusUpdateDialog(getResources().getString(
							R.string.twitter_share_success));

				} else {
					statusUpdateDialog(getResources().getString(
							R.string.share_prompt_duplicate)
							+ " Twitter");
				}
			}
		}
	};

	/**
	 * A new TwitterApp is built on each tap. If authorize() leaves no token yet, posting is left
	 * to the listener's onComplete; if a token exists after the check, the status is posted here
	 * on a worker thread.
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

	// SMS sharing is offered on small and normal screens, and on large screens with telephony
	private boolean getLayoutSelected() {
		// Masks the size bits of screenLayout. Small and normal screens allow SMS, large screens
		// need a phone type other than none, and any other size disallows it.
		boolean isChecked = true;
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			isChecked = true;
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			isChecked = true;
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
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

	private ProgressDialog dialog;

	/**
	 * Blocks the screen, and back cannot dismiss it, until Enable_user_Intration cancels the
	 * dialog.
	 */
	private void Disable_User_Interaction() {
		dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setMessage("wait...");
		dialog.show();
	}

	/**
	 * A value of 1 shows the Facebook success dialog and 0 the duplicate prompt; any other value
	 * only dismisses the progress dialog.
	 */
	public void Enable_user_Intration(int value) {

		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}

		if (value == 1) {
			statusUpdateDialog(getResources().getString(
					R.string.facebook_share_success));
		} else if (value == 0) {
			statusUpdateDialog(getResources().getString(
					R.string.share_prompt_duplicate)
					+ " Facebook.");
		}

	}

}
