/*
 * Shows one row per episode and sends a tapped row to the slide show, reinstall, purchase, in-app
 * purchase or coming-soon screen, based on the episode records loaded from the database. On any
 * row except the first, it first checks whether seven or more full days have passed since the last
 * successful refresh. The same check runs on create when the stored entry count is 2. A due
 * refresh runs on a background thread, stores the fetched list and posts a result string to the
 * handler, which reloads the list and replays the tap. The shared isClick flag blocks further taps
 * until one of these paths clears it.
 */
package app.zalvitix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.zalvitix.bean.EpisodeInformationBean;
import app.zalvitix.bean.EpisodeListInformationBean;
import app.zalvitix.constant.Constant;
import app.zalvitix.database.ZalvitixDatabase;
import app.zalvitix.helper.CheckInternetConnectionHelper;
import app.zalvitix.helper.CustomDialogAlert;
import app.zalvitix.helper.HelperClass;
import app.zalvitix.sharedprefernce.SharedPreference;
import app.connection.NetworkCall;
import app.parser.Parser;

import com.facebook.Settings;

import java.util.ArrayList;
import java.util.List;

public class Episode_List_Activity extends Activity {
	private ListView listView;
	private Typeface typeface1, typeface2;
	private TextView title;
	private CheckInternetConnectionHelper internetConnection;
	private SharedPreference sharedPreference;
	private ListRefersh episodeListRefersh;
	private EpisodeListAdapter adapter;
	private ZalvitixDatabase database;
	/**
	 * Set true when a row is tapped. Every exit route (started screen, dialog back key, error
	 * message, missing network) must reset it, or later row taps are ignored.
	 */
	private boolean isClick;
	private LinearLayout title1;
	private ProgressDialog mProgressDlg;
	/**
	 * Replaced wholesale from the database on resume, on broadcast and after a refresh, and
	 * indexed by row position in listViewItemClick.
	 */
	private List<EpisodeListInformationBean> episodeList = new ArrayList<EpisodeListInformationBean>();

	/**
	 * Receives the single result string sent by hitWebserviceForGettingEpisode. It always
	 * dismisses the progress dialog and clears isClick before acting on the result.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			enableUserInteraction();
			isClick = false;
			title1.setVisibility(View.GONE);
			if (msg.obj.toString().equalsIgnoreCase("parsing_error"))
				Toast.makeText(Episode_List_Activity.this,
						getResources().getString(R.string.parsing_error),
						Toast.LENGTH_SHORT).show();
			else if (msg.obj.toString().equalsIgnoreCase("network_error"))
				new CustomDialogAlert(Episode_List_Activity.this, Activity.RESULT_CANCELED);
			else if (msg.obj.toString().equalsIgnoreCase("network_error1"))
				Toast.makeText(Episode_List_Activity.this,
						getResources().getString(R.string.network_error1),
						Toast.LENGTH_SHORT).show();
			else {
				// A success result has the form "success@<pos>". For example, "success@3" splits
				// into "success" and "3", giving pos 3. The create-time refresh sends -1, so it
				// ends here without opening an episode.
				int pos = Integer.parseInt(msg.obj.toString().split("@")[1]);
				if (pos != -1) {

					// Reloaded before replaying the tap so that listViewItemClick reads the
					// purchase and availability flags that were just stored.
					episodeList = database.getEpisodeList();
					adapter.notifyDataSetChanged();
					listViewItemClick(pos);
				}

			}
		}

	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.episode_list_activity);
		title = (TextView) findViewById(R.id.title);
		title1 = (LinearLayout) findViewById(R.id.title1);
		listView = (ListView) findViewById(R.id.list_for_episode);
		typeface1 = Typeface.createFromAsset(getAssets(),
				"fonts/coalition_v2.ttf");
		typeface2 = Typeface.createFromAsset(getAssets(),
				"fonts/helveticaneueltcom_bd.ttf");
		database = new ZalvitixDatabase(this);
		sharedPreference = new SharedPreference(this);
		internetConnection = new CheckInternetConnectionHelper(this);
		episodeListRefersh = new ListRefersh();
		// This receiver is unregistered in onDestroy. The register and unregister calls must stay
		// paired.
		registerReceiver(episodeListRefersh, new IntentFilter("listRefersh"));
		title1.setVisibility(View.GONE);
		// episodeList starts as an empty list rather than null, so the footer is added on every
		// create.
		if (episodeList != null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View footerView = inflater.inflate(R.layout.footer_layout, null);
			listView.addFooterView(footerView);

		}
		title1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		// A stored count of 2 triggers the seven-day refresh check. Any other value is set to 2
		// here, so the check runs on the next create instead. A successful refresh sets the count
		// back to 1.
		if (sharedPreference.getCountEntryInApp() == 2) {
			
			long lastUpdate = sharedPreference.getLastUpdateTime();
			long currentTime = System.currentTimeMillis();
			// This is 86,400,000 ms. Integer division floors the result, so 6.9 elapsed days gives
			// 6 and no refresh happens.
			long aDay = 24 * 60 * 60 * 1000;
			long diffTime = currentTime - lastUpdate;
			if (diffTime / aDay >= 7) {
				if (internetConnection.isNetworkAvailable()) {
					disableUserIntraction();
					// Without a device ID the call is retried once after 15 seconds. The flag sent
					// is "0" when getFirstTime() is true and "1" otherwise.
					if (Constant.DEVICE_ID != null
							&& Constant.DEVICE_ID.length() > 0)
						hitWebserviceForGettingEpisode(
								sharedPreference.getUDID(),
								sharedPreference.getFirstTime() ? "0" : "1", -1);
					else
						waitForDeviceToken(-1);
				}

			}
		} else {
			sharedPreference.setCountEntryInApp(2);
		}
	}

	/**
	 * Calls the web service exactly once after 15000 ms, whether or not the ID has been filled in
	 * by then. The Runnable runs on the looper of the thread that calls this method.
	 */
	private void waitForDeviceToken(final int pos) {
		 new Handler().postDelayed(new Runnable() {
		     @Override
		     public void run() {
		    	 hitWebserviceForGettingEpisode(
							sharedPreference.getUDID(),
							sharedPreference.getFirstTime() ? "0" : "1", pos);
		     }
		}, 15000);
	}

