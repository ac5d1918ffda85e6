/*
 * Sends one text message to comma-separated recipients, typed or picked from a phone-contacts
 * autocomplete, and reacts to the radio's send result. onCreate loads contacts as "Name<number>"
 * strings into the autocomplete. The send button, or Done/Enter on the message field, calls
 * sendSMS. sendSMS shows a progress dialog, registers SMSSendStatus for the SMS_SENT broadcast and
 * sends to each recipient with one shared PendingIntent. On RESULT_OK the receiver either records
 * a purchase through setPurchasedEpisode, whose worker thread reports back via mHandler, or shows
 * a share-success dialog. isMessageSend and mProgressDlg are state shared by these paths.
 */
package app.zalvitix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import app.zalvitix.R;
import app.zalvitix.constant.Constant;
import app.zalvitix.database.ZalvitixDatabase;
import app.zalvitix.helper.CustomDialogAlert;
import app.zalvitix.sharedprefernce.SharedPreference;
import app.connection.NetworkCall;
import app.parser.Parser;

import com.facebook.Settings;

import java.util.ArrayList;
import java.util.List;

public class SMSActivity extends Activity implements View.OnClickListener 
{
	private MultiAutoCompleteTextView address;
	private EditText edMessage;
	private Button send, cancel;
	private ProgressDialog mProgressDlg;
	private SharedPreference sharedPreference;
	private SMSSendStatus smsSendStatus;
	private ZalvitixDatabase database;
	/**
	 * Read from the "episodeNumber" extra; it goes into the purchase request and into the
	 * "B"+number key written on success.
	 */
	private int episode_no;
	/**
	 * Set by sendSMS for each recipient and read by SMSSendStatus, which clears it after the first
	 * RESULT_OK so later broadcasts for other recipients do nothing.
	 */
	private boolean isMessageSend;
	/**
	 * Starts as an empty array so the adapter still gets an array when contact loading throws.
	 */
	private String[] phoneContacts=new String[0];
	private List<String> listDataPhone=new ArrayList<String>();

	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smscomposer);
		
		address = (MultiAutoCompleteTextView) findViewById(R.id.address);
		edMessage = (EditText) findViewById(R.id.mess);
		send = (Button) findViewById(R.id.send);
		cancel=(Button)findViewById(R.id.cancel);
		// getExtras() must be non-null here; Bundle.getInt yields 0 if the key is absent.
		episode_no=getIntent().getExtras().getInt("episodeNumber");
		sharedPreference = new SharedPreference(this);
		database=new ZalvitixDatabase(this);

		cancel.setOnClickListener(this);
		send.setOnClickListener(this);

		// Must run before the adapter is built, because the adapter takes the phoneContacts array
		// as it is at that moment.
		this.postSearchAddressbookFriends();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, phoneContacts);
		address.setAdapter( adapter );
		// Picked entries are joined with ", ", the separator sendSMS splits on.
		address.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

		edMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			@Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				boolean handled = false;
                // Done from the soft keyboard and IME_NULL (Enter on a hardware keyboard) both
                // send.
                if (actionId == EditorInfo.IME_ACTION_DONE) 
                {
                	sendSMS();
                	handled = true;
                }
                else if(actionId==EditorInfo.IME_NULL)
                {
                	sendSMS();
                	handled = true;
                }
                return handled;
            }
        });
	}

	@Override
	public void onClick(View v) 
	{
		if (v.equals(send)) 
			sendSMS();
		else if(v.equals(cancel))
			finish();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		Settings.publishInstallAsync(getApplicationContext(), Constant.FACEBOOK_APPID);
	}

	private void sendSMS() 
	{
		// Matches only digit strings, the empty string included.
		String regexStr = "^[0-9]*$";
		String SENT = "SMS_SENT";
		String addresses = address.getText().toString().trim();

		if (addresses.length() > 0 && edMessage.getText().toString().trim().length() > 0) 
		{
			try 
			{
				disableUserIntraction();
				if(addresses.endsWith(","))
					addresses=addresses.substring(0, addresses.length()-1);
				
				// Entries are not trimmed after the split: the "<" branch uses only the text
				// between brackets, and the other branch strips spaces itself.
				String[] num = addresses.split(",");
				SmsManager smsMng = SmsManager.getDefault();
				// Request code 0 with flags 0 returns the same broadcast for every recipient, so
				// every sent message fires the same SMS_SENT action.
				PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
						new Intent(SENT), 0);

				// Drops the receiver from an earlier send so repeated sends never stack receivers;
				// onDestroy unregisters the last one.
				if (smsSendStatus != null)
					unregisterReceiver(smsSendStatus);
				smsSendStatus = new SMSSendStatus();
				registerReceiver(smsSendStatus, new IntentFilter(SENT));

				for (int i = 0; i < num.length; i++) 
				{
					try 
					{
						// Contacts picked from the address book look like "Name<number>"
						if (num[i].contains("<")) 
							smsMng.sendTextMessage(num[i].substring(num[i].indexOf("<") + 1, num[i].indexOf(">")).replace("-", "").replace(" ", ""), null,edMessage.getText().toString(), sentPI, null);
						else 
						{
							// Example: "12-34 5a" becomes "12345a", fails the digit check, and
							// stops the loop; recipients before it have already been sent to.
							String number=num[i].replace("-", "").replace(" ", "");
							if(!number.matches(regexStr))
							{
								isMessageSend=false;
								enableUserInteraction();
								break;
							}
							else
								smsMng.sendTextMessage(num[i].replace("-", "").replace(" ", ""), null,edMessage.getText().toString(), sentPI, null);
						}
						// After the loop this holds only the outcome of the last recipient
						// processed.
						isMessageSend=true;
					} 
					catch (Exception e) 
					{
						enableUserInteraction();
						isMessageSend=false;
						e.printStackTrace();
					}
				}
			} 
			catch (Exception e) 
			{
				isMessageSend=false;
				e.printStackTrace();
				enableUserInteraction();
			}
			
			if(!isMessageSend)
				Toast.makeText(this, "Please enter the correct number.", Toast.LENGTH_SHORT).show();				
		}
		else
		{
			// When both fields are empty, the address prompt wins.
			if(addresses.length()==0)
			{
				Toast.makeText(this, "Please enter contact number", Toast.LENGTH_SHORT).show();
				address.requestFocus();
			}
			else
			{
				Toast.makeText(this, "Please enter message", Toast.LENGTH_SHORT).show();
				edMessage.requestFocus();
			}
		}
	}
	
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there;
	 * msg.obj is one of the three strings set in setPurchasedEpisode.
	 */
	private Handler mHandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			enableUserInteraction();
			
			if(msg.obj.toString().equals("success"))
			{
				statusUpdateDialog(getResources().getString(R.string.share_prompt));
			}
			else if(msg.obj.toString().equals("network_error"))
				new CustomDialogAlert(SMSActivity.this, Activity.RESULT_CANCELED);
			else if(msg.obj.toString().equals("parsing_error"))
				Toast.makeText(SMSActivity.this, getResources().getString(R.string.parsing_error), Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Does the network call and parsing off the main thread and touches no views; it hands the
	 * outcome to mHandler.
	 */
	private void setPurchasedEpisode()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				String response=null;
				Message msg=Message.obtain();
				
				try 
				{
					response=new NetworkCall(SMSActivity.this).setPurchaseEpisode("555", sharedPreference.getUDID(), episode_no+"");
					
					if(response!=null)
					{
						boolean purchased=new Parser(SMSActivity.this).parseEpisodePurchase(response);
						
						if(purchased)
						{
							// Example: episode 3 is stored as "B3", the same key form used for the
							// default episode list.
							database.setPurchaseEpisodeDownload("B"+episode_no);
							msg.obj="success";
						}
						else
							msg.obj="parsing_error";				
					}
					else
						msg.obj="network_error";
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					msg.obj="network_error";
				}
				// Exactly one message is sent, and every path sets obj first: success,
				// parsing_error, or network_error for a null response or any exception.
				mHandler.sendMessage(msg);			
			}
		}.start();
	}

	/**
	 * If anything throws before the copy at the end, phoneContacts keeps its empty array; a null
	 * display name becomes " ".
	 */
	private void postSearchAddressbookFriends() 
	{
		Cursor cursor;
		try 
		{
			cursor = getContacts();
			startManagingCursor(cursor);
			// With zero rows the loop below never runs, so the cursor is never read.
			if (cursor.getCount() > 0) 
				cursor.moveToFirst();
			

			int cursor_lenth = cursor.getCount();
			String name, phoneNo;
			for (int i = 0; i < cursor_lenth; i++) 
			{
				name = (cursor.getString(cursor.getColumnIndexOrThrow("display_name")) == null ? " " : cursor.getString(cursor.getColumnIndexOrThrow("display_name")));
				// "data1" is the column Phone.NUMBER names for phone rows.
				phoneNo = cursor.getString(cursor.getColumnIndexOrThrow("data1"));
				listDataPhone.add(name + "<" + phoneNo + ">");
				cursor.moveToNext();
			}

			phoneContacts=new String[listDataPhone.size()];
			for(int i=0;i<listDataPhone.size();i++)
				phoneContacts[i]=listDataPhone.get(i);

		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	private Cursor getContacts() 
	{
		Uri allcontacts = Phone.CONTENT_URI;
		// Queries all columns of every phone row, sorted by display name with localized collation.
		Cursor cr = managedQuery(allcontacts, null, null, null,Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

		if (cr.getCount() > 0)
			startManagingCursor(cr);

		return cr;
	}

	private void statusUpdateDialog(String message) 
	{
		AlertDialog alert_dialog = new AlertDialog.Builder(this).setMessage(message) 
				.setPositiveButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						setResult(RESULT_OK);
						finish();
					}
				}).show();

		// The message view exists only once show() has returned, so the lookup comes after it.
		TextView tv = (TextView) alert_dialog.findViewById(android.R.id.message);
		tv.setGravity(Gravity.CENTER);
	}

	/**
	 * getResultCode() carries the status the radio set on the SMS_SENT broadcast.
	 */
	private class SMSSendStatus extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Dismisses the progress dialog for any result code, error codes included.
			enableUserInteraction();
			
			switch (getResultCode()) 
			{
				case Activity.RESULT_OK:
					{
						// getIntent() here is the activity's launching intent, not the broadcast;
						// "purchase" routes success into recording the episode purchase.
						if(getIntent().getExtras().getString("fromWhere").equalsIgnoreCase("purchase"))
						{
							if(isMessageSend)
							{
								setPurchasedEpisode();							
							}
						}
						else
						{
							if(isMessageSend)
								statusUpdateDialog(getResources().getString(R.string.email_sms_share_success));
						}
						// one sent-intent serves every recipient: only the first result acts
						isMessageSend=false;
					}
					break;
	
				// All four listed error codes show the same toast; any other code does nothing
				// beyond dismissing the dialog.
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Toast.makeText(getBaseContext(), "SMS does not sent.", Toast.LENGTH_SHORT).show();
					break;
	
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Toast.makeText(getBaseContext(), "SMS does not sent.",  Toast.LENGTH_SHORT).show();
					break;
	
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Toast.makeText(getBaseContext(), "SMS does not sent.",  Toast.LENGTH_SHORT).show();
					break;
	
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Toast.makeText(getBaseContext(), "SMS does not sent.",  Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}

	/**
	 * A new cancelable dialog is built on each send, so the user can close it with Back while
	 * waiting.
	 */
	private void disableUserIntraction()
	{
		mProgressDlg = new ProgressDialog(this);
		mProgressDlg.setCancelable(true);
		mProgressDlg.setMessage(getResources().getString(R.string.progressbartitle));
		mProgressDlg.show();
	}
	
	private void enableUserInteraction()
	{
		// Requires disableUserIntraction to have run first; every caller is reached only after
		// sendSMS has created the dialog.
		if(mProgressDlg.isShowing())
			mProgressDlg.dismiss();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (smsSendStatus != null)
			unregisterReceiver(smsSendStatus);
	}
}
