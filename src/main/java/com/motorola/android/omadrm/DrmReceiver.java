/*
 * Routes four broadcasts. A WAP push carrying rights in XML or WBXML form is written to a cache
 * file, handed to DrmManagerClient.saveRights and then deleted. The license-acquisition,
 * rights-installed and boot-completed broadcasts become service intents whose actions
 * DrmService.processIntent dispatches on. No state carries over between calls; the two fields are
 * written only on the push path.
 */
package com.motorola.android.omadrm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.drm.DrmManagerClient;
import android.drm.DrmRights;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves rights objects pushed over WAP and forwards license, rights-installed
 * and boot events to the DRM service.
 */
public class DrmReceiver extends BroadcastReceiver {

    /**
     * Hold the rights and client for the most recent push only; nothing reads them after onReceive
     * returns.
     */
    private DrmRights mDrmRights;
    private DrmManagerClient mDrmClient;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("DrmReceiver", "enter com.motorola.android.omadrm DrmReceiver Receive action " + intent.getAction());
        // This action is compared exactly, while the others below are compared ignoring case.
        if (intent.getAction().equals("android.provider.Telephony.WAP_PUSH_RECEIVED")) {
            String rightMimeType = intent.getType();
            // A null type is only logged; the checks below call equals on the literals, so a null
            // type simply matches neither and the push is ignored.
            if(rightMimeType == null) {
                Log.e("DrmReceiver", "rightMimeType is null");
            }

            // Check mime type
            if("application/vnd.oma.drm.rights+xml".equals(rightMimeType)
                    || "application/vnd.oma.drm.rights+wbxml".equals(rightMimeType)) {

                byte[] rightData = (byte[]) intent.getExtra("data");
                if(rightData == null) {
                    Log.e("DrmReceiver", "The rights data is invalid.");
                } else {
                    // A fixed name in the app's cache directory, so each push reuses the same
                    // path; any leftover file is deleted first and then recreated.
                    File tmpFile = new File(context.getCacheDir(), "newtemprights.dr");
                    String tmpRigthsFile = tmpFile.getPath();
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }
                    FileOutputStream outStream = null;
                    try {
                        tmpFile.createNewFile();
                        outStream = new FileOutputStream(tmpRigthsFile);
                        Log.d("DrmReceiver", "right length is " + rightData.length);
                        outStream.write(rightData, 0, rightData.length);
                    }catch(Exception e) {
                        Log.d("DrmReceiver", "exception happen: " + e);
                        if(outStream != null) {
                            try {
                                outStream.close();
                                outStream = null;
                            }catch(IOException e1) {
                            }
                        }
                    }
                    if(outStream != null) {
                        try {
                            outStream.close();
                        }catch(IOException e) {
                        }
                    }
                    // The rights are read from the file path, so the file must still exist when
                    // saveRights runs, which is why it is deleted only afterwards.
                    mDrmRights = new DrmRights(tmpRigthsFile, rightMimeType);
                    try {
                        mDrmClient = new DrmManagerClient(context);
                        try {
                            mDrmClient.saveRights(mDrmRights, null, null);
                        } catch (IOException e) {
                            Log.d("DrmReceiver", "save rights error: " + e);
                        }
                    }catch(Exception ex) {
                        Log.d("DrmReceiver", "exception happen when creating DrmManagerClient: " + ex);
                    }

                    // The temporary file is removed whether or not saving succeeded.
                    tmpFile.delete();
                }
            }
        }
        else if(intent.getAction().equalsIgnoreCase(DrmService.DRM_Acquire_License_Action)) {
            // The path arrives Base64-encoded and is decoded with the platform default charset
            // into the "name" extra that the DRM_Acquire_License_ASYM handler reads.
            String name_enc = intent.getStringExtra("filefullpath");
            Intent i = new Intent();
            i.setAction(DrmService.DRM_Acquire_License_ASYM);
            byte[] base64_decode_buf = Base64.decode(name_enc.getBytes(), Base64.DEFAULT);

            String name = new String(base64_decode_buf);
            i.putExtra("name", name);
            Log.d("DrmReceiver", "receive expired file " + name);
            context.startService(i);
        }
        else if (intent.getAction().equalsIgnoreCase(DrmService.DRMRO_INSTALLED_Action)) {
            // The "cid" extra is renamed to "contentID", the key the DRM_RECEIVE_RO handler uses
            // to look up the file in its content-ID map.
            Intent i = new Intent(DrmService.DRM_RECEIVE_RO);
            String cid = intent.getStringExtra("cid");
            i.putExtra("contentID", cid);
            context.startService(i);
        }
        else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
            Intent i = new Intent();
            if (i != null) {
                // At boot the service moves stored rights files into the system rights directory
                // and then stops itself.
                i.setAction(DrmService.DRM_BOOT_COMPLETE);
                context.startService(i);
            }
        }
        else {
            Log.v("DrmReceiver", "invalid action to DRM receiver.");
        }
    }

}
