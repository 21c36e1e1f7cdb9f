/*
 * Starts HockeyApp crash reporting for an activity: it registers a crash manager that uploads
 * reports automatically, loads SDK constants, and processes native crash dump files. When the
 * build flag allows it, it also registers for update checks. stop() does nothing.
 */
package com.zentetor.monarch.hockey;

import android.app.Activity;

import com.zentetor.monarch.BuildConfig;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.UpdateManager;

public class HockeyApp {

    // Placeholder of the shape HockeySDK accepts (32 hex digits): the maker's app id goes here.
    public static final String HOCKEYAPP_ID = "00000000000000000000000000000000";


    public static void start(Activity activity) {
        CrashManager.register(activity, HOCKEYAPP_ID, new CrashManagerListener() {
            @Override
            public boolean shouldAutoUploadCrashes() {
                return true;
            }
        });
        Constants.loadFromContext(activity);

        NativeCrashManager.handleDumpFiles(activity, HOCKEYAPP_ID);

        // Update registration depends on the build-time AutoUpdate flag.
        if (BuildConfig.AutoUpdate) {
            UpdateManager.register(activity, HOCKEYAPP_ID);
        }
    }

    public static void stop() {
    }

}
