/*
 * Shows the purchase screen for the episode number passed in the "chapter_no" extra. Tapping price
 * starts a billing request through BillingHelper. When billing reports back through the handler
 * registered in onCreate, a completed purchase starts a background call that reports it to the
 * server and marks the episode in the database. The result string is then posted to mHandler,
 * which shows an error or a prompt whose OK button closes the screen. Share opens another screen
 * for a result, and an OK result closes this one too.
 */
package app.zalvitix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.zalvitix.constant.Constant;
import app.zalvitix.database.ZalvitixDatabase;
import app.zalvitix.helper.CustomDialogAlert;
import app.zalvitix.sharedprefernce.SharedPreference;
import app.connection.NetworkCall;
import app.inapppurchase.BillingHelper;
import app.inapppurchase.BillingService;
import app.parser.Parser;

import com.facebook.Settings;

public class Episode_Purchase_Activity extends Activity implements
		View.OnClickListener {

	private TextView epi_pur_title, epi_pur_Information;
	private Typeface typeface1;
	private Button price, share, main_menu;
	private ImageView imageView;
	private int episode_no;
	private LinearLayout optionLayout;
	private LinearLayout parent;
	private SharedPreference sharedPreference;
	private ZalvitixDatabase database;
	
	
	/**
	 * Registered with BillingHelper in onCreate. It acts only when the latest purchase reports as
	 * purchased and otherwise ignores the message.
	 */
	public Handler mTransactionHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			if (BillingHelper.latestPurchase.isPurchased()) {
				setPurchasedEpisode();
			}
		}
	};
	
	

	/**
	 * Any string other than the two error values, such as "success", falls through to the closing
	 * prompt.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			if (msg.obj.toString().equals("network_error")) {
				new CustomDialogAlert(Episode_Purchase_Activity.this, Activity.RESULT_CANCELED);
			} else if (msg.obj.toString().equals("parsing_error")) {
				// parsing error
				Toast.makeText(
						Episode_Purchase_Activity.this,
						getResources().getString(R.string.parsing_error),
						Toast.LENGTH_SHORT).show();
			} else{
				statusUpdateDialog();
			}
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.episode_purchase_activity);
		// The billing service is started before the handler is registered, and it is stopped again
		// in onDestroy.
		startService(new Intent(this, BillingService.class));
		BillingHelper.setCompletedHandler(mTransactionHandler);
		epi_pur_title = (TextView) findViewById(R.id.epi_pur_title);
		epi_pur_Information = (TextView) findViewById(R.id.epi_pur_Information);
		optionLayout = (LinearLayout) findViewById(R.id.optionLayout);
		price = (Button) findViewById(R.id.price);
		parent = (LinearLayout) findViewById(R.id.parent);
		share = (Button) findViewById(R.id.share);
		main_menu = (Button) findViewById(R.id.main_menu);
		imageView = (ImageView) findViewById(R.id.episodePurhaseTwo);
		typeface1 = Typeface.createFromAsset(getAssets(),
				"fonts/coalition_v2.ttf");
		// getExtras() must be non-null here. A bundle without "chapter_no" yields 0.
		episode_no = getIntent().getExtras().getInt("chapter_no");
		sharedPreference = new SharedPreference(Episode_Purchase_Activity.this);
		database = new ZalvitixDatabase(Episode_Purchase_Activity.this);
		epi_pur_Information.setVisibility(View.GONE);
		imageView.setVisibility(View.VISIBLE);

		price.setOnClickListener(this);
		share.setOnClickListener(this);
		main_menu.setOnClickListener(this);
		// Posting defers this work until after layout, when the view heights are measured. For
		// example, a parent of 1000 minus title 100, image 400 and options 200 leaves 300, giving
		// margin 100. That makes the top margin 100 and the bottom 112 on a normal or large
		// screen.
		parent.post(new Runnable() {

			@Override
			public void run() {
				int remainingSpace = (parent.getHeight()
						- (epi_pur_title.getHeight() + imageView.getHeight() + optionLayout
								.getHeight()));
				int margin = remainingSpace / 3;
				LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layout.setMargins(0, margin, 0, getLayoutSelected() + margin);
				layout.gravity = Gravity.CENTER_HORIZONTAL;
				imageView.setLayoutParams(layout);
			}
		});
	}

	@Override
	protected void onResume() {
		epi_pur_title.setTypeface(typeface1);
		Settings.publishInstallAsync(getApplicationContext(),
				Constant.FACEBOOK_APPID);
		super.onResume();
	}

	@Override
	public void onClick(final View v) {
		if (v.equals(price)) {
			// When billing is not supported, the tap does nothing.
			if (BillingHelper.isBillingSupported())
				BillingHelper.requestPurchase(
						Episode_Purchase_Activity.this, "barkaneappepisode");
		} else if (v.equals(share)) {
			Intent intent = new Intent(this, Option_Share_Screen_Activity.class);
			intent.putExtra("episodeNumber", episode_no);
			startActivityForResult(intent, 101);
		} else if (v.equals(main_menu)) {
			finish();

		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 101 is started in this class, but an OK result for 102 also closes the
		// screen.
		if (resultCode == RESULT_OK
				&& (requestCode == 101 || requestCode == 102))
			finish();
	}

	/**
	 * @return bottom margin for the image, smaller on small screens
	 */
	private int getLayoutSelected() {
		// Returns 10 on small screens and 12 for every other size, including sizes not checked
		// below.
		int margin = 12;
		Configuration configuration = getResources().getConfiguration();
		if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			margin = 12;
		} else if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			margin = 12;
		} else if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			margin = 10;
		}
		return margin;
	}

	/**
	 * hit webservice after purchase a product
	 */
	private void setPurchasedEpisode() {
		// The network call runs off the main thread. A null response and any exception both become
		// "network_error".
		Thread thread = new Thread() {
			@Override
			public void run() {
				final Message msg = Message.obtain();
				try {
					String response = new NetworkCall(Episode_Purchase_Activity.this)
							.setPurchaseEpisode("555",
									sharedPreference.getUDID(),
									episode_no + "");
					if (response != null) {
						boolean purchased = new Parser(
								Episode_Purchase_Activity.this)
								.parseEpisodePurchase(response);
						if (purchased) {
							// The database key is "B" plus the episode number, so episode 2 is
							// stored as "B2", matching the row labels in the episode list.
							database.setPurchaseEpisodeDownload("B"+ episode_no);
							msg.obj = "success";
						} else
							// error
							msg.obj = "parsing_error";

					} else
						msg.obj = "network_error";
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = "network_error";
				}
				mHandler.sendMessage(msg);
			}
		};
		thread.start();
	}

	@Override
	protected void onDestroy() {
		// A failure to stop the billing service is only logged, so super.onDestroy() still runs.
		try {
			BillingHelper.stopService();
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	/**
	 * dialog for update the status
	 */
	private void statusUpdateDialog() {
		// Pressing OK finishes this activity and returns to the previous screen.
		TextView textView = (TextView) new AlertDialog.Builder(this)
				.setMessage(
						getResources().getString(R.string.share_prompt))
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								finish();
							}
						}).show().findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

}
