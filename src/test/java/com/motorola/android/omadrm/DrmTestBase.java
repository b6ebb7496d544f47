package com.motorola.android.omadrm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import standin.MediaStoreProvider;

/** Enters the app where the platform does, and plays the platform's part in between. */
@RunWith(RobolectricTestRunner.class)
public abstract class DrmTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /** The running DrmService; a new one is made once it has stopped itself, as on the phone. */
    protected ServiceController<DrmService> service;
    private MediaStoreProvider mediaStore;

    @Before
    public void setUpMediaStore() {
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @After
    public void resetStatics() {
        // Closes the in-memory database; a new provider is set up before the next test.
        mediaStore.shutdown();
        // Walks a copy, because removeFromItemList changes the list it is given.
        for (DrmListItem item : new ArrayList<DrmListItem>(DrmService.gslistExpiredFiles)) {
            DrmService.removeFromItemList(DrmService.gslistExpiredFiles, item.getFullPath());
        }
        DrmService.gsitemList = null;
        // These fields are set by reflection, so the names must match DrmService's fields, or this
        // fails when it runs.
        ReflectionHelpers.setStaticField(DrmService.class, "cid2File", new HashMap<String, String>());
        ReflectionHelpers.setStaticField(DrmService.class, "fileGotRO", new ArrayList<String>());
        ReflectionHelpers.setStaticField(DrmService.class, "rcvRoWithoutContentNumber", 0);
    }

    /** An OMA DRM v1 DCF file: version, lengths, type, content ID, headers, then four content bytes. */
    protected File dcf(String name, String type, String cid, String issuer) throws IOException {
        // Each header line ends in CRLF; with no issuer, the header block is empty.
        byte[] headers = (issuer == null ? "" : "Rights-Issuer: " + issuer + "\r\n").getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each length takes one byte, and lengths come from String.length, which matches the byte
        // count only for ASCII. The headers length below is read back as a uintvar, so it must
        // stay under 128: at 128 the high bit would read as a continuation.
        out.write(new byte[] {1, (byte) type.length(), (byte) cid.length()});
        out.write((type + cid).getBytes());
        // 4 is the data length, which matches the four zero bytes written after the headers.
        out.write(new byte[] {(byte) headers.length, 4});
        out.write(headers);
        out.write(new byte[4]);
        // TemporaryFolder.newFile throws if the name already exists, so each name can be used once
        // per test.
        File file = tmp.newFile(name);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    protected void mediaRow(boolean video, File file, String title, int isRingtone) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("artist", "Artist of " + title);
        values.put("_data", file.getPath());
        // Only the audio table has is_ringtone, so the column is left out for video rows.
        if (!video) {
            values.put("is_ringtone", isRingtone);
        }
        app.getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    protected void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    protected void idle() {
        // Runs everything queued on the main looper, such as broadcast receivers and work posted
        // by clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes the service intent that the app started last and runs it, after checking that it resolves. */
    protected Intent runStartedService() {
        // Each call takes one queued intent. With none queued, the intent is null and the
        // resolution check in runService fails.
        Intent intent = shadowOf(app).getNextStartedService();
        runService(intent);
        return intent;
    }

    protected void runService(Intent intent) {
        // Fails unless the manifest routes the intent to DrmService, so a wrong action or filter
        // shows up here.
        assertEquals(DrmService.class.getName(),
                app.getPackageManager().queryIntentServices(intent, 0).get(0).serviceInfo.name);
        // Reuses the running instance so its state carries between intents, but builds a new one
        // after it stops itself, as a later start on the phone would.
        if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
            service = Robolectric.buildService(DrmService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    /** The framework reports an expired licence with the file's path in Base64. */
    protected void expire(File file) {
        broadcast(new Intent(DrmService.DRM_Acquire_License_Action)
                .putExtra("filefullpath", Base64.encodeToString(file.getPath().getBytes(), Base64.DEFAULT)));
        // The broadcast only starts the service; running it is what updates the list and the
        // notice.
        runStartedService();
    }

    protected void rightsInstalled(String cid) {
        broadcast(new Intent(DrmService.DRMRO_INSTALLED_Action).putExtra("cid", cid));
        runStartedService();
    }

    protected Notification notification(int id) {
        return shadowOf(nm).getNotification(id);
    }

    protected Intent notificationIntent(int id) {
        // Unwraps the notification's PendingIntent into the intent it would send; throws if no
        // notification has that id.
        return shadowOf(notification(id).contentIntent).getSavedIntent();
    }
}
