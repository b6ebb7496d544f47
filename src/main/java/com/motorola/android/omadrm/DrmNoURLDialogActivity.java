/*
 * Asks whether to delete a DRM file that has no rights issuer URL, taking its path from the
 * drmFilePath extra. Confirming removes the file through DrmService and starts a service with
 * DRM_DELETE_DRM_FILE_HASHMAP and the path as deleteName. Either answer closes the activity.
 */
package com.motorola.android.omadrm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class DrmNoURLDialogActivity extends Activity {
	public String filePath;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreateDialog ignores the id, so 2 just selects the one dialog.
		showDialog(2);
    }

    @Override
	protected Dialog onCreateDialog(int id) {
		// Read when the dialog is built, so the field is set before either button can run.
		filePath = getIntent().getStringExtra("drmFilePath");
		// The negative button carries the Yes label and does the deletion; the positive button
		// carries No and only closes the activity.
		return new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getString(R.string.DRM_DLG_DELETE_CONTENT_TITLE))
			.setMessage(getString(R.string.DRM_DLG_DELETE_CONTENT_TEXT))
			.setNegativeButton(R.string.DRM_DLG_DELETE_CONTENT_BTN_YES, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						/* User clicked Yes: delete the file */
						DrmService.removeFile(filePath);


						// The intent names only an action and no class, so the system decides
						// which service receives it.
						Intent deleteintent = new Intent();

						deleteintent.setAction("com.motorola.android.intent.action.DRM_DELETE_DRM_FILE_HASHMAP");
						deleteintent.putExtra("deleteName", filePath);
						startService(deleteintent);
						
						finish();
					}
				})
			.setPositiveButton(R.string.DRM_DLG_DELETE_CONTENT_BTN_NO, 
				new DialogInterface.OnClickListener() {
                	
					public void onClick(DialogInterface dialog, int whichButton) {
						
						/* User clicked No: keep the file */
						finish();
					}
				})
			.create();
	}

    @Override
    protected void onStart() {
		super.onStart();
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
    }
}
