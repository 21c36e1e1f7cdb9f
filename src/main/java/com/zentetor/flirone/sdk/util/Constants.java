/*
 * Derives app-level strings from a Context: the installed version name (or a localized
 * not-available text if the package lookup fails), and paths under the app's external files
 * directory.
 */
package com.zentetor.flirone.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zentetor.flirone.sdk.R;

public final class Constants {

    public static String versionNameFromContext(Context context) {
        String version;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = context.getString(R.string.constrants_not_available);
        }
        return version;
    }

    public static final String getCameraFilesPath(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable. Otherwise the path
        // gets a trailing slash so callers can append a name, as getCameraFilesDirectory does to
        // form ".../CameraFiles".
        if (context == null || context.getExternalFilesDir(null) == null) {
            return null;
        }

        return context.getExternalFilesDir(null).getAbsolutePath() + "/";
    }

    /**
     * Returns null when getCameraFilesPath does.
     */
    public static final String getCameraFilesDirectory(Context context) {
        String path = getCameraFilesPath(context);
        return path == null ? null : path + "CameraFiles";
    }

}
