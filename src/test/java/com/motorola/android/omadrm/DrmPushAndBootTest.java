/*
 * Covers the two ways in that do not start from the app's own screens: a WAP push carrying a
 * rights object, and the boot broadcast that moves old rights files. The push tests check that the
 * manifest routes the intent to DrmReceiver and then call it directly. The boot test goes through
 * a real broadcast and the service it starts.
 */
package com.motorola.android.omadrm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DrmPushAndBootTest extends DrmTestBase {

    private Intent push(String type, byte[] data) {
        // The receiver filters on the MIME type. The rights bytes go in the data extra, which is
        // left out to test the missing-data case.
        Intent intent = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED").setType(type);
        if (data != null) {
            intent.putExtra("data", data);
        }
        return intent;
    }

    /** The manifest routes the push to DrmReceiver, which hands the bytes to the framework. */
    @Test
    public void pushedRightsObjectIsSaved() throws Exception {
        byte[] ro = "<o-ex:rights>ro</o-ex:rights>".getBytes();
        Intent intent = push("application/vnd.oma.drm.rights+wbxml", ro);
        assertEquals(DrmReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name);
        new DrmReceiver().onReceive(app, intent);

        File[] saved = new File(app.getFilesDir(), "rights").listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(ro, Files.readAllBytes(saved[0].toPath()));
        // The receiver's temporary copy in the cache folder is deleted once saving is done.
        assertFalse(new File(app.getCacheDir(), "newtemprights.dr").exists());
    }

    @Test
    public void pushWithoutDataOrOfAnotherTypeSavesNothing() {
        new DrmReceiver().onReceive(app, push("application/vnd.oma.drm.rights+xml", null));
        new DrmReceiver().onReceive(app, push("text/plain", "ro".getBytes()));
        // listFiles gives null because the rights folder is only created when something is saved.
        assertNull(new File(app.getFilesDir(), "rights").listFiles());
    }

    /** Rights files left by the old provider move to the framework's folder at boot, once they can be copied. */
    @Test
    public void bootMovesRightsFiles() throws Exception {
        // These are absolute device paths, created on the host's file system and deleted in the
        // finally block.
        File old = new File("/data/data/com.android.providers.drm/rights");
        File moved = new File("/data/drm/rights");
        old.mkdirs();
        Files.write(new File(old, "a.dr").toPath(), "ro".getBytes());
        try {
            // The target folder does not exist yet, so the first boot moves nothing and the file
            // stays.
            broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            runStartedService();
            assertTrue(new File(old, "a.dr").exists());

            // Once the target exists, the next boot copies the file, deletes the source, and the
            // service stops itself.
            moved.mkdirs();
            broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            runStartedService();
            assertArrayEquals("ro".getBytes(), Files.readAllBytes(new File(moved, "a.dr").toPath()));
            assertFalse(new File(old, "a.dr").exists());
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
        } finally {
            // Files come before their folders, because File.delete only removes empty directories.
            for (String path : new String[] {"/data/drm/rights/a.dr", "/data/drm/rights", "/data/drm",
                    "/data/data/com.android.providers.drm/rights/a.dr", "/data/data/com.android.providers.drm/rights",
                    "/data/data/com.android.providers.drm"}) {
                new File(path).delete();
            }
        }
    }
}
