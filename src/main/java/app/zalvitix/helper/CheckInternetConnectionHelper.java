/*
 * Reports whether the device currently has a connected network, using the context given at
 * construction to reach the platform connectivity service.
 */
package app.zalvitix.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckInternetConnectionHelper {
	private Context mContext;

	public CheckInternetConnectionHelper(Context context) {
		mContext = context;
	}

	// Check if internet connected
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		}
		return false;
	}
}
