// Stand-in for the Facebook SDK's Request (the Facebook SDK is not served, and Facebook can't be
// had): a status update is recorded in POSTED when the session is open.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Request {
	public static final List<String> POSTED = new ArrayList<String>();

	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session session;
	private final String message;
	private final Callback callback;

	private Request(Session session, String message, Callback callback) {
		this.session = session;
		this.message = message;
		this.callback = callback;
	}

	public static Request newStatusUpdateRequest(Session session, String message, Callback callback) {
		return new Request(session, message, callback);
	}

	public void executeAsync() {
		final Response response = new Response(session != null && session.isOpened() ? null
				: "the session is not open");
		if (response.getError() == null)
			POSTED.add(message);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onCompleted(response);
			}
		});
	}
}
