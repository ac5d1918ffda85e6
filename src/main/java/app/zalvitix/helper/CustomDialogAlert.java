/*
 * The constructor itself builds and shows the dialog, so constructing the object is the whole call
 * and no reference needs to be kept.
 */
package app.zalvitix.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.zalvitix.activity.R;

// Network error alert; OK sets the given result code on the calling activity
public class CustomDialogAlert {

	public CustomDialogAlert(final Context context, final int resultCode) {
		new AlertDialog.Builder(context)
				.setMessage(context.getResources().getString(R.string.network_error1))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// A non-activity context only dismisses; setResult records the code but
						// doesn't finish the activity.
						if (context instanceof Activity)
							((Activity) context).setResult(resultCode);
					}
				}).show();
	}
}
