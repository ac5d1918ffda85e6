/*
 * Receives cloud push messages whose JSON payload announces an episode, records it and posts a
 * status-bar notification for it. onMessage parses the payload and marks the episode available in
 * ZalvitixDatabase. When the id is higher than the stored episode total, it raises the total and
 * broadcasts a list refresh, but only if the app's process is in the foreground. onRegistered
 * keeps the registration id in the shared static Constant.DEVICE_ID. ForegroundCheckTask's check
 * is called directly on the message thread rather than executed as a task.
 */
package app.zalvitix.activity;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import app.zalvitix.constant.Constant;
import app.zalvitix.database.ZalvitixDatabase;
import app.zalvitix.sharedprefernce.SharedPreference;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.List;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	static NotificationManager mNotificationManager;

	private ZalvitixDatabase database = new ZalvitixDatabase(this);
	private SharedPreference sharedPreference;

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onError(Context context, String errorId) {

	}

	@Override
	protected void onMessage(Context mContext, Intent intent) {

		// Any failure from here on, such as a null payload, a missing key or a non-numeric
		// episode_id, lands in the catch below, so no notification is shown for that message.
		String response = intent.getStringExtra("payload");
		sharedPreference = new SharedPreference(mContext);

		try {

			JSONObject jObject = new JSONObject(response);
			String alert = jObject.getString("alert");
			if (alert.trim().length() == 0) {
				alert = "A new episode of Zalvitix is available!";
			}

			database.setEpisodeAvailable(jObject.getString("episode_id"));
			// Example: episode_id "7" with a stored total of 5 sets the total to 7; a repeated or
			// lower id leaves the total unchanged and sends no broadcast.
			if (Integer.parseInt(jObject.getString("episode_id")) > sharedPreference
					.getTotalEpisode()) {
				sharedPreference.setTotalEpisode(Integer.parseInt(jObject
						.getString("episode_id")));
				if (new ForegroundCheckTask().isAppOnForeground(mContext)) {
					Intent refreshIntent = new Intent();
					refreshIntent.setAction("listRefersh");
					sendBroadcast(refreshIntent);
				}
			}
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(R.drawable.app_icon,
					alert, System.currentTimeMillis());

			notification.defaults |= Notification.DEFAULT_SOUND;
			Intent notificationIntent = new Intent(this, Splash_Screen_Activity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.setLatestEventInfo(getApplicationContext(), "Zalvitix",
					alert, contentIntent);

			// The episode id doubles as the notification id, so a second message for the same
			// episode replaces the earlier notification instead of adding one.
			mNotificationManager.notify(jObject.getInt("episode_id"),
					notification);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onRegistered(Context mContext, String registrationId) {

		Constant.DEVICE_ID = registrationId;
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {

	}

	private class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Context... params) {

			Context context = params[0].getApplicationContext();
			return isAppOnForeground(context);

		}

		boolean isAppOnForeground(Context context) {
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);

			List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
					.getRunningAppProcesses();
			// A null process list is treated as not in the foreground.
			if (appProcesses == null) {
				return false;
			}
			final String packageName = context.getPackageName();
			// The app counts as foreground only when a process named exactly like the package has
			// foreground importance.
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						&& appProcess.processName.equals(packageName)) {
					return true;
				}
			}
			return false;
		}

	}

}
