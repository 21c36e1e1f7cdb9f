package com.zentetor.flirone.sdk.device;

/**
 * Native code reports the state by its ordinal: keep the order.
 */
public enum TuningState {
    TUNING_UNKNOWN,
    TUNING_IN_PROGRESS,
    TUNING_REQUIRED,
    TUNING_SUGGESTED,
    TUNED_WITH_CLOSED_SHUTTER,
    TUNED_WITH_OPENED_SHUTTER
}
