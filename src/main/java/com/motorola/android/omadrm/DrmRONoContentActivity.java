/*
 * Shows one info dialog as the activity is created. Both OK and a back-key cancel go through
 * clickFeedback, so every dismissal ends the same way: an intent to the service, the notice
 * cancelled, and the activity finished.
 */
package com.motorola.android.omadrm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from the "rights received, no content" notification. Dismissing the message tells the
 * service to reset its count and cancels the notification.
 */
public class DrmRONoContentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreateDialog ignores the id and always builds the same dialog, so 1 only needs to stay
		// the same between calls.
		showDialog(1);
    }

    @Override
	protected Dialog onCreateDialog(int id) {
		return new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(getString(R.string.DRM_NOTI_RCV_RO_NO_CONTENT))
			.setMessage(getString(R.string.DRM_NOTI_MSG_NO_CONTENT))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					clickFeedback();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				// Treating a cancel like OK means the service's count is reset however the user
				// leaves the dialog.
				public void onCancel(DialogInterface dialog) {
					clickFeedback();
				}
			})
			.create();
	}

    private void clickFeedback() {
        Intent intent = new Intent();
        // The intent carries only an action, so it reaches DrmService through the manifest's
        // intent filter; the tests check that it resolves.
        intent.setAction(DrmService.DRM_RCV_RO_NO_CONTENT_FEEDBACK);
        startService(intent);
        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice is posted under this string resource id, as the tests' notification lookup
        // shows, so cancelling by it removes that notice.
        mNM.cancel(R.string.DRM_NOTI_RCV_RO_NO_CONTENT);
        finish();
    }
}
