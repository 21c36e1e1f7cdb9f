package com.zentetor.flirone.sdk.device;

/**
 * Built by native code; SERIAL_LEPTON holds a decimal number.
 */
public class DeviceInfo {
    public String SERIAL;
    public String VERSION;
    public String VERSION_OPERATION_ESW;
    public String SERIAL_LEPTON;
}
