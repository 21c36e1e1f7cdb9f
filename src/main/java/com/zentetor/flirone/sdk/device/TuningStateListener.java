/*
 * Receives the camera's tuning state as one TuningState each call.
 */
package com.zentetor.flirone.sdk.device;

public interface TuningStateListener {
    void onTuningStateChanged(TuningState state);
}
