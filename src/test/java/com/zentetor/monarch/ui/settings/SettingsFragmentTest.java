package com.zentetor.monarch.ui.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;
import com.zentetor.flirone.sdk.measurements.TempUnit;
import com.zentetor.monarch.R;
import com.zentetor.monarch.settings.SettingsManager;
import com.zentetor.monarch.utils.DeviceInfoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private SettingsActivity mActivity;
    private SettingsManager mSettings;
    private final List<String> mCalls = new CopyOnWriteArrayList<>();
    private final Device.DeviceConfig mConfig = new Device.DeviceConfig();
    private final Measurement mSpot = new SpotMeasurement(0);
    private boolean mAlignmentSucceeds = true;

    /** A camera that records its calls; performAutoAlignment answers on another thread. */
    private final Device mDevice = (Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
            new Class[]{Device.class}, (proxy, method, args) -> {
                mCalls.add(method.getName());
                switch (method.getName()) {
                    case "getDeviceConfig":
                        return mConfig;
                    case "getMeasurements":
                        return Collections.singletonList(mSpot);
                    case "performAutoAlignment":
                        Thread t = new Thread(() -> ((Device.AutoAlignmentResultDelegate) args[0])
                                .onAutoAlignmentComplete(mAlignmentSucceeds));
                        t.start();
                        t.join();
                        return null;
                }
                return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
            });

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        mSettings = SettingsManager.getInstance(mActivity);
        mSettings.reset();
    }

    @After
    public void tearDown() {
        DeviceInfoUtils.initDevice(null);
    }

    private SettingsFragment connect() {
        SettingsFragment f = (SettingsFragment) mActivity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        f.onDeviceConnected(mDevice);
        return f;
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void click(int id) {
        click(mActivity.getWindow().getDecorView(), id);
    }

    private View dialogView(String tag) {
        DialogFragment f = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null || f.getDialog() == null || !f.getDialog().isShowing()
                ? null : f.getDialog().getWindow().getDecorView();
    }

    @Test
    public void temperatureUnitToggles() {
        click(R.id.tempSwitch);
        assertEquals(TempUnit.FAHRENHEIT, mSettings.getTemperatureUnit());
        assertTrue(mActivity.findViewById(R.id.tempSwitch).isSelected());
        click(R.id.tempSwitch);
        assertEquals(TempUnit.CELSIUS, mSettings.getTemperatureUnit());
    }

    @Test
    public void emissivityDialogSavesPresetAndCustomValue() {
        connect();
        click(R.id.emissivitySetting);
        View dialog = dialogView("DialogEmissivity_SettingsFragment");
        ((RadioGroup) dialog.findViewById(R.id.dialog_radio_group)).check(
                ((RadioGroup) dialog.findViewById(R.id.dialog_radio_group)).getChildAt(1).getId());
        click(dialog, R.id.dialog_ok);
        assertEquals(1, mSettings.getEmissivityOrdinal());
        assertEquals(0.80, mConfig.getEmissivity(), 1e-6);
        assertEquals(mActivity.getResources().getStringArray(R.array.emissivity_entries)[1],
                ((TextView) mActivity.findViewById(R.id.emissivityValue)).getText().toString());

        // A custom value out of 0..1 is refused; a valid one is saved and sent.
        for (String value : new String[]{"1.5", "0.5"}) {
            click(R.id.emissivitySetting);
            dialog = dialogView("DialogEmissivity_SettingsFragment");
            ((RadioGroup) dialog.findViewById(R.id.dialog_radio_group)).check(R.id.emissivity_radio_button_custom);
            ((EditText) dialog.findViewById(R.id.text_custom_emissivity)).setText(value);
            click(dialog, R.id.dialog_ok);
        }
        assertEquals(4, mSettings.getEmissivityOrdinal());
        assertEquals(0.5, mSettings.getEmissivityValue(), 1e-6);
        assertEquals(0.5, mConfig.getEmissivity(), 1e-6);
    }

    @Test
    public void automaticCalibrationSwitch() {
        connect();
        mConfig.setAutoShutter(true);
        assertTrue(mSettings.shouldAutoCalibrate());
        click(R.id.calibrationSwitch);
        assertFalse(mSettings.shouldAutoCalibrate());
        assertFalse(mConfig.isAutoShutter());
        assertTrue(mCalls.contains("setDeviceConfig"));
    }

    @Test
    public void saveLocationAsksPermissionAndFollowsTheAnswer() {
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        click(R.id.locationSwitch);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(mActivity).getLastRequestedPermission().requestedPermissions[1]);
        mActivity.onRequestPermissionsResult(SettingsFragment.REQUEST_CODE, permissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(getMainLooper()).idle();
        assertFalse(mSettings.shouldSaveLocation());
        assertFalse(((android.widget.Checkable) mActivity.findViewById(R.id.locationSwitch)).isChecked());

        click(R.id.locationSwitch);
        shadowOf(mActivity.getApplication()).grantPermissions(permissions[0]);
        mActivity.onRequestPermissionsResult(SettingsFragment.REQUEST_CODE, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        shadowOf(getMainLooper()).idle();
        assertTrue(mSettings.shouldSaveLocation());
    }

    @Test
    public void analyticsSwitch() {
        click(R.id.analyticsSwitch);
        assertTrue(mSettings.getAnalyticsOptIn());
    }

    @Test
    public void resetRestoresDefaultsAndDisablesMeasurements() {
        connect();
        mSpot.setEnabled(true);
        click(R.id.tempSwitch);
        click(R.id.calibrationSwitch);
        click(R.id.resetSetting);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(TempUnit.CELSIUS, mSettings.getTemperatureUnit());
        assertFalse(mActivity.findViewById(R.id.tempSwitch).isSelected());
        assertTrue(mSettings.shouldAutoCalibrate());
        assertFalse(mSpot.isEnabled());
    }

    @Test
    public void alignmentWizardAlignsAndSaves() {
        connect();
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        click(R.id.alignmentSetting);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, mActivity.getRequestedOrientation());
        View dialog = dialogView("DialogEmissivity_SettingsFragment");
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_ok).getVisibility());
        click(dialog, R.id.alignment_start);
        assertEquals(mActivity.getString(R.string.alignment_success),
                ((TextView) dialog.findViewById(R.id.alignment_message)).getText().toString());
        assertTrue(mCalls.indexOf("pauseForAlignment") < mCalls.indexOf("performAutoAlignment"));
        click(dialog, R.id.dialog_ok);
        assertTrue(mCalls.contains("saveCurrentAlignment"));
        assertEquals(null, dialogView("DialogEmissivity_SettingsFragment"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, mActivity.getRequestedOrientation());
    }

    @Test
    public void alignmentWizardRevertsCancelsOrHasNoDevice() throws Exception {
        click(R.id.alignmentSetting);
        View dialog = dialogView("DialogEmissivity_SettingsFragment");
        assertEquals(mActivity.getString(R.string.alignment_no_device),
                ((TextView) dialog.findViewById(R.id.alignment_message)).getText().toString());
        for (int id : new int[]{R.id.alignment_start, R.id.alignment_revert, R.id.dialog_ok}) {
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
        click(dialog, R.id.dialog_cancel);
        assertEquals(null, dialogView("DialogEmissivity_SettingsFragment"));

        connect();
        mAlignmentSucceeds = false;
        click(R.id.alignmentSetting);
        dialog = dialogView("DialogEmissivity_SettingsFragment");
        click(dialog, R.id.alignment_start);
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_ok).getVisibility());
        click(dialog, R.id.alignment_revert);
        assertTrue(mCalls.contains("revertAutoAlignment"));

        click(R.id.alignmentSetting);
        click(dialogView("DialogEmissivity_SettingsFragment"), R.id.dialog_cancel);
        for (int i = 0; i < 100 && !mCalls.contains("cancelAutoAlignment"); i++) {
            Thread.sleep(10);
        }
        assertTrue(mCalls.contains("cancelAutoAlignment"));
        assertFalse(mCalls.contains("saveCurrentAlignment"));
    }
}
