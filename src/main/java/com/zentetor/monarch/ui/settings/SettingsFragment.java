/*
 * Shows the camera app's settings screen and keeps three things in step: stored preferences, the
 * on-screen controls, and the live configuration of a connected thermal camera. mSettingsMgr is
 * read in setSwitches to fill the controls, and each control's listener writes its change back to
 * it. Emissivity and auto-calibration changes are also copied into the Device's config, but only
 * while mDevice is non-null, which the connect and disconnect callbacks maintain. Turning on
 * location saving may first need a runtime permission request, which finishes in
 * onRequestPermissionsResult. Most user actions also post an Analytics event.
 */
package com.zentetor.monarch.ui.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.FlirOne;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.measurements.TempUnit;
import com.zentetor.monarch.R;
import com.zentetor.monarch.app.Analytics;
import com.zentetor.monarch.dialogs.DialogAlignmentWizard;
import com.zentetor.monarch.dialogs.DialogEmissivity;
import com.zentetor.monarch.dialogs.DialogType;
import com.zentetor.monarch.dialogs.EmissivityDialogCallback;
import com.zentetor.monarch.dialogs.EmissivityType;
import com.zentetor.monarch.dialogs.YesNoDialogCallback;
import com.zentetor.monarch.settings.SettingsManager;
import com.zentetor.monarch.utils.DeviceInfoUtils;
import com.zentetor.monarch.utils.LocationHelper;

import java.util.HashMap;

public class SettingsFragment extends Fragment implements DeviceCallback {

    /**
     * Request code passed with the location permission request; onRequestPermissionsResult acts
     * only on results that carry this value.
     */
    public static final int REQUEST_CODE = 21;

    /**
     * Set by onDeviceConnected and cleared by onDeviceDisconnected, so every device write below
     * checks it for null first.
     */
    private Device mDevice;
    private SettingsManager mSettingsMgr;
    private TextView mEmissivityText;
    private SwitchCompat mSaveLocation;

    /**
     * Runs when the emissivity dialog is confirmed and relies on mSettingsMgr, which onCreate
     * sets, being non-null.
     */
    private EmissivityDialogCallback mEmissivityDialogCallback = new EmissivityDialogCallback() {
        @Override
        public void onDialogPositiveButtonClicked(int selectedIndex, Double customValue) {

            // Indexes outside the enum are ignored: nothing is saved, applied or posted.
            if (selectedIndex < EmissivityType.values().length) {
                mSettingsMgr.setEmissivityOrdinal(selectedIndex);
                // Only a CUSTOM choice that came with a value stores and applies that raw number;
                // any other choice applies the preset emissivity of the chosen enum constant.
                if (customValue != null && selectedIndex == EmissivityType.CUSTOM.ordinal()) {
                    // There was a custom value entered, so make sure we save that:
                    mSettingsMgr.setEmissivityValue(customValue);
                    // customValue is a Double, so Java unboxes it and picks the double overload;
                    // the int overload is picked for selectedIndex.
                    updateDeviceEmissivity(customValue);
                } else {
                    // Tell the camera about the new setting:
                    updateDeviceEmissivity(selectedIndex);
                }
                updateEmissivityString();

                // Analytics
                EmissivityType emissivityType = EmissivityType.values()[selectedIndex];
                // Builds the event name from the choice, for example SEMI_MATTE gives
                // "TapSemiMatte".
                String analyticsEventName = "Tap";
                switch (emissivityType) {
                    case MATTE:
                        analyticsEventName += "Matte";
                        break;
                    case SEMI_MATTE:
                        analyticsEventName += "SemiMatte";
                        break;
                    case SEMI_GLOSSY:
                        analyticsEventName += "SemiGlossy";
                        break;
                    case GLOSSY:
                        analyticsEventName += "Glossy";
                        break;
                    case CUSTOM:
                        analyticsEventName += "Custom";
                        break;
                }
                Analytics.postEvent(analyticsEventName, new HashMap<String, String>() {
                    {
                        put("ScreenName", "Emissivity");
                    }
                });
            }
        }
    };

