/*
 * Receives a photo capture's outcome together with a Uri.
 */
package com.zentetor.flirone.sdk.device;

import android.net.Uri;

public interface PhotoListener {
    void onPhotoCaptured(CaptureStatus status, Uri uri);
}
