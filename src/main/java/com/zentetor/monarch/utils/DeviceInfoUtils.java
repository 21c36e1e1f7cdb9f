/*
 * Keeps one Device in a static field shared by every caller and answers descriptive queries from
 * it. Each getter returns "-" while no device is stored; otherwise it returns a fixed string or a
 * field of the device's info. initDevice must run before the getters report anything, and passing
 * it null sets them all back to "-".
 */
package com.zentetor.monarch.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zentetor.flirone.sdk.device.Device;

public class DeviceInfoUtils {
    private static final String NO_INFO = "-";

    private static Device mDevice;

    public static void initDevice(Device device) {
        mDevice = device;
    }

    /**
     * True only means that the last value passed to initDevice was non-null; no link state is
     * checked.
     */
    public static boolean isDeviceConnected() {
        return mDevice != null;
    }

    public static String getProdName() {
        return (mDevice == null) ? NO_INFO : "Rosebud";
    }

    public static String getHWType() {
        return (mDevice == null) ? NO_INFO : "B3";
    }

    public static String getHWSerial() {
        return (mDevice == null) ? NO_INFO : mDevice.getDeviceInfo().SERIAL;
    }

    public static String getHWVersion() {
        return (mDevice == null) ? NO_INFO :  mDevice.getDeviceInfo().VERSION;
    }

    public static String getSWVersion() {
        return (mDevice == null) ? NO_INFO : mDevice.getDeviceInfo().VERSION_OPERATION_ESW;
    }

    /**
     * Reads the versionName of the running package, and keeps "-" if the package lookup fails.
     */
    public static String getAppVersion(Context context) {
        String version = NO_INFO;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
        }
        return version;
    }

    public static Device getSledDevice() {
        return mDevice;
    }
}
