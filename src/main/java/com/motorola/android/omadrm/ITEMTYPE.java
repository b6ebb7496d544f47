/*
 * Media categories that DrmService counts separately for expired-file items.
 */
package com.motorola.android.omadrm;

// Item type define
enum ITEMTYPE {
    audio, video, ringtone
}
