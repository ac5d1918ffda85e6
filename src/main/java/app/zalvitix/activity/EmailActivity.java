/*
 * Lets the user write a message, pick recipients from contact email addresses, and send it through
 * a Gmail account whose address and password are typed into a dialog. Contacts are read on a
 * background thread and handed to the address field's autocomplete through mhandler. Sending first
 * checks every address, then asks for credentials, then mails on a worker thread. When the
 * intent's "fromWhere" extra is "purchase", a successful send is followed by a network call that
 * records episode_no as purchased, and mHandler reports the outcome. A progress dialog blocks
 * input from the credential step until a final result is shown.
 */
package app.zalvitix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import app.zalvitix.constant.Constant;
import app.zalvitix.database.ZalvitixDatabase;
import app.zalvitix.helper.CustomDialogAlert;
import app.zalvitix.sharedprefernce.SharedPreference;
import app.connection.NetworkCall;
import app.parser.Parser;

import com.facebook.Settings;

import java.util.ArrayList;
import java.util.List;

public class EmailActivity extends Activity implements View.OnClickListener {

	private EditText subject, emailBody;
	private MultiAutoCompleteTextView address;
	private Button send, cancel;
	/**
	 * Stays null until the background thread in email() fills it. mhandler reads it only after
	 * that thread posts its message.
	 */
	private String[] emailContacts = null;
	/**
	 * Each entry has the form "Name<address>", which sendEmail() later splits apart on the angle
	 * brackets.
	 */
	private List<String> listEmailData = new ArrayList<String>();
	private String matchEmail = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	/**
	 * A new dialog is built on every call to takeUserCredentialDialog().
	 */
	private Dialog takeUserCredentialDialog;
	/**
	 * Stops the keyboard Done action on the body from opening a second credential dialog. It is
	 * reset when that dialog is cancelled or after credentials are accepted.
	 */
	private boolean isDialogShow;
	/**
	 * Created only in disableUserIntraction(), which runs before every path that reaches
	 * enableUserInteraction().
	 */
	private ProgressDialog mProgressDlg;
	private SharedPreference sharedPreference;
	private ZalvitixDatabase database;

