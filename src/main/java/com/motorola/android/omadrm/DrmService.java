/*
 * Keeps the in-memory state behind the DRM notifications: a map from content ID to file path, a
 * capped list of expired files and a list of files whose rights have arrived. Each request arrives
 * as a started-service intent, and processIntent dispatches on its action. Downloads and expiry
 * reports fill the map, expiry reports and removals refresh the expired-files notification, and
 * incoming rights look up their file by content ID and post a notification opening
 * DrmROPlayListActivity or DrmRONoContentActivity. All collections and counters are static, so
 * they outlive one service instance; the service stops itself once the expired list is empty.
 */
package com.motorola.android.omadrm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.drm.DrmManagerClient;
import android.net.Uri;
import android.os.FileUtils;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DrmService extends Service {
    public static final String DRM_PLAY_FEEDBACK = "com.motorola.android.intent.action.PLAY_DRM_FEEDBACK";
    public static final String DRM_RECEIVE_RO = "com.motorola.android.intent.action.DRM_RECEIVE_RO";
    public static final String DRM_RCV_RO_NO_CONTENT_FEEDBACK = "com.motorola.android.intent.action.DRM_RCV_RO_WITHOUT_CONTENT_FEEDBACK";
    public static final String DRM_BOOT_COMPLETE = "com.motorola.android.intent.action.DRM_BOOT_COMPLETE";
    public static final String DRM_Expired_ListItem_Remove = "com.motorola.android.intent.action.DRM_LISTVIEW_REMOVE_ITEM";
    public static final String DRM_Expired_Exit = "com.motorola.android.intent.action.DRM_LISTVIEW_EXIT";
    public static final String DRM_Acquire_License_Action = "com.motorola.android.intent.action.ACQUIRE_LICENSE";
    public static final String DRMRO_INSTALLED_Action = "com.motorola.android.intent.action.DRMRO_INSTALLED";
    /**
     * Expired files shown in the expiry notification; addToItemList caps it at 50 entries.
     */
    public static ArrayList<DrmListItem> gslistExpiredFiles = new ArrayList<DrmListItem>();
    /**
     * Copy of the expired list taken each time the expiry notification is posted; later changes to
     * gslistExpiredFiles do not alter it, though the items themselves are shared.
     */
    public static ArrayList<DrmListItem> gsitemList;
    public static final String DRM_DELETE_DRM_FILE_HASHMAP = "com.motorola.android.intent.action.DRM_DELETE_DRM_FILE_HASHMAP";
    public static final String DRM_DATA_CONTENT = "com.motorola.android.intent.action.DRM_DOWNLOAD_CONTENT";
    public static final String DRM_Acquire_License_ASYM = "com.motorola.android.intent.action.DRM_ACQUIRE_LICENSE_ASYM";
    private ArrayList<Long> mDownloads;
    /**
     * Per-type counts of the items in gslistExpiredFiles, kept in step by countItemType on every
     * add and remove and read by getListTitle.
     */
    private static int countSong = 0;
    private static int countVideo = 0;
    private static int countRingTone = 0;

    // relationship between cid and filename. 
    // When one DRMRO coming, this can be used to check which expired file the DRMRO corresponds to
    private static HashMap<String, String> cid2File = new HashMap<String, String>();
 
    // Store the expired filename that could be played when user selects
    private static ArrayList<String> fileGotRO = new ArrayList<String>();
    /**
     * The first mirrors the size of fileGotRO; the second counts rights with no known file since
     * the last no-content feedback. Both choose between singular and plural notification text.
     */
    private static int rcvRoWithContentNumber = 0;
    private static int rcvRoWithoutContentNumber = 0;

    private String drmServiceType = null;
    /**
     * Written only by the download action, where it is checked only for null.
     */
    private String mimeType = null;

    @Override
    public IBinder onBind(Intent arg0) {
        // Only started with intents; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        mDownloads = new ArrayList<Long>();
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int id) {
        Log.d("DrmService", "in onStart");

        super.onStart(intent, id);
        // A null intent is ignored, and any exception from handling is logged so one bad request
        // does not end the service.
        if (intent != null) {
            try {
                processIntent(intent);
            } catch (Exception e) {
                Log.e("DrmService", "Exception in onStart", e);
            }
        }
    }

    /**
     * Rebuilds the expiry notification from the current list. An empty list goes straight to
     * checkExitService, which cancels the notification and stops the service. One item gets
     * single-file text with its bare name, and n items put n into the ticker. The fixed id
     * DRM_NOTI_EXPIRE makes each post replace the previous one.
     */
    private void NotifyUpdate() {
        String tickerText;
        String contentText;
        int i = gslistExpiredFiles.size();
        if (i <= 0)
            checkExitService();
        else {
            if (i == 1) {
                String name = gslistExpiredFiles.get(0).getFullPath();
                tickerText = getString(R.string.DRM_MSG_TYPE_SINGLE_EXP);
                contentText = getString(R.string.DRM_NOTI_MSG_SINGLE_EXP, name.substring(name.lastIndexOf("/") + 1));
            } else {
                tickerText = getString(R.string.DRM_MSG_TYPE_MULTI_EXP, i);
                contentText = getString(R.string.DRM_NOTI_MSG_MULTI_EXP);
            }
            Intent intent = new Intent();
            intent.setClass(DrmService.this, DrmExpireListActivity.class);
            intent.putExtra("title", getListTitle());
            // The copy is taken just before posting, so it holds the same entries the notification
            // counts.
            gsitemList = (ArrayList<DrmListItem>) gslistExpiredFiles.clone();
            NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification(R.drawable.expire, tickerText, System.currentTimeMillis());
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            notification.setLatestEventInfo(this, tickerText, contentText, contentIntent);
            mNM.notify(R.string.DRM_NOTI_EXPIRE, notification);
            checkExitService();
        }
    }

    /**
     * Dispatches on the action string; some actions are compared exactly and others ignoring case,
     * and unknown actions are only logged.
     */
    private void processIntent(Intent intent) {
        String action = intent.getAction();
        Log.d("DrmService", "intent is " + action);
 
        if (action.equals(DrmService.DRM_Acquire_License_ASYM)) {
            Log.d("DrmService", "Drm service start by ACQUIRE_LICENSE_ASYM!!!");
            String filename = intent.getStringExtra("name");
            // Rights arrive keyed by content ID, so a file without one can never be matched; it is
            // neither mapped nor listed.
            String cid = getDrmFileCid(filename);
            if (cid == null) {
                Log.e("DrmService", "Error: this expired file has no content ID!!");
            }
            else {
                // The first path seen for a content ID is kept here, whereas the download action
                // below overwrites it.
                if (!cid2File.containsKey(cid)) {
                    Log.d("DrmService", "add cid " + cid + "to map!");
                    cid2File.put(cid, filename);
                }
                addToItemList(gslistExpiredFiles, filename);
                NotifyUpdate();
            }
        }
        else if (action.equalsIgnoreCase(DRM_BOOT_COMPLETE)) {
            // Moves each file from the provider's rights directory into /data/drm/rights with mode
            // 0660 and the named group. The source is deleted only after its copy succeeds, so
            // failed files stay for the next boot. The service stops afterwards in every case.
            File dir = new File("/data/data/com.android.providers.drm/rights/");
            if (dir.isDirectory()) {
                File[] drmfiles = dir.listFiles();
                File sysDrmfile = null;
                int gid = 0;
                if (drmfiles != null) {
                    // Looked up once and applied to every copied file.
                    gid = android.os.Process.getGidForName("mot_drm");
                    for (int i = 0; i < drmfiles.length; i++) {
                        sysDrmfile = new File("/data/drm/rights/" + drmfiles[i].getName());
                        // Copy to /data/drm/rights folder; the original stays when the copy fails
                        if (!FileUtils.copyFile(drmfiles[i], sysDrmfile)) {
                            continue;
                        }
                        // Make newly added file with the
                        // following file mode=0660, owner=-1, group=gid
                        FileUtils.setPermissions("/data/drm/rights/" + drmfiles[i].getName(), 0660, -1, gid);
                        drmfiles[i].delete();
                    }
                }
            }
            stopSelf();
        }
        else if (action.equalsIgnoreCase(DrmService.DRM_Expired_Exit)) {
            // Only refreshes the notification, which also stops the service when the list is
            // empty.
            NotifyUpdate();
        }
        else if (action.equalsIgnoreCase(DrmService.DRM_Expired_ListItem_Remove)) {
            // The path comes from the intent's data string, not an extra, and is matched against
            // item paths ignoring case.
            String filename = intent.getDataString();
            Log.d("DrmService", "remove " + filename + " from list");
            removeFromItemList(gslistExpiredFiles, filename);
            NotifyUpdate();
        }
        else if (action.equals(DRM_DELETE_DRM_FILE_HASHMAP)) {
            String filename = intent.getStringExtra("deleteName");
 
            if (cid2File.containsValue(filename)) {
                // Removing through values() drops only the first entry whose value equals the
                // path; other content IDs mapped to the same path remain.
                cid2File.values().remove(filename);
            }
        }
        else if (action.equals(DRM_DATA_CONTENT)) {
            Log.d("DrmService", "start Drm service with android.intent.action.DRM_DOWNLOAD_CONTENT!!");
            // Path and type are both required; the mapping below replaces any earlier path for the
            // same content ID.
            String filename = intent.getDataString();
            mimeType = intent.getType();
            if (filename != null && mimeType != null) {
                Log.d("DrmService", "fileName = " + filename + ", mimeType = " + mimeType);
                String cid = getDrmFileCid(filename);
                if (cid == null) {
                    Log.e("DrmService", "cid = null@@@@@@@@@@@@@@@@@2");
                } else {
                    cid2File.put(cid, filename);
                    Log.d("DrmService", "After downloading file " + " " + filename
                                    + " and cid " + cid + " added to the list");
                }
            } else {
                Log.e("DrmService", "Error: empty fileName or mimeType!!");
            }
        }
            
        else if (action.equals(DRM_RECEIVE_RO)) {
            Log.d("DrmService", "Drm service receive android.intent.action.DRM_RECEIVE_RO!!!");
            String contentID = intent.getStringExtra("contentID");
            if (contentID == null) {
                Log.e("DrmService", "in DRM_RECEIVE_RO, cid = null!!");
            } else {
                // Get full path from cid
                String filename = cid2File.get(contentID);
              
                // If the coresponding content of RO can't be found in this device
                if (filename == null) {
                    Log.d("DrmService", "cid " + contentID + "can't find related filename");
                    // Incremented before the text is chosen, so the first such notice is singular,
                    // and the second formats 2 into the plural ticker. Each notice replaces the
                    // last under the same id until DRM_RCV_RO_NO_CONTENT_FEEDBACK resets the
                    // count.
                    rcvRoWithoutContentNumber++;
                    String tickerText = null;
                    String contentText = null;
                    if (rcvRoWithoutContentNumber == 1) {
                        tickerText = getString(R.string.DRM_MSG_TYPE_SINGLE_RO);
                        contentText = getString(R.string.DRM_NOTI_MSG_NO_CONTENT);
                    } else {
                        tickerText = getString(R.string.DRM_MSG_TYPE_MULTI_RO,
                                rcvRoWithoutContentNumber);
                        contentText = getString(R.string.DRM_NOTI_MSG_NO_CONTENT);
                    }
                    NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification notification = new Notification(R.drawable.expire, tickerText,
                            System.currentTimeMillis());
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(
                            this, DrmRONoContentActivity.class), Intent.FLAG_ACTIVITY_NEW_TASK);
                    notification.setLatestEventInfo(this, tickerText, contentText, contentIntent);
                    mNM.notify(R.string.DRM_NOTI_RCV_RO_NO_CONTENT, notification);           
                }
 
                else {
                    Log.d("DrmService", "cid " + contentID + "find related filename " + filename);
                    // Paths are appended without a duplicate check, so rights arriving twice for
                    // one file list it twice.
                    fileGotRO.add(filename);
 
                    // Notify mediaScannner to update this expired file infomation in the media db.
                    Uri uri = Uri.parse("file://" + filename);
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
 
                    // Taken from the list size rather than incremented, so it always matches what
                    // the play-list screen will show.
                    rcvRoWithContentNumber = fileGotRO.size();
                    // Remove this file from the expired list since it has received its RO
                    removeFromItemList(gslistExpiredFiles, filename);
                    Log.d("DrmService", "expired filelist size is " + gslistExpiredFiles.size());
                    String tickerText = null;
                    String contentText = null;
                    String name = filename.substring(filename.lastIndexOf("/") + 1);
                    if (rcvRoWithContentNumber == 1) {
                        tickerText = getString(R.string.DRM_MSG_TYPE_SINGLE_RO);
                        contentText = getString(R.string.DRM_NOTI_MSG_SINGLE_RO, name);
                    } else {
                        tickerText = getString(R.string.DRM_MSG_TYPE_MULTI_RO,
                                rcvRoWithContentNumber);
                        contentText = getString(R.string.DRM_NOTI_MSG_MULTI_RO);
                    }
                    NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification notification = new Notification(R.drawable.expire, tickerText,
                            System.currentTimeMillis());
                    Intent intent1 = new Intent();
                    intent1.setClass(DrmService.this, DrmROPlayListActivity.class);
                    // The whole list is sent so the activity can choose between the single-file
                    // dialog and the list view.
                    intent1.putStringArrayListExtra("fileGotROList", fileGotRO);
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent1,
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    notification.setLatestEventInfo(this, tickerText, contentText, contentIntent);
                    mNM.notify(R.string.DRM_NOTI_RCV_RO, notification);
                }
                
                checkExitService();
            }
        }
        
        else if (action.equals(DRM_RCV_RO_NO_CONTENT_FEEDBACK)) {
            // Resets the count so the next no-content notice starts from the singular text.
            rcvRoWithoutContentNumber = 0;
        }
        
        else if (action.equals(DRM_PLAY_FEEDBACK)) {
            // Sent once the user has seen the list, so the next rights-received notice starts from
            // one file.
            fileGotRO.clear();
            rcvRoWithContentNumber = 0;
        }
        
        
        else
            Log.e("DrmService", "Error Drm service type:" + action);
    }

    /**
     * Does a linear, case-insensitive search by path; a new path gets an item from
     * DrmListItem.createItem, and its type is counted. Returns the new size, e.g. a list of 3
     * becomes 4, or stays 3 if the path is already there. At 50 or more items nothing is added and
     * 50 is returned.
     */
    public int addToItemList(ArrayList<DrmListItem> list, String fullpath) {
        int i;
        boolean isfound = false;
        Log.d("DrmService", list.size() + " items in list.");

        if (list.size() < 50) {
            for (i = 0; i < list.size(); i++) {
                DrmListItem item = list.get(i);
                if (item.getFullPath().equalsIgnoreCase(fullpath)) {
                    isfound = true;
                    break;
                }
            }
            if (!isfound) {
                DrmListItem item = DrmListItem.createItem(fullpath, DrmService.this);
                
                Log.v("DrmService", "Add file " + fullpath);
                list.add(item);
                countItemType(item.getType(), true);
            } else
                Log.i("DrmService", fullpath + " already in list");
            return list.size();
        } else {
            Log.e("DrmService", "Too much files, abandoned");
            return 50;
        }

    }        
    
    /**
     * Reads the "contentid" metadata key; returns null when there is no metadata or any exception
     * occurs. getMimetype and getIssuerUrl follow the same pattern with the keys "contenttype" and
     * "rightsuri".
     */
    public static String getDrmFileCid(String filename) {
        ContentValues result;
        String cid = null;
        DrmService myservice = new DrmService();
        DrmManagerClient mDrmClient = new DrmManagerClient(myservice);
        try {
            result = mDrmClient.getMetadata(filename);
            if (result != null) {
                cid = result.getAsString("contentid");
            }
        } catch (Exception ex) {
            Log.d("DrmService", "get MimeType error: " + ex);
        }
        return cid;
    }
    
    public static String getMimetype(String filename) {
        ContentValues result;
        String mimeType = null;
        DrmService myservice = new DrmService();
        DrmManagerClient mDrmClient = new DrmManagerClient(myservice);
        try {
            result = mDrmClient.getMetadata(filename);
            if (result != null) {
                mimeType = result.getAsString("contenttype");
            }
        } catch (Exception ex) {
            Log.d("DrmService", "get MimeType error: " + ex);
        }
        return mimeType;
    }
    
    /**
     * Anything that is neither audio nor video is counted as a ringtone; a removal undoes exactly
     * what the matching add did.
     */
    private static void countItemType(ITEMTYPE type, boolean bAdd) {
        if (bAdd == true) {
            if (type == ITEMTYPE.audio) {
                countSong++;
                Log.d("DrmService", "songs: " + countSong);
            } else if (type == ITEMTYPE.video) {
                countVideo++;
                Log.d("DrmService", "vedios: " + countVideo);
            } else {
                countRingTone++;
                Log.d("DrmService", "ringtones: " + countRingTone);
            }
        } else {
            if (type == ITEMTYPE.audio) {
                countSong--;
                Log.d("DrmService", "songs: " + countSong);
            } else if (type == ITEMTYPE.video) {
                countVideo--;
                Log.d("DrmService", "vedios: " + countVideo);
            } else {
                countRingTone--;
                Log.d("DrmService", "vedios: " + countRingTone);
            }
        }

    }

    /**
     * Names a single type only when every counted item has it. For example, 2 songs and nothing
     * else give total 2 == countSong, so "Expired Songs"; 1 song and 1 video give "Expired Files".
     * With all counts at 0 the first test matches, giving "Expired Songs".
     */
    private String getListTitle() {
        int total = countSong + countVideo + countRingTone;
        String title = "Expired Files";

        Log.d("DrmService", "songs: " + countSong + ", videos: " + countVideo
                + ", rts: " + countRingTone);
        if (total == countSong)
            title = "Expired Songs";
        else if (total == countVideo)
            title = "Expired Videos";
        else if (total == countRingTone)
            title = "Expired Ringtones";
        return title;

    }

    /**
     * Does nothing while expired files remain; once the list is empty it cancels the expiry
     * notification and stops the service, while the static maps and lists keep their contents.
     */
    private void checkExitService() {
        if (gslistExpiredFiles.size() == 0) {
            Log.d("DrmService", "No files in list. ID R.string.DRM_NOTI_EXPIRE = "
                            + R.string.DRM_NOTI_EXPIRE);
            NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNM.cancel(R.string.DRM_NOTI_EXPIRE);
            stopSelf();
        }
    }

    public static String getIssuerUrl(String filename) {
        ContentValues result;
        String issuerUrl = null;
        DrmService myservice = new DrmService();
        DrmManagerClient mDrmClient = new DrmManagerClient(myservice);
        try {
            result = mDrmClient.getMetadata(filename);
            if (result != null) {
                issuerUrl = result.getAsString("rightsuri");
            }
        } catch (Exception ex) {
            Log.d("DrmService", "get MimeType error: " + ex);
        }
        return issuerUrl;
    }

    /**
     * The result of delete is not checked; only a thrown exception is logged.
     */
    public static void removeFile(String fullpath) {
        try {
            Log.d("DrmService", "remove file " + fullpath);
            File f = new File(fullpath);
            f.delete();
        } catch (Exception e) {
            Log.e("DrmService", "delete file " + fullpath, e);
        }
    }

    /**
     * Removes the first case-insensitive path match and decrements its type count; returns the
     * removed item, or null when no item matches.
     */
    public static DrmListItem removeFromItemList(ArrayList<DrmListItem> list, String fullpath) {
        int index = -1;
        int i;
        Log.d("DrmService", list.size() + " items in list.");
        
        for (i = 0; i < list.size(); i++) {
            DrmListItem item = list.get(i);
            if (item.getFullPath().equalsIgnoreCase(fullpath)) {
                index = i;
                Log.v("DrmService", "Remove file " + fullpath);
                countItemType(item.getType(), false);
                break;
            }
        }
        if (index != -1) {
            return list.remove(index);
        } else {
            Log.v("DrmService", fullpath + " not in list.");
            return null;
        }

    }
}
