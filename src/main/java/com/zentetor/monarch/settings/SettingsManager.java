/*
 * Reads and writes the app's persistent settings in one private SharedPreferences file, each under
 * its own key with a fixed default when unset. The first getInstance(Context) call creates the
 * singleton from the application context, and the no-argument getInstance throws until that has
 * happened. Setters save with apply, which writes to disk in the background, while reset clears
 * everything with a blocking commit. Several settings are stored as enum ordinals or palette file
 * names and converted back on read.
 */
package com.zentetor.monarch.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.flirone.sdk.measurements.TempUnit;
import com.zentetor.flirone.sdk.palettes.PaletteManager;
import com.zentetor.monarch.BuildConfig;
import com.zentetor.monarch.dialogs.EmissivityType;

/**
 * Singleton giving access to the app settings stored in shared preferences.
 */
public class SettingsManager {

    private static final String WAS_GALLERY_TUTORIAL_SHOWN = "was_gallery_tutorial_shown";
    /**
     * Renaming this file name or any key below makes the app lose values already stored under the
     * old name.
     */
    private static final String PREFERENCES_NAME = "myflir_preferences";

    private SharedPreferences mMgr;

    private SettingsManager(Context context) {
        // Holding the application context keeps the singleton from retaining an activity.
        mMgr = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static SettingsManager mInstance = null;

    public static SettingsManager getInstance(Context context) {
        // The context is used only on the first call; later calls return the existing instance
        // whatever context they pass.
        if(mInstance == null) {
            mInstance = new SettingsManager(context);
        }
        return mInstance;

    }

    public void reset() {
        SharedPreferences.Editor edit = mMgr.edit();
        // commit blocks until written, so the settings are gone from disk when this returns.
        edit.clear();
        edit.commit();
    }

    public static SettingsManager getInstance() {
        if(mInstance == null) {
            // Throws instead of creating an instance, so getInstance(Context) must have run
            // earlier in the process.
            throw new NullPointerException("SettingsManager instance not initialized");
        }

        return mInstance;
    }

    private static final String SETTING_FOCUS_BAR = "focus_bar";
    private static final String SETTING_EMISSIVITY_INDEX = "emissivity_index";
    private static final String SETTING_CUSTOM_EMISSIVITY = "custom_index";
    private static final String SETTING_FUSION_MODE = "fusion_mode";
    private static final String SETTING_SHOW_PERMISSIONS = "show_permissions";
    private static final String SETTING_SAVE_LOCATION = "save_location";
    private static final String SETTING_CAPTURE_MODE = "capture_mode";
    private static final String SETTING_TEMPERATURE_UNIT = "temperature_unit";
    private static final String SETTINGS_COUNTDOWN = "countdown_unit";
    private static final String SETTING_AUTO_CALIBRATE = "auto_calibrate";
    private static final String SETTING_PREVIEW_PALETTE = "preview_palette";
    private static final String SETTING_ANALYTICS_OPT_IN = "analytics_opt_in";

    public int getFocusState() {
        return mMgr.getInt(SETTING_FOCUS_BAR, 0);
    }

    public void setFocusSate(int focusSate) {
        mMgr.edit().putInt(SETTING_FOCUS_BAR, focusSate).apply();
    }

    public int getEmissivityOrdinal() {
        return mMgr.getInt(SETTING_EMISSIVITY_INDEX, 0);
    }

    public float getEmissivityValue() {
        // If the stored ordinal is CUSTOM's, the saved custom float is returned (0 if never set).
        // Otherwise the ordinal indexes EmissivityType.values(), so it must be a valid index, and
        // reordering that enum changes what saved values mean.
        return getEmissivityOrdinal() == EmissivityType.CUSTOM.ordinal() ? mMgr.getFloat(SETTING_CUSTOM_EMISSIVITY, 0)
                : (float) EmissivityType.values()[getEmissivityOrdinal()].getEmissivity();
    }

    public void setEmissivityOrdinal(int ordinal) {
        mMgr.edit().putInt(SETTING_EMISSIVITY_INDEX, ordinal).apply();
    }

    public void setEmissivityValue(double value) {
        // The double is narrowed to float because SharedPreferences has no double type.
        mMgr.edit().putFloat(SETTING_CUSTOM_EMISSIVITY, (float)value).apply();
    }

    public void setFusionMode(int mode) {
        mMgr.edit().putInt(SETTING_FUSION_MODE, mode).apply();
    }

    public int getFusionMode() {
        // FUSION_MODE_MSX is used until a mode is saved.
        return mMgr.getInt(SETTING_FUSION_MODE, FlirImage.FUSION_MODE_MSX);
    }

    public boolean shouldSaveLocation() {
        return mMgr.getBoolean(SETTING_SAVE_LOCATION, false);
    }

    public void setShouldSaveLocation(boolean enable) {
        mMgr.edit().putBoolean(SETTING_SAVE_LOCATION, enable).apply();
    }

    public int getCaptureModeIndex() {
        return mMgr.getInt(SETTING_CAPTURE_MODE, 0);
    }

    public void setCaptureModeIndex(int index) {
        mMgr.edit().putInt(SETTING_CAPTURE_MODE, index).apply();
    }

    public TempUnit getTemperatureUnit() {
        // Stored as an ordinal; an index outside the enum's range, such as a negative one, falls
        // back to CELSIUS.
        int index = mMgr.getInt(SETTING_TEMPERATURE_UNIT, TempUnit.CELSIUS.ordinal());
        TempUnit[] units = TempUnit.values();
        return (index >= 0 && index < units.length) ? units[index] : TempUnit.CELSIUS;
    }

    public void setTemperatureUnit(TempUnit unit) {
        mMgr.edit().putInt(SETTING_TEMPERATURE_UNIT, unit.ordinal()).apply();
    }

    public int getCountdownLevel() {
        return mMgr.getInt(SETTINGS_COUNTDOWN, 0);
    }

    public void setCountdownLevel(int level) {
        mMgr.edit().putInt(SETTINGS_COUNTDOWN, level).apply();
    }

    public boolean shouldAutoCalibrate() {
        // Auto-calibration stays on until the user turns it off.
        return mMgr.getBoolean(SETTING_AUTO_CALIBRATE, true);
    }

    public void setShouldAutoCalibrate(boolean autoCalibrate) {
        mMgr.edit().putBoolean(SETTING_AUTO_CALIBRATE, autoCalibrate).apply();
    }

    public boolean wasGalleryTutorialShown() {
        return mMgr.getBoolean(WAS_GALLERY_TUTORIAL_SHOWN, false);
    }

    /**
     * One-way flag: only reset turns it back to false.
     */
    public void setWasGalleryTutorialShown() {
        mMgr.edit().putBoolean(WAS_GALLERY_TUTORIAL_SHOWN, true).apply();
    }

    public void setPreviewPalette(PaletteManager.Palette palette) {
        // Stored by file name rather than ordinal and mapped back through
        // PaletteManager.getPaletteForName.
        mMgr.edit().putString(SETTING_PREVIEW_PALETTE, palette.getFileName()).apply();
    }

    public PaletteManager.Palette getPreviewPalette() {
        // An unset key yields the default palette's file name, which is then resolved the same way
        // as a stored name.
        String defaultPalette = PaletteManager.Palette.getDefault().getFileName();
        String palette = mMgr.getString(SETTING_PREVIEW_PALETTE, defaultPalette);
        return PaletteManager.getPaletteForName(palette);
    }

    public boolean getAnalyticsOptInWasSet() {
        // True once any value has been saved, so callers can tell a never-set opt-in from an
        // explicit false.
        return mMgr.contains(SETTING_ANALYTICS_OPT_IN);
    }

    public boolean getAnalyticsOptIn() {
        return mMgr.getBoolean(SETTING_ANALYTICS_OPT_IN, false);
    }

    public void setAnalyticsOptIn(boolean isEnabled) {
        mMgr.edit().putBoolean(SETTING_ANALYTICS_OPT_IN, isEnabled).apply();
    }

    public boolean showPermissionPrompt() {
        // When never set, the default comes from the build-time flag ChinaIsByzantine, so it is
        // fixed for each build.
        return mMgr.getBoolean(SETTING_SHOW_PERMISSIONS, BuildConfig.ChinaIsByzantine);
    }

    public void setShowPermissionPromt(boolean show) {
        mMgr.edit().putBoolean(SETTING_SHOW_PERMISSIONS, show).apply();
    }
}
