package com.zentetor.flirone.sdk.device;

/**
 * Native code names a format by its ordinal: keep the order.
 */
public enum FrameFormat {
    COLORIZED_MSX,
    PALETTE_PREVIEW
}
