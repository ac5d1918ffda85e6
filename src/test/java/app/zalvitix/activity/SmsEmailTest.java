/*
 * Tests the SMS and email sharing screens. Setup adds two phone contacts and one email contact to
 * the test contacts provider, and these feed the address suggestions. The SMS test goes from the
 * share screen for episode 3 through SMSActivity, answers the platform's sent-intents, and checks
 * the unlock dialog, the recorded purchase and the result passed back. The email tests start a
 * GreenMail SMTP server on a free port and point the app at it through the gmail.smtp.host and
 * gmail.smtp.port system properties. Each server is stopped in a finally block.
 */
package app.zalvitix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;

import app.zalvitix.Host;

import com.android.providers.contacts.ContactsProvider;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmsEmailTest extends AppTest {

	@Before
	public void install() throws Exception {
		ContactsProvider.addPhone("Bob", "555 9876");
		ContactsProvider.addPhone("Ann", "555-1234");
		ContactsProvider.addEmail("Cy", "cy@example.org");
	}

	@Test
	public void smsToTwoContactsUnlocksTheEpisode() throws Exception {
		Option_Share_Screen_Activity share = shareScreen();
		share.findViewById(R.id.sms).performClick();
		Intent smsIntent = shadowOf(share).getNextStartedActivityForResult().intent;
		SMSActivity sms = Robolectric.buildActivity(SMSActivity.class, smsIntent).setup().get();
		MultiAutoCompleteTextView address = sms.findViewById(R.id.address);
		ListAdapter suggestions = address.getAdapter();
		// Suggestions are written as name<number>, and the contact added second comes first, so
		// the list is not in insertion order.
		assertEquals("Ann<555-1234>", suggestions.getItem(0));
		// Two recipients, each followed by the separator the suggestion field uses.
		address.setText(suggestions.getItem(0) + ", " + suggestions.getItem(1) + ", ");
		((EditText) sms.findViewById(R.id.mess)).setText("Read Zalvitix");
		sms.findViewById(R.id.send).performClick();
		// Send is pressed twice, yet only one SMS_SENT receiver is registered.
		sms.findViewById(R.id.send).performClick();
		assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
				.filter(receiver -> receiver.intentFilter.hasAction("SMS_SENT")).count());

		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// The last message went to the second recipient, with the space removed from the stored
		// number.
		assertEquals("5559876", sent.getDestinationAddress());
		assertEquals("Read Zalvitix", sent.getText());
		// the phone reports each recipient's message through the one sent-intent
		sent.getSentIntent().send(app, Activity.RESULT_OK, null);
		sent.getSentIntent().send(app, Activity.RESULT_OK, null);
		// After both results only one share_prompt dialog may appear. The sleep and idle give any
		// second dialog time to show before the count.
		AlertDialog unlocked = Host.waitForAlert(app.getString(R.string.share_prompt));
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof AlertDialog
				&& app.getString(R.string.share_prompt).equals(
						String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))).count());
		// A successful share records episode 3 as bought on the server for this device and marks
		// index 2 (episode 3) as purchased locally.
		assertTrue(server.purchases("udid-1").contains("3"));
		assertEquals(1, database.getEpisodeList().get(2).isPurchased());
		ReaderTest.press(unlocked, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(sms).getResultCode());
		// Feeding the SMS screen's RESULT_OK back makes the share screen finish.
		shadowOf(share).receiveResult(smsIntent, Activity.RESULT_OK, null);
		assertTrue(share.isFinishing());
	}

	@Test
	public void smsChecksItsFields() throws Exception {
		// a phone with no contacts provider
		ShadowContentResolver.reset();
		SMSActivity sms = Robolectric.buildActivity(SMSActivity.class, new Intent()
				.putExtra("episodeNumber", 0).putExtra("fromWhere", "share")).setup().get();
		EditText address = sms.findViewById(R.id.address);
		EditText message = sms.findViewById(R.id.mess);
		// Checks run in order: empty address, then empty message, then a number containing
		// letters. None of them sends anything.
		sms.findViewById(R.id.send).performClick();
		assertEquals("Please enter contact number", ShadowToast.getTextOfLatestToast());
		address.setText("555-12ab");
		sms.findViewById(R.id.send).performClick();
		assertEquals("Please enter message", ShadowToast.getTextOfLatestToast());
		message.setText("Hello");
		sms.findViewById(R.id.send).performClick();
		assertEquals("Please enter the correct number.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	@Test
	public void emailToTwoAddressesArrivesAndShowsSuccess() throws Exception {
		GreenMail smtp = smtp();
		try {
			EmailActivity email = emailScreen();
			MultiAutoCompleteTextView address = email.findViewById(R.id.address);
			assertEquals("Cy<cy@example.org>", address.getAdapter().getItem(0));
			// One suggested contact plus one typed address makes two recipients, so two messages
			// arrive.
			address.setText(address.getAdapter().getItem(0) + ", ann@example.com");
			((EditText) email.findViewById(R.id.title)).setText("Zalvitix");
			((EditText) email.findViewById(R.id.messageBody)).setText("Have a look");
			credentials(email, "me@gmail.com", "secret");

			Host.waitForAlert(app.getString(R.string.email_sms_share_success));
			MimeMessage[] received = smtp.getReceivedMessages();
			assertEquals(2, received.length);
			assertEquals("Zalvitix", received[0].getSubject());
			assertEquals("Have a look", ((String) received[0].getContent()).trim());
			// The sender is the account typed into the credentials dialog.
			assertEquals("me@gmail.com", received[0].getFrom()[0].toString());
		} finally {
			smtp.stop();
		}
	}

	@Test
	public void emailChecksAddressesAndTheGmailAccount() throws Exception {
		GreenMail smtp = smtp();
		try {
			EmailActivity email = emailScreen();
			EditText address = email.findViewById(R.id.address);
			// One malformed entry rejects the whole address list.
			address.setText("ann@example.com, not-an-address");
			((EditText) email.findViewById(R.id.messageBody)).setText("Have a look");
			email.findViewById(R.id.send).performClick();
			assertEquals("Please enter the correct email address", ShadowToast.getTextOfLatestToast());

			address.setText("ann@example.com");
			// An account outside Gmail is refused with a toast, and no mail reaches the server
			// within 300 ms.
			credentials(email, "me@example.com", "secret");
			assertEquals("Please enter your gmail email address", ShadowToast.getTextOfLatestToast());
			Thread.sleep(300);
			assertEquals(0, smtp.getReceivedMessages().length);

			// The SMTP server refuses the wrong password. The app shows a failure toast and its
			// latest dialog is no longer showing.
			credentials(email, "me@gmail.com", "wrong");
			Host.waitFor(() -> "The email could not be sent".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			smtp.stop();
		}
	}

	private Option_Share_Screen_Activity shareScreen() {
		return Robolectric.buildActivity(Option_Share_Screen_Activity.class,
				new Intent().putExtra("episodeNumber", 3)).setup().get();
	}

	private EmailActivity emailScreen() throws Exception {
		EmailActivity email = Robolectric.buildActivity(EmailActivity.class, new Intent()
				.putExtra("episodeNumber", 0).putExtra("fromWhere", "share")).setup().get();
		// Email suggestions are filled in asynchronously, so the screen is returned only once the
		// address field has an adapter.
		Host.waitFor(() -> ((MultiAutoCompleteTextView) email.findViewById(R.id.address))
				.getAdapter() != null);
		return email;
	}

	/**
	 * Pressing send opens a dialog that asks for the account and password. This fills it and
	 * confirms.
	 */
	private static void credentials(EmailActivity email, String account, String password) {
		email.findViewById(R.id.send).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.emailEditText)).setText(account);
		((EditText) dialog.findViewById(R.id.passEditText)).setText(password);
		dialog.findViewById(R.id.Ok).performClick();
	}

	private static GreenMail smtp() {
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		// Registers the one account the tests log in with. Any other password is refused, which
		// the failure test relies on.
		smtp.setUser("me@gmail.com", "me@gmail.com", "secret");
		System.setProperty("gmail.smtp.host", "127.0.0.1");
		System.setProperty("gmail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		return smtp;
	}
}
