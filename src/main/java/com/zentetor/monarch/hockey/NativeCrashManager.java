package com.zentetor.monarch.hockey;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.utils.HttpsURLConnectionBuilder;

import java.io.File;
import java.io.FilenameFilter;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads the native crash dumps (*.dmp) found in HockeySDK's crash files directory to HockeyApp's
 * crash upload, each with a crash log that describes the app and device, and deletes each one
 * that was accepted. Failed uploads stay for the next start.
 */
public class NativeCrashManager {

    private static final String TAG = NativeCrashManager.class.getSimpleName();

    public static void handleDumpFiles(Activity activity, final String identifier) {
        final Context context = activity.getApplicationContext();
        // HockeySDK 5.2.0 keeps its crash files in the app's files directory (the SDK's former
        // Constants.FILES_PATH).
        final File[] dumps = context.getFilesDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".dmp");
            }
        });
        if (dumps == null || dumps.length == 0) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (File dump : dumps) {
                    if (upload(context, identifier, dump)) {
                        dump.delete();
                    }
                }
            }
        }, TAG).start();
    }

    private static boolean upload(Context context, String identifier, File dump) {
        Map<String, String> fields = new HashMap<>();
        fields.put("log", description(dump));
        HttpURLConnection connection = null;
        try {
            connection = new HttpsURLConnectionBuilder(Constants.BASE_URL + "api/2/apps/" + identifier + "/crashes/upload")
                    .setRequestMethod("POST")
                    .writeMultipartData(fields, context, Collections.singletonList(Uri.fromFile(dump)))
                    .build();
            int code = connection.getResponseCode();
            return code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED;
        } catch (Exception e) {
            Log.w(TAG, "Upload of " + dump.getName() + " failed", e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The crash log header HockeyApp reads, from the values Constants.loadFromContext filled.
     */
    private static String description(File dump) {
        return "Package: " + Constants.APP_PACKAGE + "\n"
                + "Version Code: " + Constants.APP_VERSION + "\n"
                + "Version Name: " + Constants.APP_VERSION_NAME + "\n"
                + "Android: " + Constants.ANDROID_VERSION + "\n"
                + "Manufacturer: " + Constants.PHONE_MANUFACTURER + "\n"
                + "Model: " + Constants.PHONE_MODEL + "\n"
                + "Date: " + new Date(dump.lastModified()) + "\n";
    }
}
