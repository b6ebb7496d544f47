/*
 * Shows the user which files became playable after rights arrived, using the path list that
 * DrmService passes in the "fileGotROList" extra. With exactly one path it shows a yes/no dialog
 * naming the file; yes asks DrmService for the file's content type and opens the file with an
 * ACTION_VIEW intent. With several paths it lists their bare file names under an OK button, which
 * sends DRM_PLAY_FEEDBACK so the service clears its list and counter. The rights-received
 * notification is cancelled as soon as the screen is created.
 */
package com.motorola.android.omadrm;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class DrmROPlayListActivity extends Activity {

    private static final String LTAG = "DrmROPlayListActivity";
    /**
     * Replaced on every onCreate with the list from the extras, or set to null when the intent has
     * no extras; being static, it keeps the last list any instance received.
     */
    public static ArrayList<String> fileGotROList = new ArrayList<String>();
    /**
     * Bare file names (the text after the last slash) shown by the list view; filled only when
     * several paths arrive.
     */
    private ArrayList<String> fileNameList = new ArrayList<String>();
    /**
     * Full path of the single file, kept in a field because the yes button's listener reads it
     * after onCreate has returned.
     */
    private String name;
    Button mOkBtn;
    ListView mRoList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses the same id DrmService posts the rights-received notification under, so opening
            // this screen dismisses that notification.
            mNM.cancel(R.string.DRM_NOTI_RCV_RO);
            Intent allSongIntent = getIntent();
            if (allSongIntent != null) {
                Bundle bundle = allSongIntent.getExtras();
                if (bundle != null) {
                    fileGotROList = bundle.getStringArrayList("fileGotROList");
                }
                else
                    fileGotROList = null;

            }
        
            Log.d(LTAG, "in DRMROPlayActivity ROList.size = " + fileGotROList.size());
            // One path gets the confirmation dialog; an empty list matches neither branch and
            // leaves the activity without a content view.
            if (fileGotROList != null && fileGotROList.size() == 1) {
                name = fileGotROList.get(0);
                Log.d(LTAG, "filename is " + name);
                // Android requires window features to be requested before setContentView, so this
                // call must stay first.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.alertdialog_lic_retrieved);

                TextView tvMessage = (TextView) findViewById(R.id.tv_message);
                String mLicenseReceivedMsg1 = getString(R.string.txt_dlg_lic_received1);
                String mLicenseReceivedMsg2 = getString(R.string.txt_dlg_lic_received2);
                // The full path is placed between two resource strings, e.g. first text +
                // "/sdcard/a.dcf" + second text.
                tvMessage.setText(mLicenseReceivedMsg1+name+mLicenseReceivedMsg2);

                Button buttonyes = (Button) findViewById(R.id.btn_yes);
                Button buttonno = (Button) findViewById(R.id.btn_no);
                buttonyes.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        sendToPlayer(name);
                        Log.i(LTAG, "Ueser select yes.");
                        finish();
                    }
                });
                buttonno.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        Log.i(LTAG, "Ueser select no.");
                        finish();
                    }
                });
            } else if (fileGotROList.size() > 1) {
                // The count leads the title, e.g. three files give "3 " followed by the resource
                // text.
                setTitle(fileGotROList.size() + " " + getString(R.string.DRM_DLG_MULTI_RO_TITLE));
                setContentView(R.layout.multiple_ro_received_screen);
                mOkBtn = (Button) findViewById(R.id.multiple_ro_received_screen_OK_Button);
                mOkBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        clickFeedback();
                    }
                });
                for (int i = 0; i < fileGotROList.size(); i++) {
                    String name = fileGotROList.get(i);
                    // Keeps the text after the last slash, e.g. "/sdcard/music/a.dcf" gives
                    // "a.dcf"; a path with no slash gives index -1 + 1 = 0, so the whole string is
                    // kept.
                    fileNameList.add(name.substring(name.lastIndexOf("/") + 1));
                }

                mRoList = (ListView) findViewById(R.id.multiple_ro_received_screen_listview);
                mRoList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, fileNameList));
                mRoList.setVerticalScrollBarEnabled(true);
                mRoList.setItemsCanFocus(true);

            }
        } catch (Exception e) {
            // Any failure while building the screen closes the activity instead of leaving it half
            // drawn.
            Log.e(LTAG, "Exception in onCreate", e);
            finish();
        }
    }
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Sends DRM_PLAY_FEEDBACK so the service empties its received-rights list and resets its
     * counter, making the next notification count from one again; it then dismisses the
     * notification and closes the screen.
     */
    private void clickFeedback() {
        Intent intent = new Intent();
        intent.setAction(DrmService.DRM_PLAY_FEEDBACK);
        startService(intent);
        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.cancel(R.string.DRM_NOTI_RCV_RO);
        finish();
    }


    /**
     * The content type comes from the file's DRM metadata through DrmService.getMimetype; when it
     * is null no player is started, and any exception is only logged.
     */
    private void sendToPlayer(String filefullpath) {
        Log.d(LTAG, "filename :" + filefullpath);

        try {
            String mimetype = DrmService.getMimetype(filefullpath);
            if (mimetype != null) {
                Log.d(LTAG, "Prepare to play " + filefullpath);
                Intent playintent = new Intent(android.content.Intent.ACTION_VIEW);
                // setDataAndType sets both values in one call; calling setData after setType would
                // clear the type.
                playintent.setDataAndType(Uri.fromFile(new File(filefullpath)), mimetype);
                playintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(playintent);
            }
        } catch (Exception e) {
            Log.e(LTAG, "Exception in SendtoPlayer", e);
        }
    }


}