    /**
     * Looks up the preset emissivity for an EmissivityType ordinal and applies it to the connected
     * camera.
     */
    private void updateDeviceEmissivity(int emissivityOrdinal) {
        if (null != mDevice) {
            // Reads the whole config, changes one field and writes it back, so the camera's other
            // settings are kept.
            Device.DeviceConfig config = mDevice.getDeviceConfig();
            config.setEmissivity(EmissivityType.values()[emissivityOrdinal].getEmissivity());
            mDevice.setDeviceConfig(config);
        }
    }

    /**
     * Applies a raw emissivity value, such as a custom one, to the connected camera.
     */
    private void updateDeviceEmissivity(double emissivity) {
        if (null != mDevice) {
            Device.DeviceConfig config = mDevice.getDeviceConfig();
            config.setEmissivity(emissivity);
            mDevice.setDeviceConfig(config);
        }
    }
    /**
     * Lets the alignment wizard undo an automatic alignment on the connected camera; nothing
     * happens if none is connected.
     */
    private DialogAlignmentWizard.RevertActionCallback mRevertActionCallback = new DialogAlignmentWizard.RevertActionCallback() {
        @Override
        public void onRevertButtonClick() {
            if (null != mDevice)
            mDevice.revertAutoAlignment(getContext());
        }
    };

