/*
 * Receives a panorama's progress, its status changes and the finished bitmap. Native code sends
 * each status as its fixed numeric code, which getCode returns, so the codes and not the
 * declaration order must stay stable.
 */
package com.zentetor.flirone.sdk.device;

import android.graphics.Bitmap;

public interface PanoramaCallback {

    /**
     * Native code reports a status by its code.
     */
    enum PanoramaStatus {
        PANORAMA_STATUS_NO_ERROR(0),
        PANORAMA_STATUS_NEED_MORE_IMAGES(1),
        PANORAMA_STATUS_WRITE_FAILED(2);

        private final int mCode;

        PanoramaStatus(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }

    void onPanoramaStatusUpdated(PanoramaStatus status);

    void onPanoramaCompleted(Bitmap panorama);

    void onProgressUpdate(float progress);
}
