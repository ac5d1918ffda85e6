/*
 * Wraps a twitter4j client whose consumer key is set at construction and whose access token is
 * restored from the "twitter" preferences when one was saved. authorize fetches a request token on
 * a worker thread, then shows Twitter's page in a WebView dialog on the UI thread; the callback
 * URL's verifier is traded for an access token on another worker thread, which saves it. Each
 * outcome reaches the listener on the UI thread, so setListener must be called before authorize.
 */
package app.zalvitix.twitter;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

// Twitter sharing through OAuth 1.0a; the access token and user name are kept in preferences
public class TwitterApp {
	public static final String CALLBACK_URL = "twitterapp://connect";
	private static final String PREFERENCES = "twitter";

	public interface TwDialogListener {
		void onComplete(String value);

		void onError(String value);
	}

	private final Activity context;
	private final Twitter twitter;
	private final SharedPreferences preferences;
	private TwDialogListener listener;
	/**
	 * Set by authorize's thread and read by getAccessToken's, which only runs after the page
	 * opened from this token has reached the callback.
	 */
	private RequestToken requestToken;

	public TwitterApp(Activity context, String consumerKey, String consumerSecret) {
		this.context = context;
		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(consumerKey, consumerSecret);
		preferences = context.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
		if (hasAccessToken())
			twitter.setOAuthAccessToken(new AccessToken(preferences.getString("token", null),
					preferences.getString("secret", null)));
	}

	public void setListener(TwDialogListener listener) {
		this.listener = listener;
	}

	public boolean hasAccessToken() {
		// Only the token is checked; the secret is written together with it in getAccessToken.
		return preferences.getString("token", null) != null;
	}

	public String getUsername() {
		return preferences.getString("username", "");
	}

	public void updateStatus(String status) throws Exception {
		twitter.updateStatus(status);
	}

	// Shows Twitter's authorization page; reaching the callback URL completes the login
	public void authorize() {
		new Thread() {
			@Override
			public void run() {
				try {
					requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
					context.runOnUiThread(new Runnable() {
						public void run() {
							showAuthorizationPage(requestToken.getAuthorizationURL());
						}
					});
				} catch (final Exception e) {
					error(e);
				}
			}
		}.start();
	}

	private void showAuthorizationPage(String url) {
		final Dialog dialog = new Dialog(context);
		WebView webView = new WebView(context);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String pageUrl) {
				// Returning false lets the WebView load every page that isn't the callback.
				if (!pageUrl.startsWith(CALLBACK_URL))
					return false;
				dialog.dismiss();
				String verifier = Uri.parse(pageUrl).getQueryParameter("oauth_verifier");
				if (verifier == null)
					listener.onError("Twitter authorization was denied");
				else
					getAccessToken(verifier);
				// Returning true keeps the WebView from trying to load the app's callback scheme.
				return true;
			}
		});
		webView.loadUrl(url);
		dialog.setContentView(webView);
		dialog.show();
	}

	private void getAccessToken(final String verifier) {
		new Thread() {
			@Override
			public void run() {
				try {
					final AccessToken accessToken = twitter.getOAuthAccessToken(requestToken,
							verifier);
					twitter.setOAuthAccessToken(accessToken);
					// commit writes before returning; this runs on the worker thread, not the UI
					// thread.
					preferences.edit().putString("token", accessToken.getToken())
							.putString("secret", accessToken.getTokenSecret())
							.putString("username", accessToken.getScreenName()).commit();
					context.runOnUiThread(new Runnable() {
						public void run() {
							listener.onComplete(accessToken.getScreenName());
						}
					});
				} catch (Exception e) {
					error(e);
				}
			}
		}.start();
	}

	/**
	 * Every failure path goes through here, so errors from both worker threads reach onError on
	 * the UI thread.
	 */
	private void error(final Exception e) {
		e.printStackTrace();
		context.runOnUiThread(new Runnable() {
			public void run() {
				listener.onError(e.getMessage());
			}
		});
	}
}
