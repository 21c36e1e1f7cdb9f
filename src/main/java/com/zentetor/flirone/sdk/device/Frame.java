package com.zentetor.flirone.sdk.device;

public interface Frame {
    /**
     * COLORIZED_MSX gives a Bitmap, PALETTE_PREVIEW a Bitmap[] in PaletteManager's order.
     */
    Object getFrameData(FrameFormat format);
}
