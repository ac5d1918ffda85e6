// Stand-in for the Facebook SDK's Session (the Facebook SDK is not served, and its sign-in
// service can't be had): login is an activity started for a result, and the session opens when
// that result comes back OK to the activity's onActivityResult.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

public class Session {
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
	public static final String LOGIN_ACTION = "com.facebook.LOGIN";

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;
	private SessionState state = SessionState.OPENING;
	private StatusCallback callback;

	public static Session getActiveSession() {
		return activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			StatusCallback callback) {
		activeSession = new Session();
		activeSession.callback = callback;
		activity.startActivityForResult(new Intent(LOGIN_ACTION), DEFAULT_AUTHORIZE_ACTIVITY_CODE);
		return activeSession;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || state != SessionState.OPENING)
			return false;
		state = resultCode == Activity.RESULT_OK ? SessionState.OPENED
				: SessionState.CLOSED_LOGIN_FAILED;
		callback.call(this, state, state.isOpened() ? null : new Exception("login cancelled"));
		return true;
	}
}
