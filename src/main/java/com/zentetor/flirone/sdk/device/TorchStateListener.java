/*
 * Receives the torch's new on or off state as a boolean.
 */
package com.zentetor.flirone.sdk.device;

public interface TorchStateListener {
    void onTorchStateChanged(boolean torchIsOn);
}
