package app.zalvitix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.inapppurchase.BillingService;
import app.zalvitix.activity.GCMIntentService;
import app.zalvitix.database.ZalvitixDatabase;

import com.android.providers.contacts.ContactsProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

// What the Android host does on a phone, for the tests and the example run
public final class Host {
	public static final File DATA = new File("/data/data/app.zalvitix.activity");

	// A freshly installed app: permissions granted, data folder made, contacts provider there
	public static Application install() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		DATA.mkdirs();
		new File(DATA, "zalvitix.db4o").delete();
		// a new process opens the store anew
		Field db = ZalvitixDatabase.class.getDeclaredField("db");
		db.setAccessible(true);
		db.set(null, null);
		ContactsProvider.clear();
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		return app;
	}

	// Runs the services the app started, as the system does
	public static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (name.equals(GCMIntentService.class.getName()))
				Robolectric.buildService(GCMIntentService.class, intent).create().get()
						.onHandleIntent(intent);
			else if (name.equals(BillingService.class.getName()))
				Robolectric.buildService(BillingService.class, intent).create();
		}
	}

	// Waits for an alert with the message and returns it
	public static AlertDialog waitForAlert(String message) throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message.equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	// Runs the main thread until the condition holds, for at most twenty seconds
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