	private int episode_no;// These episode no is for the episode purchase.

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_composer);

		subject = (EditText) findViewById(R.id.title);
		emailBody = (EditText) findViewById(R.id.messageBody);
		address = (MultiAutoCompleteTextView) findViewById(R.id.address);
		send = (Button) findViewById(R.id.send);
		cancel = (Button) findViewById(R.id.cencel);
		// Requires extras to be present. If "episodeNumber" is missing, getInt yields 0. Only
		// setPurchasedEpisode() reads this value.
		episode_no = getIntent().getExtras().getInt("episodeNumber");
		sharedPreference = new SharedPreference(this);
		database = new ZalvitixDatabase(this);

		send.setOnClickListener(this);
		cancel.setOnClickListener(this);
		email();

		emailBody.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// IME_NULL is the action id passed for the Enter key, so both Done and Enter
				// trigger a send.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_NULL) {
					if (!isDialogShow) {
						sendEmail();
						// If validation fails and no dialog opens, this stays false, so the next
						// Done tries again.
						isDialogShow = takeUserCredentialDialog != null
								&& takeUserCredentialDialog.isShowing();
						return true;
					}

				}
				return false;
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		Settings.publishInstallAsync(getApplicationContext(), Constant.FACEBOOK_APPID);

	}

	@SuppressWarnings("deprecation")
	private void email() {
		// The query and loop run off the UI thread. The result reaches the UI only through
		// mhandler, which was created on the main thread.
		new Thread() {
			public void run() {
				Cursor cursor = getEmailContacts();
				if (cursor == null)
					return;

				// Ends the management that managedQuery set up, so the activity lifecycle no
				// longer requeries or closes this cursor and the explicit close below owns it.
				startManagingCursor(cursor);
				stopManagingCursor(cursor);

				// On an empty result, getCount() is 0, so the loop is skipped and emailContacts
				// becomes an empty array.
				cursor.moveToFirst();

				for (int j = 0; j < cursor.getCount(); j++) {
					String name = cursor.getString(cursor
							.getColumnIndexOrThrow(CommonDataKinds.Phone.DISPLAY_NAME));
					String phoneEmail = cursor.getString(cursor
							.getColumnIndex(CommonDataKinds.Email.DATA1));
					listEmailData.add("" + name + "<" + phoneEmail + ">");
					cursor.moveToNext();

				}
				cursor.close();
				emailContacts = new String[listEmailData.size()];
				for (int i = 0; i < listEmailData.size(); i++)
					emailContacts[i] = listEmailData.get(i);

				// mhandler ignores the payload and treats the message only as a completion signal.
				Message msg = new Message();
				msg.obj = "email_success";
				mhandler.sendMessage(msg);
			};
		}.start();

	}

	@SuppressWarnings("deprecation")
	private Cursor getEmailContacts() {
		// CONTENT_URI is the URI to access the
		// ContactsContract.CommonDataKinds.Email table
		Uri uri = CommonDataKinds.Email.CONTENT_URI;

		// The DISPLAY_NAME contains the contact's display name
		// The DATA contains the email address
		String[] projection = { CommonDataKinds.Email._ID,
				CommonDataKinds.Email.CONTACT_ID,
				CommonDataKinds.Email.PHOTO_ID,
				CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Email.DATA };

		// Only rows whose email address is not empty
		String condition = CommonDataKinds.Email.DATA + " != ''";

		// This is the order to display the data i.e. sort the data be
		// DISPLAY_NAME alphabetically
		String order = CommonDataKinds.Email.DISPLAY_NAME
				+ " COLLATE LOCALIZED ASC";
		Cursor cursor = managedQuery(uri, projection, condition, null, order);
		return cursor;
	}

	// it is use to create list of email from contacts
	private Handler mhandler = new Handler() {
		// CommaTokenizer lets the user choose several recipients. Each completion is followed by
		// ", ", which the send paths strip off.
		public void handleMessage(Message msg) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					EmailActivity.this,
					android.R.layout.simple_dropdown_item_1line, emailContacts);
			address.setAdapter(adapter);
			address.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		}

	};

	@Override
	public void onClick(View v) {

		if (v.equals(send)) {

			sendEmail();

		} else if (v.equals(cancel)) {

			finish();

		}

	}

	private void sendEmail() {

		// Both fields must be non-blank. Otherwise the address is checked first and focus moves to
		// whichever field is empty.
		if (address.getText().toString().trim().length() > 0
				&& emailBody.getText().toString().trim().length() > 0) {

			int count = 0;
			try {
				String address1 = address.getText().toString().trim();

				// Removes the trailing comma that the tokenizer leaves after the last completion.
				if (address1.endsWith(","))
					address1 = address1.substring(0, address1.length() - 1);
				String address_sp[] = address1.split(",");

				for (count = 0; count < address_sp.length; count++) {

					String email_verify = "";

					if (address_sp[count].contains("<")) {

						email_verify = address_sp[count].substring(
								address_sp[count].indexOf("<") + 1,
								address_sp[count].indexOf(">"));
					} else {
						email_verify = address_sp[count].trim();
					}

					if (email_verify.matches(matchEmail)) {

						continue;

					} else {

						// Stops at the first address that fails to match, so count equals the
						// array length only when every address matched. With three addresses and
						// the second invalid, count is 1 and the toast appears.
						break;
					}
				}

				if (count == address_sp.length) {

					takeUserCredentialDialog();

				} else {

					Toast.makeText(this, "Please enter the correct email address",
							Toast.LENGTH_SHORT).show();

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {

			if (address.getText().toString().trim().length() == 0) {

				Toast.makeText(this, "Please enter the email address",
						Toast.LENGTH_SHORT).show();
				address.requestFocus();

			} else {

				Toast.makeText(this, "Please enter the message",
						Toast.LENGTH_SHORT).show();
				emailBody.requestFocus();

			}

		}

	}

	/**
	 * text is the comma-joined list built by sendEmail(String, String), including its trailing
	 * comma. The typed account and password are used to build the GMailSender.
	 */
	private void sendemail(final String text, final String email,
			final String pass) {
		new Thread() {
			public void run() {

				try {
					Looper.prepare();
					String address1 = "";
					if (text.endsWith(","))
						address1 = text.substring(0, text.length() - 1);
					else
						address1 = text;

					GMailSender sender = new GMailSender(email, pass);
					sender.sendMail(subject.getText().toString(),
							emailBody.getText().toString(), email, address1);

					// In the purchase flow, the progress dialog stays up through
					// setPurchasedEpisode() until mHandler dismisses it. Any other flow shows the
					// success dialog immediately.
					if (getIntent().getExtras().getString("fromWhere")
							.equalsIgnoreCase("purchase")) {

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								setPurchasedEpisode();

							}
						});

					} else {

						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								enableUserInteraction();
								statusUpdateDialog(getResources().getString(
										R.string.email_sms_share_success));

							}
						});

					}

				} catch (Exception e) {

					e.printStackTrace();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							enableUserInteraction();
							Toast.makeText(EmailActivity.this, "The email could not be sent",
									Toast.LENGTH_SHORT).show();
						}
					});

				}

			}
		}.start();

	}

	/**
	 * Reports the purchase to the server using the fixed value "555", the stored UDID and the
	 * episode number. On a successful parse, it marks "B" plus the number in the database, for
	 * example "B3" for episode 3. Every path sends exactly one message to mHandler.
	 */
	private void setPurchasedEpisode() {

		new Thread() {

			@Override
			public void run() {
				Looper.prepare();
				Message msg = Message.obtain();
				try {
					NetworkCall networkCall = new NetworkCall(
							EmailActivity.this);
					String response = networkCall.setPurchaseEpisode("555",
							sharedPreference.getUDID(), "" + episode_no);

					if (response != null) {
						Parser parser = new Parser(EmailActivity.this);
						boolean purchased = parser
								.parseEpisodePurchase(response);
						if (purchased) {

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
					// Exceptions are reported the same way as a null response.
					e.printStackTrace();
					msg.obj = "network_error";

				}

				mHandler.sendMessage(msg);

			}
		}.start();
	}

	/**
	 * Always dismisses the progress dialog first. Any payload other than the two error strings,
	 * including "success", shows the share prompt, whose OK button returns RESULT_OK.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			enableUserInteraction();
			if (msg.obj.toString().equals("network_error")) {
				new CustomDialogAlert(EmailActivity.this, Activity.RESULT_CANCELED);
			} else if (msg.obj.toString().equals("parsing_error")) {
				Toast.makeText(
						EmailActivity.this,
						EmailActivity.this.getResources().getString(
								R.string.parsing_error), Toast.LENGTH_SHORT)
						.show();
			} else {
				statusUpdateDialog(getResources().getString(
						R.string.share_prompt));
			}
		}
	};

	private void takeUserCredentialDialog() {

		takeUserCredentialDialog = new Dialog(EmailActivity.this);
		takeUserCredentialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View v = getLayoutInflater().inflate(
				R.layout.user_credential_email_activity, null);
		takeUserCredentialDialog.setContentView(v);
		final EditText emailId = (EditText) v
				.findViewById(R.id.emailEditText);
		final EditText password = (EditText) v
				.findViewById(R.id.passEditText);
		Button ok = (Button) v.findViewById(R.id.Ok);
		Button cancel = (Button) v.findViewById(R.id.cancel);

		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				if (actionId == EditorInfo.IME_ACTION_DONE) {

					if (emailId.getText().toString().trim()
							.matches(matchEmail)) {
						if (emailId.getText().toString().trim()
								.endsWith("@gmail.com")) {
							sendEmail(emailId.getText().toString()
									.trim(), password.getText().toString());
						} else {

							Toast.makeText(
									EmailActivity.this,
									"Please enter your gmail email address",
									Toast.LENGTH_SHORT).show();

						}
					} else {

						Toast.makeText(EmailActivity.this,
								"Please enter the correct email address",
								Toast.LENGTH_SHORT).show();

					}

				}
				// Returning false lets the default Done handling continue even after a send.
				return false;
			}
		});

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (emailId.getText().toString().trim().matches(matchEmail)) {
					if (emailId.getText().toString().trim()
							.endsWith("@gmail.com")) {

						sendEmail(emailId.getText().toString().trim(),
								password.getText().toString());
					} else {

						Toast.makeText(EmailActivity.this,
								"Please enter your gmail email address",
								Toast.LENGTH_SHORT).show();

					}
				} else {

					Toast.makeText(EmailActivity.this,
							"Please enter the correct email address",
							Toast.LENGTH_SHORT).show();

				}

			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				takeUserCredentialDialog.dismiss();
				isDialogShow = false;

			}
		});

		takeUserCredentialDialog.show();
	}

	private void sendEmail(String emailId, String password) {

		if (emailId.trim().length() > 0 && password.trim().length() > 0) {

			disableUserIntraction();
			String address1 = address.getText().toString().trim();

			if (address1.endsWith(","))
				address1 = address1.substring(0, address1.length() - 1);
			String address_sp[] = address1.split(",");

			StringBuilder addressData = new StringBuilder();

			for (int i = 0; i < address_sp.length; i++) {

				try {
					if (address_sp[i].contains("<")) {

						addressData.append(address_sp[i].substring(
								address_sp[i].indexOf("<") + 1,
								address_sp[i].indexOf(">")));

					} else {

						addressData.append(address_sp[i]);
					}
					addressData.append(",");

				} catch (Exception e) {
					// A malformed piece is left out, but the loop and the send still go ahead. The
					// progress dialog is dismissed here anyway.
					enableUserInteraction();
					e.printStackTrace();
				}
			}

			sendemail(addressData.toString(), emailId, password);
			// The dialog closes and the flag resets as soon as the worker starts, without waiting
			// for the send. The outcome arrives later through runOnUiThread.
			isDialogShow = false;
			takeUserCredentialDialog.cancel();
		} else {
			if (emailId.trim().length() == 0)
				Toast.makeText(EmailActivity.this, "Please enter email-id",
						Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(EmailActivity.this, "Please enter password",
						Toast.LENGTH_SHORT).show();

		}

	}

	/**
	 * The message view is found only after show() has built the dialog. OK sets RESULT_OK and
	 * closes the activity.
	 */
	private void statusUpdateDialog(String message) {

		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_OK);
						finish();

					}
				}).show();
		TextView textView = (TextView) dialog
				.findViewById(android.R.id.message);
		textView.setTextSize(18);
		textView.setGravity(Gravity.CENTER);

	}

	private void disableUserIntraction() {
		mProgressDlg = new ProgressDialog(this);
		// Cannot be cancelled, so the Back key cannot remove it while a worker thread is running.
		mProgressDlg.setCancelable(false);

		mProgressDlg.setMessage(this.getResources().getString(
				R.string.progressbartitle));

		mProgressDlg.show();

	}

	private void enableUserInteraction() {

		// The isShowing check makes repeated calls harmless once the dialog is gone.
		if (mProgressDlg.isShowing()) {
			mProgressDlg.dismiss();
		}

	}

}
