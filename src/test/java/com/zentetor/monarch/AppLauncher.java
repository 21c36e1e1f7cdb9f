package com.zentetor.monarch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.zentetor.flirone.sdk.FlirOne;
import com.zentetor.monarch.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app the way a phone and its user do, for the start command and the tests: the
 * launcher activity with the app's Application, the permission prompts answered by a user who
 * allows them, the services the app starts run as the system runs them, a location fix, and the
 * main looper kept running while the stand-in camera streams.
 */
public final class AppLauncher {
    /** Where the phone is: the location the LocationManager knows. */
    public static final double LATITUDE = 59.3293;
    public static final double LONGITUDE = 18.0686;

    private static final List<Object[]> sPrompts = new ArrayList<>();

    private AppLauncher() {
    }

    /**
     * Launches MainActivity and runs until the camera streams to the live screen. A camera session
     * left by an earlier launch in the same JVM is closed first, as when the app left the screen.
     */
    public static ActivityController<MainActivity> launch() {
        FlirOne.release();
        Application app = RuntimeEnvironment.getApplication();
        givePhoneLocation(app);
        // The system keeps the battery state as a sticky broadcast.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The system's permission prompt: each request waits for the user's answer.
        sPrompts.clear();
        ActivityCompat.setPermissionCompatDelegate(new ActivityCompat.PermissionCompatDelegate() {
            @Override
            public boolean requestPermissions(@NonNull Activity activity, @NonNull String[] permissions, int requestCode) {
                sPrompts.add(new Object[]{activity, permissions, requestCode});
                return false;
            }

            @Override
            public boolean onActivityResult(@NonNull Activity activity, int requestCode, int resultCode, Intent data) {
                return false;
            }
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        answerDialogs();
        runStartedServices();
        run(3000);
        answerDialogs();
        return controller;
    }

    private static void givePhoneLocation(Application app) {
        LocationManager manager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LATITUDE);
        location.setLongitude(LONGITUDE);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** The user taps the positive button of each dialog shown and allows each permission asked. */
    public static void answerDialogs() {
        for (int i = 0; i < 10; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            } else if (!sPrompts.isEmpty()) {
                Object[] prompt = sPrompts.remove(0);
                String[] permissions = (String[]) prompt[1];
                int[] results = new int[permissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
                ((Activity) prompt[0]).onRequestPermissionsResult((int) prompt[2], permissions, results);
            } else {
                return;
            }
        }
    }

    /** Runs each service the app started, as the system does. */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<?> service = Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(service.asSubclass(android.app.Service.class), intent)
                        .create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the app run for the given time, in real time and on the main looper's clock. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