	// episode name for images
	private String imageName(String i) {
		// Left-pads to three digits, so "7" becomes "007" and "42" becomes "042". Strings of three
		// or more characters are returned unchanged.
		String imgname = i;
		if (i.length() == 1)
			imgname = "00" + i;
		else if (i.length() == 2)
			imgname = "0" + i;
		return imgname;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Settings.publishInstallAsync(getApplicationContext(),
				Constant.FACEBOOK_APPID);
		title.setTypeface(typeface1);
		// The adapter is created only when the database returns at least one episode, so an empty
		// result leaves the list without an adapter.
		episodeList = database.getEpisodeList();
		if (episodeList != null && episodeList.size() > 0) {
			adapter = new EpisodeListAdapter();
			listView.setAdapter(adapter);
		}

	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(episodeListRefersh);
		super.onDestroy();
	}

	private class ListRefersh extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			// Reloads the list and redraws the rows.
			if (intent.getAction().equals("listRefersh")) {
				
				episodeList = database.getEpisodeList();
				adapter.notifyDataSetChanged();
			}
		}

	}

	@Override
	public void onBackPressed() {
		dialogForExit();
	}

	/**
	 * "Yes" finishes the activity and "No" only closes the dialog. The message view exists only
	 * after show(), so centring it is done afterwards.
	 */
	private void dialogForExit() {
		TextView textView = (TextView) new AlertDialog.Builder(this)
				.setMessage(
						getResources().getString(R.string.exit_prompt))
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {

							public void onClick(
									final DialogInterface dialog,
									final int which) {
								finish();
							}
						})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {

							public void onClick(
									final DialogInterface dialog,
									final int which) {
							}
						}).show()
				.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

	// episode name for sub-title
	private String episodeName(final int chapterName) {
		return "Episode " + new HelperClass().convertIntIntoString(chapterName);
	}

	/**
	 * Network and parsing run off the main thread. Each outcome sets msg.obj to exactly one of
	 * four strings, and any exception becomes "network_error". The result always reaches the main
	 * thread through the handler, which is where the progress dialog is dismissed.
	 */
	private void hitWebserviceForGettingEpisode(final String udid,
			final String isFirst, final int pos) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				final Message msg = Message.obtain();
				try {
					String response = new NetworkCall(Episode_List_Activity.this)
							.getEpisodeList("555", udid, Constant.DEVICE_ID,
									isFirst);
					Log.e("REsponse", String.valueOf(response));
					if (response != null) {
						List<EpisodeListInformationBean> listData = new Parser(
								Episode_List_Activity.this)
								.parseEpisodeListData(response);
						if (listData != null) {
							// The first-time flag is set only when this call sent "1". Later calls
							// then send "0".
							if (isFirst.equals("1"))
								sharedPreference.setFirstTime(true);
							sharedPreference.setCountEntryInApp(1);
							database.updateEpisodeList(listData);
							// The last update time is written only on a successful parse, so a
							// failed refresh is retried on the next tap.
							msg.obj = "success@" + pos;
							// update last update time
							sharedPreference.setLastUpdateTime(System
									.currentTimeMillis());
						} else {
							// error
							msg.obj = "parsing_error";
						}
					} else
						msg.obj = "network_error1";
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = "network_error";
				}
				handler.sendMessage(msg);
			}
		};
		thread.start();
	}

	/**
	 * The dialog cannot be cancelled, so only enableUserInteraction, which the handler calls,
	 * removes it.
	 */
	private void disableUserIntraction() {
		mProgressDlg = new ProgressDialog(this);
		mProgressDlg.setCancelable(false);
		mProgressDlg.setMessage(getResources()
				.getString(R.string.progressbartitle));
		mProgressDlg.show();
	}

	private void enableUserInteraction() {
		if (mProgressDlg != null && mProgressDlg.isShowing())
			mProgressDlg.dismiss();
	}
	

	/**
	 * Applies the same seven-day rule as onCreate to a tapped row. A due refresh replays pos
	 * through the handler. With no network, it resets isClick and shows an alert without routing.
	 * If no refresh is due, it routes at once.
	 */
	private void appSync(int pos) {		
		long lastUpdate = sharedPreference.getLastUpdateTime();
		long currentTime = System.currentTimeMillis();
		long aDay = 24 * 60 * 60 * 1000;
		long diffTime = currentTime - lastUpdate;
		long days = diffTime / aDay;
		if (days >= 7) {
			if (internetConnection.isNetworkAvailable()) {
				disableUserIntraction();
				if (Constant.DEVICE_ID != null
						&& Constant.DEVICE_ID.length() > 0)
					hitWebserviceForGettingEpisode(sharedPreference.getUDID(),
							sharedPreference.getFirstTime() ? "0" : "1", pos);
				else
					waitForDeviceToken(pos);
			} else {
				isClick = false;
				new CustomDialogAlert(this, Activity.RESULT_CANCELED);
			}
		} else
			listViewItemClick(pos);
	}

	/**
	 * The row count comes from the stored total in shared preferences, not from episodeList, and
	 * each row is built from its position alone.
	 */
	private class EpisodeListAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;
		private View view;

		public EpisodeListAdapter() {
			layoutInflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return sharedPreference.getTotalEpisode();

		}

		@Override
		public Object getItem(final int position) {
			return null;
		}

		@Override
		public long getItemId(final int position) {
			return 0;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			if (convertView != null)
				view = convertView;
			else
				view = layoutInflater.inflate(R.layout.row_for_episode_list,
						null, false);
			TextView tvEpisodeTitle = (TextView) view
					.findViewById(R.id.episode_no);
			TextView tvEpisodeName = (TextView) view
					.findViewById(R.id.episode_name);
			// Position 0 shows "B1" with the episode-1 name. Labels are 1-based while list indexes
			// are 0-based.
			tvEpisodeTitle.setText("B" + (position + 1));
			tvEpisodeTitle.setTypeface(typeface1);
			tvEpisodeName.setText(episodeName(position + 1));
			tvEpisodeName.setTypeface(typeface2);
			// The tag carries the row position to the click listener below.
			view.setTag(position);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (!isClick) {
						isClick = true;
						int pos = Integer.parseInt(v.getTag()
								.toString());
						// The first row skips the seven-day check and is routed at once.
						if (pos != 0) {
							appSync(pos);
						} else
							listViewItemClick(0);
					}
				}
			});
			return view;
		}
	}

	private void listViewItemClick(int pos) {
		// The checks run in this order: availability, then purchase, then the uninstall flag, then
		// whether this is episode "1". Each leaf starts one screen and clears isClick.
		if (episodeList.get(pos).getIsAvailable() == 1) {

			if (episodeList.get(pos).isPurchased() == 1) {
				if (!episodeList.get(pos).isUninstall()) {
					if (episodeList.get(pos).getEpisodeId().equals("1")) {
						if (sharedPreference.getFirstEpisodeUninstall()) {
							Intent intent = new Intent(
									Episode_List_Activity.this,
									Reintsall_Episode_Activity.class);
							intent.putExtra("chapter_no", pos + 1);
							startActivity(intent);
							isClick = false;
						} else {
							String[] list;
							try {
								// Only the number of listed asset files is used. Paths are rebuilt
								// from the index, so i=0 gives "Comics/episode_1/01_000.png" and
								// i=12 gives "Comics/episode_1/01_012.png".
								list = getAssets().list("Comics/episode_1");
								if (list != null) {
									/**
									 * assigning all the images path in array
									 */
									ArrayList<String> comicsPaths = new ArrayList<String>();

									for (int i = 0; i < list.length; i++) {
										comicsPaths.add("Comics/episode_1/"
												+ "01_" + imageName(i + "")
												+ ".png");
									}

									Intent in = new Intent(
											Episode_List_Activity.this,
											Episode_Slide_Show_Activity.class);
									Bundle b = new Bundle();
									b.putStringArrayList("comics_path",
											comicsPaths);
									b.putInt("episode_no", pos + 1);
									/**
									 * style for the slide show Activity
									 */
									b.putString("chapter_no", "slide");
									/**
									 * last position of images
									 **/
									b.putInt(
											"last_position",
											episodeList.get(pos)
													.getLastEpisodePageNo() == 10 ? 0
													: episodeList.get(pos)
															.getLastEpisodePageNo());
									in.putExtras(b);
									startActivity(in);
									isClick = false;
								}
							} catch (Exception e) {
								isClick = false;
								e.printStackTrace();
							}
						}

					} else {
						// check episode image downloaded
						checkEpisodeIsDownloaded(pos);
					}

				} else {
					Intent intent = new Intent(Episode_List_Activity.this,
							Reintsall_Episode_Activity.class);
					intent.putExtra("chapter_no", pos + 1);
					startActivity(intent);
					isClick = false;
				}
			} else {
				// An unpurchased episode in row index 1 (label "B2") goes to
				// Episode_Purchase_Activity. Every other unpurchased episode goes to the in-app
				// purchase screen.
				if (pos == 1) {
					Intent intent = new Intent(Episode_List_Activity.this,
							Episode_Purchase_Activity.class);
					intent.putExtra("chapter_no", pos + 1);
					startActivity(intent);
					isClick = false;
				} else {
					Intent intent = new Intent(Episode_List_Activity.this,
							Purchase_Episode_InApp_Activity.class);
					intent.putExtra("chapter_no", pos + 1);
					startActivity(intent);
					isClick = false;
				}

			}
		} else {
			Intent intent = new Intent(Episode_List_Activity.this,
					Coming_Soon_Activity.class);
			intent.putExtra("chapter_no", pos + 1);
			startActivity(intent);
			isClick = false;

		}
	}

	/**
	 * A null list, or any record whose path is null, shows the alert. Only a list in which every
	 * path is set opens the slide show directly.
	 */
	private void checkEpisodeIsDownloaded(final int pos) {
		List<EpisodeInformationBean> listEpisodeImg = database
				.getEpisodeImagesList((pos + 1) + "");
		if (listEpisodeImg != null) {

			ArrayList<String> imagedownLoad = new ArrayList<String>();
			for (int i = 0; i < listEpisodeImg.size(); i++) {
				if (listEpisodeImg.get(i).getEpisodePath() == null) {
					imagedownLoad.add("no");
				} else {
					imagedownLoad.add("yes");
				}
			}
			if (imagedownLoad.contains("no"))
				openAlertDialog(pos);
			else
				startEpisodeSlideShowActivity(pos);
		} else
			openAlertDialog(pos);
	}

	/**
	 * alert dialog for user experience
	 * 
	 * @param pos
	 */
	private void openAlertDialog(final int pos) {
		// Pressing OK still opens the slide show. The back key instead cancels, clearing isClick
		// without opening anything.
		TextView textView = (TextView) new AlertDialog.Builder(this)
				.setMessage(
						getResources()
								.getString(R.string.turn_on_wi_fi_alert))
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog,
									final int id) {
								dialog.dismiss();
								startEpisodeSlideShowActivity(pos);
							}
						})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(final DialogInterface dialog,
							final int keyCode, final KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							isClick = false;
							dialog.dismiss();
							return true;
						}
						return false;
					}
				}).show().findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

	/**
	 * opens the slide show for the episode
	 * 
	 * @param pos
	 */
	private void startEpisodeSlideShowActivity(final int pos) {
		// Unlike the episode-1 branch, no asset paths are supplied here. "chapter_no" carries the
		// stored episode number instead of "slide".
		Bundle b = new Bundle();
		b.putStringArrayList("comics_path", null);
		b.putInt("episode_no", pos + 1);
		/**
		 * last position of images
		 **/
		b.putInt("last_position", episodeList.get(pos).getLastEpisodePageNo());
		/**
		 * style for the slide show Activity
		 */
		b.putString("chapter_no", episodeList.get(pos).getEpisodeNumber());
		Intent intent = new Intent(Episode_List_Activity.this,
				Episode_Slide_Show_Activity.class);
		intent.putExtras(b);
		startActivity(intent);
		isClick = false;

	}

}