    /**
     * Completion answer from the alignment wizard: yes keeps the current alignment, no cancels the
     * automatic one.
     */
    private YesNoDialogCallback mAlignmentCompleteCallback = new YesNoDialogCallback() {
        @Override
        public void onDialogPositiveButtonClicked(DialogType type) {
            if (null != mDevice)
            mDevice.saveCurrentAlignment();
        }

        @Override
        public void onDialogNegativeButtonClicked(DialogType type) {
            // Runs on a new thread. mDevice is read once when the thread runs, and it may be null
            // by then after a disconnect.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Device device = mDevice;
                    if (null != device)
                    device.cancelAutoAlignment();
                }
            }).start();

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives configuration changes such as rotation, so mDevice and the
        // callbacks are kept, and onCreate and onDestroy are not rerun for them.
        setRetainInstance(true);
        mSettingsMgr = SettingsManager.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The controls are read before any listeners are attached.
        mEmissivityText = (TextView) view.findViewById(R.id.emissivityValue);

        View emissivitySetting = view.findViewById(R.id.emissivitySetting);
        emissivitySetting.setOnClickListener(mClickListener);

        View helpSetting = view.findViewById(R.id.helpSetting);
        helpSetting.setOnClickListener(mClickListener);

        View aboutSetting = view.findViewById(R.id.aboutSetting);
        aboutSetting.setOnClickListener(mClickListener);

        View resetSettings = view.findViewById(R.id.resetSetting);
        resetSettings.setOnClickListener(mClickListener);

        View alignmentSetting = view.findViewById(R.id.alignmentSetting);
        alignmentSetting.setOnClickListener(mClickListener);

        mSaveLocation = (SwitchCompat) view.findViewById(R.id.locationSwitch);

        ImageView tempUnit = (ImageView) view.findViewById(R.id.tempSwitch);
        tempUnit.setOnClickListener(mClickListener);

        // Called before the switch listeners below are attached, so filling in the initial states
        // does not save settings again, post analytics or ask for permissions.
        setSwitches();

        SwitchCompat autoCalibrate = (SwitchCompat) view.findViewById(R.id.calibrationSwitch);
        autoCalibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettingsMgr.setShouldAutoCalibrate(isChecked);

                if (null != mDevice) {
                    Device.DeviceConfig config = mDevice.getDeviceConfig();
                    config.setAutoShutter(isChecked);
                    mDevice.setDeviceConfig(config);
                }

                // Analytics
                Analytics.postEvent("TapAutomaticCalibration", new HashMap<String, String>() {
                    {
                        put("State", isChecked ? "On" : "Off");
                    }
                });
            }
        });

        SwitchCompat analyticsOptIn = (SwitchCompat) view.findViewById(R.id.analyticsSwitch);
        analyticsOptIn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettingsMgr.setAnalyticsOptIn(isChecked);
            }
        });

        // Turning the switch on without either location permission asks for both instead of
        // enabling saving; saving is enabled only in onRequestPermissionsResult once a grant comes
        // back.
        mSaveLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!haveLocationPermission() && isChecked){
                    try {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION},
                                REQUEST_CODE);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                else {
                    try {
                        // Also reached when the switch is turned off, whether or not permission is
                        // held.
                        setLocationEnabled(isChecked);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                // Analytics
                Analytics.postEvent("TapSaveLocation", new HashMap<String, String>() {
                    {
                        // Posted whatever the permission outcome, so "On" can be logged even if
                        // the user then denies access.
                        put("State", isChecked ? "On" : "Off");
                    }
                });
            }
        });
    }

    /**
     * Copies stored settings into the controls and relies on getView(), so it must run after
     * onCreateView has returned. When called after a reset, the listeners are already attached, so
     * any switch whose state changes fires its listener again.
     */
    private void setSwitches() {
        // Shown as on only if saving is requested and a location permission is held.
        mSaveLocation.setChecked(haveLocationPermission() && mSettingsMgr.shouldSaveLocation());

        SwitchCompat autoCalibrate = (SwitchCompat) getView().findViewById(R.id.calibrationSwitch);
        autoCalibrate.setChecked(mSettingsMgr.shouldAutoCalibrate());

        ImageView tempUnit = (ImageView) getView().findViewById(R.id.tempSwitch);
        // The temperature control is an ImageView whose selected state means Fahrenheit.
        tempUnit.setSelected(TempUnit.FAHRENHEIT == mSettingsMgr.getTemperatureUnit());

        SwitchCompat analyticsSwitch = (SwitchCompat) getView().findViewById(R.id.analyticsSwitch);
        analyticsSwitch.setChecked(mSettingsMgr.getAnalyticsOptIn());

        updateEmissivityString();
    }

    /**
     * Stores the choice, then starts or releases the location helper based on the value read back
     * from the settings.
     */
    private void setLocationEnabled(boolean enabled) {
        mSettingsMgr.setShouldSaveLocation(enabled);
        LocationHelper location = LocationHelper.getInstance(getActivity());
        if (mSettingsMgr.shouldSaveLocation()) {
            location.findLocationInBackground();
        } else {
            location.release();
        }
    }

    /**
     * Either coarse or fine location permission is enough to count as granted.
     */
    boolean haveLocationPermission() {
        boolean granted = false;
        boolean grantedCoarsePermission = ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean grantedFinePermission = ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if(grantedCoarsePermission || grantedFinePermission) {
            granted = true;
        }

        return granted;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.ab_title_settings));

        // Registered here and unregistered in onDestroy.
        FlirOne.registerDeviceCallback(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE: {
                // Stays true for an empty result array, which comes from a cancelled request, so
                // the switch is turned back off.
                boolean resetSwitch = true;

                // If request is cancelled, the result arrays are empty.
                for(int result : grantResults) {
                    // One grant is enough. For example, results of [denied, granted] enable saving
                    // on the second entry and stop the loop.
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        resetSwitch = false;
                        setLocationEnabled(true);
                        break;
                    }
                }

                if(resetSwitch)
                    mSaveLocation.setChecked(false);

                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        FlirOne.unregisterDeviceCallback(this);
        super.onDestroy();
    }

    private void updateEmissivityString() {

        // The stored ordinal must be a valid index into EmissivityType.
        EmissivityType emissivityType = EmissivityType.values()[mSettingsMgr.getEmissivityOrdinal()];
        if (emissivityType == EmissivityType.CUSTOM) {
            // For a custom value of 0.876 this shows the label followed by "(0.88)", formatted
            // with the default locale.
            mEmissivityText.setText(String.format("%s (%.2f)",
                    emissivityType.getText(getActivity()), mSettingsMgr.getEmissivityValue()));

        } else {
            mEmissivityText.setText(emissivityType.getText(getActivity()));
        }
    }

    /* Device connect/disconnect callbacks */

    @Override
    public void onDeviceConnected(Device device) {
        mDevice = device;
        // The new device is handed to DeviceInfoUtils.initDevice as soon as it connects.
        DeviceInfoUtils.initDevice(mDevice);
    }

    @Override
    public void onDeviceDisconnected() {
        mDevice = null;
    }

    /**
     * Handles every clickable row by view id; the help, about and reset rows cast the host
     * activity to SettingsActivity, so this fragment must be hosted there.
     */
    private class SettingsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.helpSetting:
                    ((SettingsActivity) getActivity()).showHelp();
                    Analytics.postEvent("TapHelp", null);
                    break;
                case R.id.aboutSetting:
                    ((SettingsActivity) getActivity()).showAbout();
                    Analytics.postEvent("TapAboutMyFLIR", null);
                    break;
                case R.id.emissivitySetting:
                    // Opens the dialog on the stored choice; the result comes back through
                    // mEmissivityDialogCallback.
                    DialogEmissivity dialog = DialogEmissivity.newInstance(mSettingsMgr.getEmissivityOrdinal());
                    dialog.setEmissivityDialogCallback(mEmissivityDialogCallback);
                    dialog.show(getFragmentManager(), "DialogEmissivity_SettingsFragment");
                    Analytics.postEvent("TapEmissivity", null);
                    break;

                case R.id.tempSwitch:
                    // The new selected state decides the unit: selected is Fahrenheit, unselected
                    // is Celsius.
                    v.setSelected(!v.isSelected());
                    final TempUnit temp = v.isSelected() ? TempUnit.FAHRENHEIT : TempUnit.CELSIUS;
                    mSettingsMgr.setTemperatureUnit(temp);
                    Analytics.postEvent("TapTemperature", new HashMap<String, String>() {
                        {
                            String symbol = temp.getSymbol();
                            // Posts only the last character of the unit symbol.
                            put("TemperatureUnit", symbol.substring(symbol.length() - 1));
                        }
                    });
                    break;

                case R.id.resetSetting:
                    new AlertDialog.Builder(getContext())
                            .setMessage(R.string.settings_reset_confirm)
                            .setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Resets through the activity, passing mDevice even if it is
                                    // null, then refreshes the controls to the reset values.
                                    if (DialogInterface.BUTTON_POSITIVE == which) {
                                        ((SettingsActivity) getActivity()).resetSettings(mDevice);
                                        setSwitches();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                    break;
                case R.id.alignmentSetting:
                    // Locks the screen to portrait before the wizard opens; nothing here restores
                    // the previous orientation.
                    getActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    // The wizard's yes/no and revert actions come back through the two callbacks
                    // set below.
                    DialogAlignmentWizard aDialog = DialogAlignmentWizard.newInstance(mDevice);
                    aDialog.setYesNoCallback(mAlignmentCompleteCallback);
                    aDialog.setRevertActionCallback(mRevertActionCallback);

                    aDialog.show(getFragmentManager(), "DialogEmissivity_SettingsFragment");
                    Analytics.postEvent("TapUserAlignment", null);
                    break;
            }
        }

    }

    /**
     * Created when the fragment is constructed, so it is already set when onViewCreated attaches
     * it even though it is declared last.
     */
    private View.OnClickListener mClickListener = new SettingsClickListener();

}
