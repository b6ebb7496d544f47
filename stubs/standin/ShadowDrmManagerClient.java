/*
 * Stand-in for the phone's DRM framework: a Robolectric shadow of android.drm.DrmManagerClient with
 * only what the app calls. getMetadata reads the file's OMA DRM v1 DCF header for real; saveRights
 * keeps each rights object as one file in the folder rights/ of the context's files directory.
 */
package standin;

import android.content.ContentValues;
import android.content.Context;
import android.drm.DrmManagerClient;
import android.drm.DrmRights;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DrmManagerClient.class)
public class ShadowDrmManagerClient {
    private Context mContext;

    @Implementation
    protected void __constructor__(Context context) {
        mContext = context;
    }

    /** DCF: version 1, type length, URI length, type, URI, uintvar headers length, uintvar data length, headers. */
    @Implementation
    protected ContentValues getMetadata(String path) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            if (in.readUnsignedByte() != 1) {
                return null;
            }
            byte[] type = new byte[in.readUnsignedByte()];
            byte[] uri = new byte[in.readUnsignedByte()];
            in.readFully(type);
            in.readFully(uri);
            byte[] headers = new byte[readUintvar(in)];
            readUintvar(in);
            in.readFully(headers);
            ContentValues values = new ContentValues();
            values.put("contenttype", new String(type, StandardCharsets.UTF_8));
            values.put("contentid", new String(uri, StandardCharsets.UTF_8));
            for (String line : new String(headers, StandardCharsets.UTF_8).split("\r\n")) {
                if (line.regionMatches(true, 0, "Rights-Issuer:", 0, 14)) {
                    values.put("rightsuri", line.substring(14).trim());
                }
            }
            return values;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static int readUintvar(DataInputStream in) throws IOException {
        int value = 0;
        int b;
        do {
            b = in.readUnsignedByte();
            value = (value << 7) | (b & 0x7f);
        } while ((b & 0x80) != 0);
        return value;
    }

    @Implementation
    protected int saveRights(DrmRights drmRights, String rightsPath, String contentPath) throws IOException {
        File store = new File(mContext.getFilesDir(), "rights");
        store.mkdirs();
        try (FileOutputStream out = new FileOutputStream(File.createTempFile("rights", ".dr", store))) {
            out.write(drmRights.getData());
        }
        return DrmManagerClient.ERROR_NONE;
    }
}
