/*
 * Offers one episode for in-app purchase and, once the billing layer reports a purchase, registers
 * it with the server and the local database. onCreate starts BillingService and hands
 * mTransactionHandler to BillingHelper, and tapping the price button asks BillingHelper for the
 * purchase. When that handler is messaged and the latest purchase is marked purchased,
 * setPurchasedEpisode makes the server call on a worker thread. It then posts a result string to
 * mHandler, which shows an error or a confirmation dialog that closes the screen. onDestroy stops
 * the billing service.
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
import android.view.View;
import android.widget.Button;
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

 public class Purchase_Episode_InApp_Activity extends Activity implements
		View.OnClickListener {
	
	private  TextView epi_pur_title,epi_pur_Information;
	private LinearLayout parent,optionLayout;
	private int episode_no;
	private Button price,share,main_menu;
	private SharedPreference sharedPreference;
	private ZalvitixDatabase database;
	/**
	 * Public so BillingHelper can message it; a message does nothing unless the latest purchase
	 * BillingHelper holds is marked purchased.
	 */
	public Handler mTransactionHandler =  new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (BillingHelper.latestPurchase.isPurchased()) {
				setPurchasedEpisode();
			}
		}
	};
	private Typeface typeface1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.episode_purchase_activity);
		Intent serviceIntent = new Intent(this, BillingService.class);
		startService(serviceIntent);
		// Registered in onCreate, before the price button can be tapped, so a completed purchase
		// already has a receiver.
		BillingHelper.setCompletedHandler(mTransactionHandler);
		epi_pur_title=(TextView)findViewById(R.id.epi_pur_title);
		epi_pur_Information=(TextView)findViewById(R.id.epi_pur_Information);
		optionLayout=(LinearLayout)findViewById(R.id.optionLayout);
		price=(Button)findViewById(R.id.price);
		parent=(LinearLayout)findViewById(R.id.parent);
		share=(Button)findViewById(R.id.share);
		main_menu=(Button)findViewById(R.id.main_menu);
		typeface1 = Typeface.createFromAsset(getAssets(), "fonts/coalition_v2.ttf");
		sharedPreference=new SharedPreference(this);
		database=new ZalvitixDatabase(this);
		// Throws if the launching intent carries no extras; chapter_no is the episode offered here
		// and later sent to the server.
		episode_no=getIntent().getExtras().getInt("chapter_no");
		price.setOnClickListener(this);
		share.setOnClickListener(this);
		main_menu.setOnClickListener(this);
		// Posted so it runs after the first layout pass, when the heights are known. The free
		// height is split in thirds as the top and bottom margin of the information text, and the
		// bottom gets the extra from getLayoutSelected. Example: parent 900, title 100, text 200
		// and options 300 leave 300, so margin is 100 and the bottom is 112 on a normal screen.
		parent.post(new Runnable() {
			
			@Override
			public void run() {
				int left=parent.getHeight()-(epi_pur_title.getHeight()+epi_pur_Information.getHeight()+optionLayout.getHeight());
				int margin=left/3;
				LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layout.setMargins(0, margin, 0, margin+getLayoutSelected());
				epi_pur_Information.setLayoutParams(layout);
			}
		});
		// The price shown is fixed text, not read from the billing layer.
		epi_pur_Information.setText("Purchase Episode "+episode_no+" for $0.99");
		share.setVisibility(View.GONE);
	}
	@Override
	public void onClick(View v) {
		if(v.equals(price)){
			if (BillingHelper.isBillingSupported()) {
				BillingHelper.requestPurchase(this, "barkaneappepisode");
			} else {
				Toast.makeText(this, "Can't purchase on this device", Toast.LENGTH_SHORT).show();
			}
		}else if(v.equals(main_menu)){
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Settings.publishInstallAsync(getApplicationContext(), Constant.FACEBOOK_APPID); 
		epi_pur_title.setTypeface(typeface1);
	}
	
	@Override
	protected void onDestroy() {
		try {
			BillingHelper.stopService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	private void statusUpdateDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage("The episode has been unlocked.");
		alertDialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {
								finish();
							}
						});
		alertDialog.show();
	}
	
	private void setPurchasedEpisode() {
		new Thread() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				try {
					NetworkCall networkCall = new NetworkCall(Purchase_Episode_InApp_Activity.this);
					// Runs off the main thread because it blocks on the network; the episode
					// number is sent as a string.
					String result = networkCall.setPurchaseEpisode("555",sharedPreference.getUDID(),episode_no+"");
					if (result != null) {
						boolean purchased = new Parser(
								Purchase_Episode_InApp_Activity.this)
								.parseEpisodePurchase(result);
						if (purchased) {
							// Only a parsed success marks the episode locally, keyed as B plus its
							// number, e.g. B3.
							database.setPurchaseEpisodeDownload("B"+episode_no);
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
				// Each path through the try sets obj before this single post, so the screen gets
				// one result per run.
				mHandler.sendMessage(msg);

			}
		}.start();
	}

	/**
	 * Built with the activity on the main thread, so handleMessage may touch views; any obj other
	 * than the two error strings is treated as success.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.obj.toString().equals("network_error")) {
				new CustomDialogAlert(
						Purchase_Episode_InApp_Activity.this,
						Activity.RESULT_CANCELED);

			} else if (msg.obj.toString().equals("parsing_error")) {
				Toast.makeText(
						Purchase_Episode_InApp_Activity.this,
						getResources().getString(
								R.string.parsing_error),
						Toast.LENGTH_SHORT).show();
			} else {
				statusUpdateDialog();
			}
		}

	};
	// Extra bottom margin for the information text: smaller on small screens.
	private int getLayoutSelected(){
		// The values are pixels because they feed setMargins; every screen size except small keeps
		// 12.
		int flag=12;
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			flag=10;
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			flag=12;
		}
			return flag;
	}
}
