/*
 * Holds the app's cloud-to-device message permission name as a string constant.
 */
package app.zalvitix.activity;

public final class Manifest {
	public static final class permission {

		public static final String C2D_MESSAGE = "app.zalvitix.activity.permission.C2D_MESSAGE";
	}

}
