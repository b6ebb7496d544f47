/*
 * Follows a rights object from its arrival to the user's answer. A download report or an expiry
 * first tells the service which file holds which content ID. rightsInstalled then announces that
 * ID, and the tests check the media-scan request, the notification texts and the screens those
 * notifications open. The service keeps the content-ID map, the received list and the no-content
 * count in static fields, so mappings made before it stops itself still apply to a new instance.
 * The base class resets those fields after each test.
 */
package com.motorola.android.omadrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class DrmRightsTest extends DrmTestBase {

    /** The download manager reports a DRM file with its path as data and its type set. */
    private void downloaded(File file) {
        runService(new Intent(DrmService.DRM_DATA_CONTENT)
                .setDataAndType(Uri.parse(file.getPath()), "application/vnd.oma.drm.content"));
    }

    private Intent scanOf(File file) {
        // Searches every broadcast sent so far for a media-scan request that names the file as a
        // file URI, and gives null if there is none.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction())
                    && ("file://" + file.getPath()).equals(sent.getDataString())) {
                return sent;
            }
        }
        return null;
    }

    /** A rights object for downloaded content finds the file, also after the service has stopped. */
    @Test
    public void rightsForDownloadedContentAreAnnounced() throws Exception {
        File song = dcf("song.dcf", "audio/mpeg", "cid:song@shop", null);
        File clip = dcf("clip.dcf", "video/mp4", "cid:clip@shop", null);
        downloaded(song);
        downloaded(clip);
        // The clip's rights arrive first and the service then stops itself. The song's rights go
        // to a new instance, which must still find the song through the static map.
        rightsInstalled("cid:clip@shop");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        rightsInstalled("cid:song@shop");

        assertNotNull(scanOf(song));
        Notification received = notification(R.string.DRM_NOTI_RCV_RO);
        // Two files got rights, so the ticker uses the plural text.
        assertEquals("2 licences received", received.tickerText.toString());
        Intent open = notificationIntent(R.string.DRM_NOTI_RCV_RO);
        assertEquals(DrmROPlayListActivity.class.getName(), open.getComponent().getClassName());
        // Files are listed in the order their rights arrived, so the clip comes first.
        assertEquals(Arrays.asList(clip.getPath(), song.getPath()), open.getStringArrayListExtra("fileGotROList"));
    }

    /** The play screen with one file: Yes plays it with the type from the DRM metadata, No only closes. */
    @Test
    public void oneFileWithRightsIsOfferedForPlay() throws Exception {
        File clip = dcf("clip.dcf", "video/mp4", "cid:clip@shop", null);
        downloaded(clip);
        rightsInstalled("cid:clip@shop");
        Intent open = notificationIntent(R.string.DRM_NOTI_RCV_RO);

        DrmROPlayListActivity prompt = Robolectric.buildActivity(DrmROPlayListActivity.class, open).setup().get();
        // With a single file, the prompt names its full path.
        assertEquals("Licence for " + clip.getPath() + " received. Play it now?",
                ((TextView) prompt.findViewById(R.id.tv_message)).getText().toString());
        prompt.findViewById(R.id.btn_yes).performClick();
        Intent play = shadowOf(prompt).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(clip), play.getData());
        // The type comes from the contenttype in the DCF header, not from the .dcf file name.
        assertEquals("video/mp4", play.getType());
        assertTrue(prompt.isFinishing());

        // A second screen from the same notification intent tests the No button.
        DrmROPlayListActivity declined = Robolectric.buildActivity(DrmROPlayListActivity.class, open).setup().get();
        declined.findViewById(R.id.btn_no).performClick();
        assertNull(shadowOf(declined).getNextStartedActivity());
        assertTrue(declined.isFinishing());
    }

    /** The play screen with several files: the list names them; OK resets the service's count and cancels the notice. */
    @Test
    public void severalFilesWithRightsAreListedAndAcknowledged() throws Exception {
        File a = dcf("a.dcf", "audio/mpeg", "cid:a", null);
        File b = dcf("b.dcf", "audio/mpeg", "cid:b", null);
        File c = dcf("c.dcf", "audio/mpeg", "cid:c", null);
        // Expiry also maps each file's content ID, so rights for a and b find their files without
        // any download report.
        expire(a);
        expire(b);
        expire(c);
        rightsInstalled("cid:a");
        rightsInstalled("cid:b");
        assertEquals("2 licences received", notification(R.string.DRM_NOTI_RCV_RO).tickerText.toString());

        DrmROPlayListActivity list = Robolectric.buildActivity(DrmROPlayListActivity.class,
                notificationIntent(R.string.DRM_NOTI_RCV_RO)).setup().get();
        ListView names = list.findViewById(R.id.multiple_ro_received_screen_listview);
        // The list names the files by their file names, in the order their rights arrived.
        assertEquals(Arrays.asList("a.dcf", "b.dcf"),
                Arrays.asList(names.getAdapter().getItem(0), names.getAdapter().getItem(1)));
        list.findViewById(R.id.multiple_ro_received_screen_OK_Button).performClick();
        // OK sends DRM_PLAY_FEEDBACK; once that runs, the service's received list starts over.
        assertEquals(DrmService.DRM_PLAY_FEEDBACK, runStartedService().getAction());
        assertNull(notification(R.string.DRM_NOTI_RCV_RO));
        assertTrue(list.isFinishing());

        // After the reset, the next rights start counting from one: the text is singular and only
        // c is listed.
        rightsInstalled("cid:c");
        assertEquals("Licence received", notification(R.string.DRM_NOTI_RCV_RO).tickerText.toString());
        assertEquals(Arrays.asList(c.getPath()),
                notificationIntent(R.string.DRM_NOTI_RCV_RO).getStringArrayListExtra("fileGotROList"));
    }

    /** Rights for content that is not here; the screen's dismissal resets the service's count. */
    @Test
    public void rightsWithoutContentAreReportedAndAcknowledged() throws Exception {
        expire(dcf("expired.dcf", "audio/mpeg", "cid:expired", null));
        // No file has cid:unknown, so the no-content notice is posted and the received notice is
        // not.
        rightsInstalled("cid:unknown");
        Notification noContent = notification(R.string.DRM_NOTI_RCV_RO_NO_CONTENT);
        assertEquals("Licence received", noContent.tickerText.toString());
        assertNull(notification(R.string.DRM_NOTI_RCV_RO));

        DrmRONoContentActivity screen = Robolectric.buildActivity(DrmRONoContentActivity.class,
                notificationIntent(R.string.DRM_NOTI_RCV_RO_NO_CONTENT)).setup().get();
        // idle lets the click's work finish before the started service is taken.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(DrmService.DRM_RCV_RO_NO_CONTENT_FEEDBACK, runStartedService().getAction());
        assertNull(notification(R.string.DRM_NOTI_RCV_RO_NO_CONTENT));
        assertTrue(screen.isFinishing());

        // After the reset, a further unknown ID counts as one again.
        rightsInstalled("cid:unknown");
        assertEquals("Licence received", notification(R.string.DRM_NOTI_RCV_RO_NO_CONTENT).tickerText.toString());
    }

    /**
     * The one-versus-several texts, and the rules behind them: a download without a type maps
     * nothing, and the no-content count goes on.
     */
    @Test
    public void notificationTextsCountFiles() throws Exception {
        File a = dcf("a.dcf", "audio/mpeg", "cid:a", null);
        File b = dcf("b.dcf", "audio/mpeg", "cid:b", null);
        expire(a);
        Notification one = notification(R.string.DRM_NOTI_EXPIRE);
        assertEquals("Licence expired", one.tickerText.toString());
        // The singular text names the file.
        assertEquals("The licence for a.dcf has expired", one.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        expire(b);
        assertEquals("2 licences expired", notification(R.string.DRM_NOTI_EXPIRE).tickerText.toString());

        File untyped = dcf("untyped.dcf", "audio/mpeg", "cid:untyped", null);
        // Sent through the running controller without runService's resolution check; with no MIME
        // type, the report maps nothing.
        service.withIntent(new Intent(DrmService.DRM_DATA_CONTENT).setData(Uri.parse(untyped.getPath())))
                .startCommand(0, 1);
        rightsInstalled("cid:untyped");
        // Neither ID maps to a file, so the no-content count reaches 2 and the ticker is plural.
        rightsInstalled("cid:other");
        Notification two = notification(R.string.DRM_NOTI_RCV_RO_NO_CONTENT);
        assertEquals("2 licences received", two.tickerText.toString());
        assertEquals("The content for this licence is not on the phone",
                two.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
