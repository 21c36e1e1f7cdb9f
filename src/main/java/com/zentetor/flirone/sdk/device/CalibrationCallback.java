/*
 * Receives whether a calibration run succeeded, as one boolean.
 */
package com.zentetor.flirone.sdk.device;

public interface CalibrationCallback {
    void onCalibrationPerformed(boolean success);
}
