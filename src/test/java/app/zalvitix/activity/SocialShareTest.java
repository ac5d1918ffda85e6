/*
 * Tests Twitter and Facebook sharing from two places. The share screen for episode 3 unlocks the
 * episode after a post, while the landscape reader screen only shows a success message. A local
 * TwitterServer answers the Twitter API calls. Facebook login is completed by replying to the
 * started login activity, and posted texts are read from Request.POSTED. Both sources keep earlier
 * tests' posts, so tests compare against counts taken before they act.
 */
package app.zalvitix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.zalvitix.Host;

import com.facebook.Request;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import twitter.server.TwitterServer;

@RunWith(RobolectricTestRunner.class)
public class SocialShareTest extends AppTest {
	/**
	 * Static and created only when null, so all tests in the class share one running server and
	 * its status list.
	 */
	private static TwitterServer twitter;
	private String shareText;

	@Before
	public void install() throws Exception {
		if (twitter == null) {
			twitter = new TwitterServer(0, "reader");
			twitter.useAsTwitterApi();
		}
		shareText = app.getString(R.string.share_twitter);
	}

	@Test
	public void twitterAuthorizesOncePostsAndUnlocks() throws Exception {
		Option_Share_Screen_Activity share = shareScreen();
		// Posts from earlier tests stay on the shared server, so new posts are counted from this
		// baseline.
		int posted = twitter.statuses().size();
		share.findViewById(R.id.twitter).performClick();
		approveOnTwitterPage();
		AlertDialog unlocked = Host.waitForAlert(app.getString(R.string.share_prompt));
		ReaderTest.press(unlocked, DialogInterface.BUTTON_POSITIVE);
		// The stored status is prefixed with the user name the server was created with.
		assertEquals("reader: " + shareText, twitter.statuses().get(posted));
		assertTrue(server.purchases("udid-1").contains("3"));
		assertEquals(1, database.getEpisodeList().get(2).isPurchased());
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());

		shareScreen().findViewById(R.id.twitter).performClick();
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != unlocked);
		// A second share posts again without a new authorization. Only one non-alert dialog, the
		// authorization page, was shown in the whole test.
		assertEquals(posted + 2, twitter.statuses().size());
		assertEquals(1, ShadowDialog.getShownDialogs().stream()
				.filter(dialog -> !(dialog instanceof AlertDialog)).count());
	}

	@Test
	public void aFailedTweetSaysSo() throws Exception {
		// Stored but expired credentials make the tweet fail, so the duplicate-prompt message
		// names Twitter and nothing is bought.
		app.getSharedPreferences("twitter", 0).edit().putString("token", "expired")
				.putString("secret", "expired").commit();
		shareScreen().findViewById(R.id.twitter).performClick();
		Host.waitForAlert(app.getString(R.string.share_prompt_duplicate) + " Twitter");
		assertTrue(server.purchases("udid-1").isEmpty());
	}

	@Test
	public void twitterFromTheReaderShowsSuccess() throws Exception {
		LandScape_Option_Share_Screen_Activity share = Robolectric.buildActivity(
				LandScape_Option_Share_Screen_Activity.class).setup().get();
		share.findViewById(R.id.twitter).performClick();
		approveOnTwitterPage();
		Host.waitForAlert(app.getString(R.string.twitter_share_success));
		// The reader's share screen reports success without recording any purchase.
		assertTrue(server.purchases("udid-1").isEmpty());
	}

	@Test
	public void facebookLoginPostsAndUnlocks() throws Exception {
		Option_Share_Screen_Activity share = shareScreen();
		share.findViewById(R.id.facebook).performClick();
		finishFacebookLogin(share, Activity.RESULT_OK);
		ReaderTest.press(Host.waitForAlert(app.getString(R.string.share_prompt)),
				DialogInterface.BUTTON_POSITIVE);
		assertEquals(shareText, Request.POSTED.get(Request.POSTED.size() - 1));
		assertTrue(server.purchases("udid-1").contains("3"));
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
		assertTrue(share.isFinishing());
	}

	@Test
	public void aCancelledFacebookLoginSaysSo() throws Exception {
		Option_Share_Screen_Activity share = shareScreen();
		// The cancelled login must leave the count of Facebook posts unchanged.
		int posted = Request.POSTED.size();
		share.findViewById(R.id.facebook).performClick();
		finishFacebookLogin(share, Activity.RESULT_CANCELED);
		Host.waitForAlert(app.getString(R.string.share_prompt_duplicate) + " Facebook");
		assertEquals(posted, Request.POSTED.size());
		assertTrue(server.purchases("udid-1").isEmpty());
	}

	@Test
	public void facebookFromTheReaderShowsSuccess() throws Exception {
		LandScape_Option_Share_Screen_Activity share = Robolectric.buildActivity(
				LandScape_Option_Share_Screen_Activity.class).setup().get();
		share.findViewById(R.id.facebook).performClick();
		finishFacebookLogin(share, Activity.RESULT_OK);
		Host.waitForAlert(app.getString(R.string.facebook_share_success));
	}

	private Option_Share_Screen_Activity shareScreen() {
		return Robolectric.buildActivity(Option_Share_Screen_Activity.class,
				new Intent().putExtra("episodeNumber", 3)).setup().get();
	}

	// The host's part: the login screen answers the activity
	private static void finishFacebookLogin(Activity activity, int resultCode) throws Exception {
		// The activity must have started the Facebook login for a result. Its reply is delivered
		// back with the given result code.
		Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.facebook.LOGIN", login.getAction());
		shadowOf(activity).receiveResult(login, resultCode, null);
		Host.waitFor(() -> true);
	}

	// The user's part on Twitter's page: approving leads the page to the app's callback
	private static void approveOnTwitterPage() throws Exception {
		// Waits for the authorization dialog, whose content view holds the page's WebView.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		WebView page = (WebView) content.getChildAt(0);
		HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(page)
				.getLastLoadedUrl()).openConnection();
		// With redirects off, the approval URL's Location header gives the callback address, which
		// the page's WebViewClient must claim by returning true.
		connection.setInstanceFollowRedirects(false);
		String callback = connection.getHeaderField("Location");
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback));
	}
}
