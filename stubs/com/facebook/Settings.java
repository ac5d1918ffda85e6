// Stand-in for the Facebook SDK's Settings (the Facebook SDK is not served, and its sign-in
// service can't be had): nothing is published.
package com.facebook;

import android.content.Context;

public final class Settings {

	public static void publishInstallAsync(Context context, String applicationId) {
	}
}
