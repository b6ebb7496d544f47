/*
 * Drives the expired-licence list from end to end. The base class plays the framework's expiry
 * broadcast, and the tests then open DrmExpireListActivity with the notification's own intent and
 * click inside its row views. Service intents that the app starts only queue up and take effect
 * once runStartedService runs them, so every check on the list comes after that call. DrmService's
 * static lists carry state between steps within a test, and the base class clears them after each
 * test.
 */
package com.motorola.android.omadrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class DrmExpireListTest extends DrmTestBase {

    private ActivityController<DrmExpireListActivity> openList() {
        // setup runs create, start and resume, so the list is filled before the test reads it. The
        // intent is the one the expiry notification carries, extras included.
        return Robolectric.buildActivity(DrmExpireListActivity.class, notificationIntent(R.string.DRM_NOTI_EXPIRE)).setup();
    }

    /** A row as the list shows it: child 0 is the icon-and-text view, child 1 the delete button. */
    private DrmListItemView row(DrmExpireListActivity list, int position) {
        ListView view = list.findViewById(R.id.drmplayList);
        // Takes the row from the adapter with a null convertView instead of from the list's
        // children, so no layout pass is needed. Each call gives a new view.
        return (DrmListItemView) view.getAdapter().getView(position, null, view);
    }

    /** The row's first text line, inside its text column: row > [icon, texts] > [title, artist]. */
    private String title(DrmListItemView row) {
        ViewGroup texts = (ViewGroup) ((ViewGroup) row.getChildAt(0)).getChildAt(1);
        return ((TextView) texts.getChildAt(0)).getText().toString();
    }

    private int mediaRows(Uri table) {
        // Counts every row of the table, with no selection; the cursor is closed on return.
        try (Cursor cursor = app.getContentResolver().query(table, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** An expired file joins the list and the notification opens the list screen. */
    @Test
    public void expiredLicenceIsListedAndNotified() throws Exception {
        // With no issuer URL, only the content ID in the DCF header matters here. The listed title
        // comes from the media row, not from the file name.
        File song = dcf("song.dcf", "audio/mpeg", "cid:song", null);
        mediaRow(false, song, "Song", 0);
        expire(song);

        assertEquals(1, DrmService.gslistExpiredFiles.size());
        assertEquals("Song", DrmService.gslistExpiredFiles.get(0).getText1());
        Intent open = notificationIntent(R.string.DRM_NOTI_EXPIRE);
        assertEquals(DrmExpireListActivity.class.getName(), open.getComponent().getClassName());
        // A list holding only audio gives the songs title; the other cases are in
        // typesComeFromMediaStoreAndSetListTitle.
        assertEquals("Expired Songs", open.getStringExtra("title"));
    }

    @Test
    public void fileWithoutContentIdIsNotListed() throws Exception {
        File plain = tmp.newFile("plain.mp3");
        expire(plain);
        assertTrue(DrmService.gslistExpiredFiles.isEmpty());
        assertNull(notification(R.string.DRM_NOTI_EXPIRE));
    }

    /** A row click renews through the issuer URL, or asks to delete when there is none. */
    @Test
    public void rowClickRenewsFromIssuerOrOffersDelete() throws Exception {
        File song = dcf("song.dcf", "audio/mpeg", "cid:song", "http://ri.example/renew?song");
        File clip = dcf("clip.dcf", "video/mp4", "cid:clip", null);
        mediaRow(false, song, "Song", 0);
        mediaRow(true, clip, "Clip", 0);
        expire(song);
        expire(clip);

        ActivityController<DrmExpireListActivity> controller = openList();
        DrmExpireListActivity list = controller.get();
        assertEquals("Expired files", list.getTitle().toString());
        assertEquals("Song", title(row(list, 0)));
        assertEquals("Clip", title(row(list, 1)));

        row(list, 0).getChildAt(0).performClick();
        // Lets work posted to the main looper by the click run before the started activity is
        // read.
        idle();
        Intent browser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://ri.example/renew?song", browser.getDataString());
        // Renewing also asks the service to drop the row. The list only shrinks once that intent
        // runs, which is why the count and the ticker are checked after this line.
        assertEquals(DrmService.DRM_Expired_ListItem_Remove, runStartedService().getAction());
        assertEquals(1, DrmService.gslistExpiredFiles.size());
        // With one file left, the ticker turns from the plural text to the singular one.
        assertEquals("Licence expired", notification(R.string.DRM_NOTI_EXPIRE).tickerText.toString());
        // The clip moves up to position 0 once the song is gone, because row() asks the adapter
        // afresh.
        assertEquals("Clip", title(row(list, 0)));

        row(list, 0).getChildAt(0).performClick();
        idle();
        // The clip has no issuer URL, so the same click opens the delete question with the file's
        // path instead of a browser.
        Intent ask = shadowOf(list).getNextStartedActivity();
        assertEquals(DrmNoURLDialogActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(clip.getPath(), ask.getStringExtra("drmFilePath"));
        // This service intent removes the clip; with the list empty, the expiry notice is
        // cancelled.
        runStartedService();
        assertTrue(DrmService.gslistExpiredFiles.isEmpty());
        assertNull(notification(R.string.DRM_NOTI_EXPIRE));

        // Stopping the screen is what sends the exit action; pause comes first because the
        // lifecycle requires it.
        controller.pause().stop();
        assertEquals(DrmService.DRM_Expired_Exit, runStartedService().getAction());
    }

    /** The delete button drops the row, the file and its media-store row; a second press drops nothing more. */
    @Test
    public void deleteButtonRemovesFileAndMediaRow() throws Exception {
        File clip = dcf("clip.dcf", "video/mp4", "cid:clip", null);
        File song = dcf("song.dcf", "audio/mpeg", "cid:song", null);
        mediaRow(true, clip, "Clip", 0);
        expire(clip);
        // The song has no media row, yet it is still listed, and it must survive the clip's
        // deletion.
        expire(song);

        DrmExpireListActivity list = openList().get();
        DrmListItemView clipRow = row(list, 0);
        // The same row view is pressed twice. The second press finds its item already gone and
        // must delete nothing else, so song.dcf stays.
        clipRow.getChildAt(1).performClick();
        clipRow.getChildAt(1).performClick();
        idle();
        assertEquals(1, ((ListView) list.findViewById(R.id.drmplayList)).getAdapter().getCount());
        assertFalse(clip.exists());
        assertTrue(song.exists());
        // Deleting also removes the clip's row from the video table, leaving it empty.
        assertEquals(0, mediaRows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
        // The button tells the service to drop the item from the static list; after that runs,
        // only the song is left.
        assertEquals(DrmService.DRM_Expired_ListItem_Remove, runStartedService().getAction());
        assertEquals(song.getPath(), DrmService.gslistExpiredFiles.get(0).getFullPath());
    }

    private void answerNoUrlDialog(File file, int button) {
        // Starts the screen directly with the path extra, as the list's click would.
        Robolectric.buildActivity(DrmNoURLDialogActivity.class,
                new Intent(app, DrmNoURLDialogActivity.class).putExtra("drmFilePath", file.getPath())).setup();
        // The latest alert dialog is the one the activity just built showed, so each call presses
        // a button of its own dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /** Yes (the negative button) deletes the file and tells the service; No keeps it. */
    @Test
    public void noUrlDialogDeletesOnlyOnYes() throws Exception {
        File kept = tmp.newFile("kept.dcf");
        answerNoUrlDialog(kept, AlertDialog.BUTTON_POSITIVE);
        assertTrue(kept.exists());
        // Nothing is queued, so pressing No does not tell the service anything.
        assertNull(shadowOf(app).getNextStartedService());

        File gone = tmp.newFile("gone.dcf");
        answerNoUrlDialog(gone, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(gone.exists());
        Intent told = runStartedService();
        // The service learns of the deletion through this action, with the path in deleteName.
        assertEquals(DrmService.DRM_DELETE_DRM_FILE_HASHMAP, told.getAction());
        assertEquals(gone.getPath(), told.getStringExtra("deleteName"));
    }

    /** Media-store rules: video rows win over audio, is_ringtone marks a ringtone, and the title follows. */
    @Test
    public void typesComeFromMediaStoreAndSetListTitle() throws Exception {
        File both = dcf("both.dcf", "video/mp4", "cid:both", null);
        File tone = dcf("tone.dcf", "audio/mpeg", "cid:tone", null);
        mediaRow(false, both, "Both as audio", 0);
        // The same path has both an audio row and a video row; the video row decides the type and
        // the title.
        mediaRow(true, both, "Both as video", 0);
        // is_ringtone 1 makes this audio file a ringtone rather than a song.
        mediaRow(false, tone, "Tone", 1);
        expire(both);
        assertEquals(ITEMTYPE.video, DrmService.gslistExpiredFiles.get(0).getType());
        assertEquals("Both as video", DrmService.gslistExpiredFiles.get(0).getText1());
        assertEquals("Expired Videos", notificationIntent(R.string.DRM_NOTI_EXPIRE).getStringExtra("title"));
        expire(tone);
        assertEquals(ITEMTYPE.ringtone, DrmService.gslistExpiredFiles.get(1).getType());
        // Video and ringtone together give the generic title.
        assertEquals("Expired Files", notificationIntent(R.string.DRM_NOTI_EXPIRE).getStringExtra("title"));
        // Removing the video through the service leaves only the ringtone, and the title is worked
        // out again to match.
        runService(new Intent(app, DrmService.class).setAction(DrmService.DRM_Expired_ListItem_Remove)
                .setData(Uri.parse(both.getPath())));
        assertEquals("Expired Ringtones", notificationIntent(R.string.DRM_NOTI_EXPIRE).getStringExtra("title"));
    }

    /** The list holds each path once, whatever its case, and at most 50 files. */
    @Test
    public void listSkipsDuplicatesAndStopsAtFifty() throws Exception {
        // A service created without an intent, used only to call addToItemList directly.
        DrmService drmService = Robolectric.buildService(DrmService.class).create().get();
        assertEquals(1, drmService.addToItemList(DrmService.gslistExpiredFiles, "/sdcard/a.dcf"));
        // Paths compare without regard to case, so the upper-case copy adds nothing. The return
        // value is the list's size after the call.
        assertEquals(1, drmService.addToItemList(DrmService.gslistExpiredFiles, "/SDCARD/A.dcf"));
        // i runs from 1 to 49, which adds 49 paths to the first and brings the size to 50.
        for (int i = 1; i < 50; i++) {
            drmService.addToItemList(DrmService.gslistExpiredFiles, "/sdcard/" + i + ".dcf");
        }
        // The 51st path is refused, so the size stays at 50.
        assertEquals(50, drmService.addToItemList(DrmService.gslistExpiredFiles, "/sdcard/extra.dcf"));
        assertEquals(50, DrmService.gslistExpiredFiles.size());
    }
}
