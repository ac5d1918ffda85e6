/*
 * Lets the user reinstall an episode: after a confirmation alert it tells the server, sets the
 * episode's uninstall flag to false in the database and opens the slide show. onCreate reuses the
 * purchase layout with its buttons relabelled. The reinstall button opens openAlertDialog, whose
 * OK shows a blocking progress dialog and starts reinstallEpisode on a worker thread. That thread
 * posts a result string to handler, which removes the progress dialog and then either launches
 * Episode_Slide_Show_Activity through openEpisodeDownloadImages or shows the network error alert.
 */
package app.zalvitix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.zalvitix.constant.Constant;
import app.zalvitix.database.ZalvitixDatabase;
import app.zalvitix.helper.CustomDialogAlert;
import app.zalvitix.sharedprefernce.SharedPreference;
import app.connection.NetworkCall;

import com.facebook.Settings;

import java.util.ArrayList;

public class Reintsall_Episode_Activity extends Activity implements View.OnClickListener{

	private  TextView epi_pur_title,epi_pur_Information;
	private LinearLayout parent;
	private Button reinstall,main_menu,price;
	private LinearLayout optionLayout;
	private SharedPreference sharedPreference;
	private Typeface typeface1;
	private ZalvitixDatabase database;
	private int chaptNo;
	private ProgressDialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.episode_purchase_activity);
		epi_pur_title=(TextView)findViewById(R.id.epi_pur_title);
		epi_pur_Information=(TextView)findViewById(R.id.epi_pur_Information);
		parent=(LinearLayout)findViewById(R.id.parent);
		// The purchase layout is reused: its buttons are relabelled for reinstalling.
		reinstall=(Button)findViewById(R.id.price);
		// The layout's share button acts as the main menu button, and its main_menu button is held
		// as price only so it can be hidden.
		main_menu=(Button)findViewById(R.id.share);
		price=(Button)findViewById(R.id.main_menu);
		optionLayout=(LinearLayout)findViewById(R.id.optionLayout);
		sharedPreference= new SharedPreference(this);
		chaptNo=getIntent().getExtras().getInt("chapter_no");
		typeface1 = Typeface.createFromAsset(getAssets(), "fonts/coalition_v2.ttf");
		database=new ZalvitixDatabase(this);
		epi_pur_title.setTypeface(typeface1);
		epi_pur_Information.setText(getResources().getString(R.string.reinstall_1));
		reinstall.setText(getResources().getString(R.string.reintall_activity));
		reinstall.setOnClickListener(this);
		price.setVisibility(View.GONE);
		main_menu.setText(getResources().getString(R.string.main_menu1));
		main_menu.setOnClickListener(this);
		
		// Same after-layout centring as the purchase screen: the free height is split in thirds,
		// here with equal top and bottom margins and no size padding.
		parent.post(new Runnable() {

			@Override
			public void run() {
				int left=parent.getHeight()-(epi_pur_title.getHeight()+epi_pur_Information.getHeight()+optionLayout.getHeight());
				int margin=left/3;
				LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layout.setMargins(0, margin, 0, margin);
				epi_pur_Information.setLayoutParams(layout);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Settings.publishInstallAsync(getApplicationContext(), Constant.FACEBOOK_APPID); 
	}
	
	@Override
	public void onClick(View v) {
		if(v.equals(reinstall)){
			openAlertDialog();
			
		}else if(v.equals(main_menu)){
			finish();
		}
		
	}
	
	private void openAlertDialog(){
		String msg=getResources().getString(R.string.turn_on_wi_fi_alert);
		AlertDialog alertDialog=new AlertDialog.Builder(this).setMessage(msg).setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
						// The progress dialog is not cancelable, so no second tap can start
						// another request before handler dismisses it.
						Disable_user_Intration();
						reinstallEpisode();
					}
				}).show();
			// Looked up after show(), once the dialog's message view exists, to centre the text.
			TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
			textView.setGravity(Gravity.CENTER);
	}
		
	private void reinstallEpisode(){
		new Thread(){
			public void run() {
				Message msg=Message.obtain();
				try {
					NetworkCall networkCall=new NetworkCall(Reintsall_Episode_Activity.this);
					// Any non-null reply counts as success; the body is not parsed.
					String result=networkCall.setEpisodeUninstall("555", sharedPreference.getUDID(),chaptNo+"","0");
					if(result!=null){	
						// Keyed as B plus the chapter number, e.g. B2, the same form the purchase
						// screen writes.
						database.setEpisodeUnintsall("B"+chaptNo, false);
						msg.obj="success";
					}else{
						msg.obj="network_error";
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj="network_error";
				}
				handler.sendMessage(msg);
			};
		}.start();
	}
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismissed first, so the progress dialog is gone on both the success and the error
			// path.
			enableUserIntereaction();
			if(msg.obj.toString().equals("success")){
				// When chaptNo is 1 both branches pass 1; any other chapter passes its own number
				// and takes the else path in openEpisodeDownloadImages.
				if(sharedPreference.getFirstEpisodeUninstall() && chaptNo==1){
					openEpisodeDownloadImages(1);
				}else{
					openEpisodeDownloadImages(chaptNo);
				}
			}else{
				new CustomDialogAlert(Reintsall_Episode_Activity.this,Activity.RESULT_CANCELED);
			}
		}
		
	};
	
	private void Disable_user_Intration(){
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getResources().getString(R.string.please_wait));
		progressDialog.show();
	}
	
	private void enableUserIntereaction(){
		// The checks make repeated calls harmless; openEpisodeDownloadImages calls this again
		// after handler already has.
		if(progressDialog!=null && progressDialog.isShowing()){
			progressDialog.cancel();
		}
	}
	
	private void openEpisodeDownloadImages(int pos){
		if(pos==1){
			try {
				// Cleared before the asset listing, so the flag stays off even if listing fails;
				// on failure the exception is only printed and this screen stays open.
				sharedPreference.setFirstEpisodeUninstall(false);
				String[] list=getAssets().list("Comics/episode_1");
				if(list!=null){
					ArrayList<String> comicsPaths = new ArrayList<String>();
					for(int i=0; i<list.length; i++){
							// Only the entry count is used and names are rebuilt from the index,
							// so three entries give 01_000.png, 01_001.png and 01_002.png.
							comicsPaths.add("Comics/episode_1/01_"+imageName(i+"")+".png");
					}
					Bundle b=new Bundle();
					b.putStringArrayList("comics_path", comicsPaths);
					b.putInt("episode_no", chaptNo);
					b.putInt("last_position", 0);
					// The chapter_no extra is reinstall here and an empty string in the other
					// branch, which also sends a null path list.
					b.putString("chapter_no", "reinstall");
					Intent intent=new Intent(this,Episode_Slide_Show_Activity.class);
					intent.putExtras(b);
					startActivity(intent);
					enableUserIntereaction();
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			Bundle b=new Bundle();
			b.putStringArrayList("comics_path", null);
			b.putInt("episode_no", chaptNo);
			b.putInt("last_position", 0);
			b.putString("chapter_no", "");
			Intent intent=new Intent(this,Episode_Slide_Show_Activity.class);
			intent.putExtras(b);
			startActivity(intent);
			enableUserIntereaction();
			finish();
		}
	}
	
	// Pads the index with leading zeros to three digits.
	private String imageName(String i) {

		// Examples: 7 becomes 007 and 42 becomes 042; strings of three or more characters are
		// returned unchanged.
		if (i.length() == 1) {
			i = "00" + i;
		} else if (i.length() == 2) {
			i = "0" + i;
		}
		return i;
	}
}
