/*
 * Receives each preview frame; its content is read per FrameFormat.
 */
package com.zentetor.flirone.sdk.device;

public interface PreviewCallback {
    void onReceivedFrame(Frame frame);
}
