package com.zentetor.flirone.sdk;

import com.zentetor.flirone.sdk.device.Device;

/**
 * Told when the camera connects and disconnects.
 */
public interface DeviceCallback {
    void onDeviceConnected(Device device);

    void onDeviceDisconnected();
}
