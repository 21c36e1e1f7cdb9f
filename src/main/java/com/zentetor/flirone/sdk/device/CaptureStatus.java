package com.zentetor.flirone.sdk.device;

/**
 * Native code reports the result by its ordinal: keep the order.
 */
public enum CaptureStatus {
    SUCCESS,
    FAILED;

    public boolean isSuccess() {
        return this == SUCCESS;
    }
}
