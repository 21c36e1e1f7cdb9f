/*
 * Counts started activities so that app-wide setup runs when the first one starts and teardown
 * runs when the last one stops. The first start begins HockeyApp. It then either shows the
 * permission explanation dialog or, when camera permission is already held, initializes the
 * FlirOne SDK, registers for device callbacks and sets up analytics, asking for consent once. It
 * also starts a location lookup, or asks for location permission, when location saving is on. On
 * connect, the stored calibration and emissivity settings are pushed to the device.
 */
package com.zentetor.monarch.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.CheckBox;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.FlirOne;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.monarch.BuildConfig;
import com.zentetor.monarch.R;
import com.zentetor.monarch.hockey.HockeyApp;
import com.zentetor.monarch.provider.MediaContract;
import com.zentetor.monarch.settings.PermissionManager;
import com.zentetor.monarch.settings.SettingsManager;
import com.zentetor.monarch.utils.DeviceInfoUtils;
import com.zentetor.monarch.utils.LocationHelper;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class ForegroundApplication extends Application implements Application.ActivityLifecycleCallbacks, DeviceCallback {

    private static final String TRACKER_VERSION = "version";
    /**
     * Number of activities between onActivityStarted and onActivityStopped; zero means no activity
     * is currently started.
     */
    private int mActivityReferences = 0;
    /**
     * Held weakly so the application does not keep an activity alive. It is not cleared on stop,
     * so it may point to a stopped activity until that activity is collected.
     */
    private WeakReference<Activity> mActivityReference;
    private boolean mMainActivityStarted = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mMainActivityStarted = false;
        registerActivityLifecycleCallbacks(this);
        // The result of mkdirs is ignored, so a directory that already exists is fine.
        MediaContract.getExternalDirectory().mkdirs();

    }

    /**
     * Performs the same SDK setup as the branch in onActivityStarted that runs when camera
     * permission is already held.
     */
    public void onCameraPermissionGranted(Activity activity) {
        FlirOne.init(activity, BuildConfig.Simulate);
        FlirOne.registerDeviceCallback(this);
    }

    void initializeAnalytics() {
        Analytics.initialize(getApplicationContext(), new Analytics.ConsentChecker() {
            // The opt-in setting is read on each consent check, so changing it later takes effect
            // on the next posted event.
            final SettingsManager settingsManager = SettingsManager.getInstance(getApplicationContext());

            @Override
            public boolean userHasConsented() {
                return settingsManager.getAnalyticsOptIn();
            }
        });
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(final Activity activity) {

        // A rotation stops the old activity before starting the new one, so the count drops to 0
        // and this whole block runs again for the recreated activity.
        if (mActivityReferences == 0) {
            //first activity will call these.
            HockeyApp.start(activity);
            // The dialog is shown when the user has not turned the prompt off, or when camera
            // permission is still missing.
            if (SettingsManager.getInstance(activity).showPermissionPrompt() || PermissionManager.getInstance().isPermissionRequired(PermissionManager.PermissionType.CAMERA, getApplicationContext())) {

                Set<PermissionManager.PermissionType> permissionTypeSet = new HashSet<>();
                permissionTypeSet.add(PermissionManager.PermissionType.CAMERA);
                permissionTypeSet.add(PermissionManager.PermissionType.STORAGE);
                permissionTypeSet.add(PermissionManager.PermissionType.NETWORK);
                permissionTypeSet.add(PermissionManager.PermissionType.MICROPHONE);
                PermissionManager.getInstance().showExplanationDialog(permissionTypeSet, activity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        CheckBox checkBox = (CheckBox) ((AlertDialog) dialogInterface).findViewById(R.id.checkbox);
                        // The checkbox means "do not show again", so its inverse is stored as the
                        // prompt setting.
                        SettingsManager.getInstance().setShowPermissionPromt(!checkBox.isChecked());
                        if (which == AlertDialog.BUTTON_POSITIVE) {
                            PermissionManager.getInstance().requestPermission(PermissionManager.PermissionType.CAMERA,
                                    activity);
                            PermissionManager.getInstance().requestPermission(PermissionManager.PermissionType.STORAGE,
                                    activity);
                            PermissionManager.getInstance().requestPermission(PermissionManager.PermissionType.MICROPHONE,
                                    activity);
                        } else {
                            // Declining closes the activity that triggered the prompt.
                            activity.finish();
                        }
                    }
                });
            } else if (!PermissionManager.getInstance().isPermissionRequired(PermissionManager.PermissionType.CAMERA, getApplicationContext())) {
                FlirOne.init(activity, BuildConfig.Simulate);
                FlirOne.registerDeviceCallback(this);
                // Once any answer is stored, analytics is initialized and the stored opt-in
                // decides each event. Answering no in the dialog stores false without
                // initializing, so Analytics.postEvent drops that session's events.
                if (SettingsManager.getInstance(getApplicationContext()).getAnalyticsOptInWasSet()) {
                    initializeAnalytics();
                } else {
                    DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Any button other than positive counts as a refusal.
                            boolean optIn = (DialogInterface.BUTTON_POSITIVE == which);
                            SettingsManager.getInstance().setAnalyticsOptIn(optIn);
                            if (optIn) {
                                initializeAnalytics();
                            }
                        }
                    };
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.settings_label_analytics)
                            .setMessage(R.string.settings_description_analytics)
                            .setNegativeButton(android.R.string.no, dialogOnClickListener)
                            .setPositiveButton(android.R.string.yes, dialogOnClickListener)
                            .create()
                            .show();
                }
            }
            boolean saveLocationEnabled = SettingsManager.getInstance(this).shouldSaveLocation();
            if (saveLocationEnabled) {
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    PermissionManager.getInstance().showExplanationDialog(PermissionManager.PermissionType.LOCATION, activity,
                            new DialogInterface.OnClickListener() {
                                // The listener ignores which button was pressed and always
                                // requests the permission, with request code 1.
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ActivityCompat.requestPermissions(activity,
                                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                            1);
                                }
                            });
                } else {
                    LocationHelper.getInstance(this).findLocationInBackground();
                }
            }
        }
        // Incremented after the first-start block, so that block sees 0 only for the first
        // activity. The weak reference moves to the newest started activity.
        mActivityReferences++;
        mActivityReference = new WeakReference<Activity>(activity);

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d("hmm...", "onActivityPaused, mActivityReferences=" + mActivityReferences);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mActivityReferences--;
        // Clamped at 0 so an unmatched stop cannot leave the counter negative.
        if (mActivityReferences <= 0) {
            mActivityReferences = 0;
            FlirOne.unregisterDeviceCallback(this);
            // Device callbacks are dropped on every last stop. The SDK, location helper and
            // HockeyApp are released only when the stop is not part of a configuration change.
            if (!activity.isChangingConfigurations()) {
                mMainActivityStarted = false;
                FlirOne.release();
                LocationHelper.getInstance(this).release();
                HockeyApp.stop();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onDeviceConnected(Device device) {
        DeviceInfoUtils.initDevice(device);
        applySavedSettings(device);
    }

    private void applySavedSettings(Device device) {

        // The auto-calibrate setting drives the auto-shutter flag, and the modified config is then
        // passed back through setDeviceConfig.
        Device.DeviceConfig config = device.getDeviceConfig();
        SettingsManager manager = SettingsManager.getInstance(this);
        config.setAutoShutter(manager.shouldAutoCalibrate());
        config.setEmissivity(manager.getEmissivityValue());
        device.setDeviceConfig(config);
    }

    @Override
    public void onDeviceDisconnected() {
        DeviceInfoUtils.initDevice(null);
    }

    public final boolean setOrientationLocked(final boolean locked) {
        if (mActivityReference != null) {
            Activity currentActivity = mActivityReference.get();
            if (currentActivity != null) {
                // LOCKED keeps the current orientation, while unlocking returns to full sensor
                // rotation. The method returns false when no activity has started yet or the
                // referenced one has been collected.
                currentActivity.setRequestedOrientation(locked ? ActivityInfo.SCREEN_ORIENTATION_LOCKED
                        : ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                return true;
            }
        }
        return false;
    }

    /**
     * Reset in onCreate and when the last activity stops outside a configuration change; this
     * method is the only place that sets it.
     */
    public void setMainActivityStarted() {
        mMainActivityStarted = true;
    }

    public boolean isMainActivityStarted() {
        return mMainActivityStarted;
    }
}
