/*
 * Singleton that opens the active Facebook session, letting the SDK show its login, and posts the
 * share_twitter string once the session is open. The outcome reaches the activity by reflection,
 * so callers need no shared interface.
 */
package com.talreDor;

import android.app.Activity;
import android.content.Context;

import app.zalvitix.activity.R;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

// Facebook sharing: logs in, posts the app's share text, then calls the activity's
// Enable_user_Intration(1) on success or Enable_user_Intration(0) on failure
public class TalreDor {
	private static TalreDor instance;
	private final Context context;

	private TalreDor(Context context) {
		// The application context lets the static instance outlive any activity that created it.
		this.context = context.getApplicationContext();
	}

	public static synchronized TalreDor getInstance(Context context) {
		// Only the first caller's context is kept; later ones are ignored.
		if (instance == null)
			instance = new TalreDor(context);
		return instance;
	}

	public void facebookLogin(final Activity activity) {
		Session.openActiveSession(activity, true, new Session.StatusCallback() {
			public void call(Session session, SessionState state, Exception exception) {
				// Any state that isn't open reports 0, and the status callback may run once for
				// each state change.
				if (!state.isOpened()) {
					result(activity, 0);
					return;
				}
				Request.newStatusUpdateRequest(session,
						context.getResources().getString(R.string.share_twitter),
						new Request.Callback() {
							public void onCompleted(Response response) {
								result(activity, response.getError() == null ? 1 : 0);
							}
						}).executeAsync();
			}
		});
	}

	private void result(Activity activity, int value) {
		try {
			// getMethod finds only public methods; if the activity lacks a public
			// Enable_user_Intration(int), the exception is printed and nothing else happens.
			activity.getClass().getMethod("Enable_user_Intration", int.class)
					.invoke(activity, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
