package com.zentetor.monarch.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.TempUnit;
import com.zentetor.flirone.sdk.util.Constants;
import com.zentetor.monarch.AppLauncher;
import com.zentetor.monarch.R;
import com.zentetor.monarch.settings.SettingsManager;
import com.zentetor.monarch.ui.MainActivity;
import com.zentetor.monarch.utils.DeviceInfoUtils;
import com.zentetor.monarch.utils.LocationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/** The settings jobs, each from the live screen's settings button with the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * The fragment tag under which the tests look up both the emissivity dialog and the alignment
     * dialog.
     */
    private static final String DIALOG = "DialogEmissivity_SettingsFragment";

    private MainActivity mMain;
    /**
     * Null until openSettings runs, so every helper that uses it needs that call first.
     */
    private SettingsActivity mActivity;
    private SettingsManager mPrefs;
    /**
     * The sled device; tests read its config, temperatures and alignment back to see what the
     * settings sent to the camera.
     */
    private Device mDevice;

    @Before
    public void launch() {
        // A freshly installed app: no settings stored yet.
        mPrefs = SettingsManager.getInstance(RuntimeEnvironment.getApplication());
        mPrefs.reset();
        // The launch comes after the reset, so the app starts from default settings.
        mMain = AppLauncher.launch().get();
        mDevice = DeviceInfoUtils.getSledDevice();
        assertNotNull(mDevice);
    }

    /** The camera session ends with the test that opened it. */
    @After
    public void leave() {
        AppLauncher.closeAndReset(null);
    }

    private void openSettings() {
        mMain.findViewById(R.id.optionSettings).performClick();
        // The settings button only records a started intent, so the activity is built from that
        // intent and brought up to resumed before use.
        mActivity = Robolectric.buildActivity(SettingsActivity.class, shadowOf(mMain).getNextStartedActivity()).setup().get();
        AppLauncher.idle();
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
        // Idling after each click lets posted work and fragment transactions finish before the
        // assertions run.
        AppLauncher.idle();
    }

    private void tap(int id) {
        click(mActivity.getWindow().getDecorView(), id);
    }

    private View dialog() {
        DialogFragment f = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(DIALOG);
        // Returns null when the fragment is absent, has no dialog yet or has been dismissed;
        // assertNull(dialog()) is how the tests confirm that OK or Cancel closed it.
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getDialog().getWindow().getDecorView();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Fragment shown() {
        // Idles first, so a fragment transaction started by the last tap has been committed.
        AppLauncher.idle();
        return mActivity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Opens the page of a label and returns its URL; the title is the label's text. */
    private String openPage(int label) {
        // The label's text is read before the tap so the new screen's title can be compared with
        // it.
        String title = text(mActivity.findViewById(android.R.id.content), label);
        tap(label);
        assertEquals(title, mActivity.getTitle().toString());
        return shadowOf((WebView) ((WebPageFragment) shown()).getView()).getLastLoadedUrl();
    }

    /** The help screen's list of topics, once its loader has filled it. */
    private ViewGroup helpTopics() {
        assertTrue(shown() instanceof HelpFragment);
        ViewGroup list = mActivity.findViewById(R.id.help_itemList);
        // The list is filled by a loader asynchronously; this polls up to 500 times for the first
        // row and returns the list even if it is still empty.
        for (int i = 0; i < 500 && list.getChildCount() == 0; i++) {
            AppLauncher.run(20);
        }
        return list;
    }

    /** The coolest temperature of the camera's scene once it has fallen below the given one. */
    private double coolestBelow(double kelvin) {
        // Polls until the minimum temperature drops below the threshold or 250 attempts run out;
        // the caller asserts on the returned value, so a timeout shows up there.
        for (int i = 0; i < 250 && mDevice.getMinTemperature() >= kelvin; i++) {
            AppLauncher.run(20);
        }
        return mDevice.getMinTemperature();
    }

    @Test
    public void temperatureUnitSwitchStoresFahrenheit() {
        openSettings();
        tap(R.id.tempSwitch);
        // From the reset default, one tap selects Fahrenheit and marks the switch as selected.
        assertEquals(TempUnit.FAHRENHEIT, mPrefs.getTemperatureUnit());
        assertTrue(mActivity.findViewById(R.id.tempSwitch).isSelected());
    }

    @Test
    public void emissivityChosenIsStoredAndSentToTheCamera() {
        openSettings();
        // The coolest temperature under the default emissivity, used as the baseline to compare
        // against after the change.
        double matte = mDevice.getMinTemperature();

        tap(R.id.emissivitySetting);
        RadioGroup group = dialog().findViewById(R.id.dialog_radio_group);
        // The fourth radio button (index 3); the test expects ordinal 3 to be stored and an
        // emissivity of 0.30 on the device.
        group.getChildAt(3).performClick();
        click(dialog(), R.id.dialog_ok);
        assertNull(dialog());
        assertEquals(3, mPrefs.getEmissivityOrdinal());
        // The summary shows the entry string at the same index as the stored ordinal.
        assertEquals(mActivity.getResources().getStringArray(R.array.emissivity_entries)[3], text(mActivity.getWindow().getDecorView(), R.id.emissivityValue));
        assertEquals(0.30, mDevice.getDeviceConfig().getEmissivity(), 1e-6);
        // The camera now takes the cool window for a glossy surface reflecting a warmer room.
        assertTrue(coolestBelow(matte - 5) < matte - 5);

        // A custom value outside 0..1 is refused with a toast; a valid one is stored and sent.
        tap(R.id.emissivitySetting);
        click(dialog(), R.id.emissivity_radio_button_custom);
        EditText value = dialog().findViewById(R.id.text_custom_emissivity);
        // 1.5 is above 1, so OK shows the invalid-emissivity toast and the stored ordinal stays at
        // 3.
        value.setText("1.5");
        click(dialog(), R.id.dialog_ok);
        assertEquals(mActivity.getString(R.string.toast_invalid_emissivity), ShadowToast.getTextOfLatestToast());
        assertEquals(3, mPrefs.getEmissivityOrdinal());
        tap(R.id.emissivitySetting);
        click(dialog(), R.id.emissivity_radio_button_custom);
        value = dialog().findViewById(R.id.text_custom_emissivity);
        value.setText("0.5");
        click(dialog(), R.id.dialog_ok);
        assertNull(dialog());
        // A valid custom value is stored as ordinal 4, one past the preset chosen above, together
        // with the value itself.
        assertEquals(4, mPrefs.getEmissivityOrdinal());
        assertEquals(0.5, mPrefs.getEmissivityValue(), 1e-6);
        assertEquals(0.5, mDevice.getDeviceConfig().getEmissivity(), 1e-6);
        // The summary ends with the value to two decimals, so 0.5 reads (0.50).
        assertTrue(text(mActivity.getWindow().getDecorView(), R.id.emissivityValue).endsWith("(0.50)"));
    }

    @Test
    public void customEmissivityIsConfirmedUnchangedInADecimalCommaLocale() {
        openSettings();
        tap(R.id.emissivitySetting);
        click(dialog(), R.id.emissivity_radio_button_custom);
        ((EditText) dialog().findViewById(R.id.text_custom_emissivity)).setText("0.5");
        click(dialog(), R.id.dialog_ok);
        assertNull(dialog());

        // A phone set to German opens the dialog again and taps OK without editing.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            tap(R.id.emissivitySetting);
            click(dialog(), R.id.dialog_ok);
            assertNull(dialog());
            assertNotEquals(mActivity.getString(R.string.toast_invalid_emissivity), ShadowToast.getTextOfLatestToast());
            assertEquals(4, mPrefs.getEmissivityOrdinal());
            assertEquals(0.5, mPrefs.getEmissivityValue(), 1e-6);
        } finally {
            // Restoring the locale in finally keeps a failed assertion from leaving German number
            // formatting for later tests.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void automaticCalibrationSwitchIsStoredAndSentAsAutoShutter() {
        openSettings();
        // Auto shutter is on after the reset, so one tap on the switch turns both the preference
        // and the device flag off.
        assertTrue(mDevice.getDeviceConfig().isAutoShutter());
        tap(R.id.calibrationSwitch);
        assertFalse(mPrefs.shouldAutoCalibrate());
        assertFalse(mDevice.getDeviceConfig().isAutoShutter());
    }

    @Test
    public void grantingTheLocationPermissionFromTheSettingsScreenStoresSaveLocation() {
        openSettings();
        Checkable location = mActivity.findViewById(R.id.locationSwitch);
        // Denied: the switch goes back off and nothing is stored.
        tap(R.id.locationSwitch);
        // The switch tap asks for the permission, and denyPermissions answers that request with a
        // refusal.
        AppLauncher.denyPermissions();
        assertFalse(location.isChecked());
        assertFalse(mPrefs.shouldSaveLocation());

        tap(R.id.locationSwitch);
        // This time answerDialogs grants it, after which the permission check, the switch, the
        // stored preference and LocationHelper must all agree.
        AppLauncher.answerDialogs();
        assertEquals(PackageManager.PERMISSION_GRANTED, ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue(location.isChecked());
        assertTrue(mPrefs.shouldSaveLocation());
        assertTrue(LocationHelper.getInstance(mActivity).shouldSaveLocationWithPhoto());
    }

    @Test
    public void analyticsSwitchStoresTheOptIn() {
        openSettings();
        tap(R.id.analyticsSwitch);
        // The opt-in is off after the reset, so one tap turns it on.
        assertTrue(mPrefs.getAnalyticsOptIn());
        assertTrue(((Checkable) mActivity.findViewById(R.id.analyticsSwitch)).isChecked());
    }

    @Test
    public void resetRestoresDefaultsAndDisablesTheMeasurements() {
        // A spot measurement is turned on from the live screen first, so the reset has something
        // to turn off; the loop below proves that at least one measurement is enabled.
        mMain.findViewById(R.id.spotImage).performClick();
        AppLauncher.idle();
        boolean spot = false;
        for (Measurement m : mDevice.getMeasurements()) {
            spot |= m.isEnabled();
        }
        assertTrue(spot);
        openSettings();
        tap(R.id.tempSwitch);
        tap(R.id.calibrationSwitch);

        // Reset asks for confirmation and answerDialogs confirms it; afterwards the unit,
        // calibration and the device's auto shutter are back at their defaults and every
        // measurement is off.
        tap(R.id.resetSetting);
        AppLauncher.answerDialogs();
        assertEquals(TempUnit.CELSIUS, mPrefs.getTemperatureUnit());
        assertFalse(mActivity.findViewById(R.id.tempSwitch).isSelected());
        assertTrue(mPrefs.shouldAutoCalibrate());
        assertTrue(((Checkable) mActivity.findViewById(R.id.calibrationSwitch)).isChecked());
        assertTrue(mDevice.getDeviceConfig().isAutoShutter());
        for (Measurement m : mDevice.getMeasurements()) {
            assertFalse(m.isEnabled());
        }
    }

    @Test
    public void alignmentWizardCancelsRevertsAndSaves() throws Exception {
        // The alignment file in the camera files directory; the checks below read its second value
        // back as translation X and its fourth as scale.
        File file = new File(Constants.getCameraFilesDirectory(mMain), "alignment.txt");
        // An alignment the user saved before.
        Files.write(file.toPath(), "2.0 5.0 -4.0 1.1\n".getBytes(StandardCharsets.UTF_8));
        openSettings();

        // Cancel: the camera goes back to the saved alignment.
        tap(R.id.alignmentSetting);
        // The wizard locks the screen to portrait while it is open, and closing it returns the
        // orientation to unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, mActivity.getRequestedOrientation());
        click(dialog(), R.id.dialog_cancel);
        assertNull(dialog());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, mActivity.getRequestedOrientation());
        // Waits until the device's scale is 1.1, the saved value, then checks that translation X
        // is the file's 5.0.
        assertEquals(5.0, waitForAlignment(1.1).getTranslationX(), 1e-9);

        // Without a frame from the phone's camera aligning fails: only Revert and Cancel remain.
        // Revert brings back the factory alignment.
        tap(R.id.alignmentSetting);
        click(dialog(), R.id.alignment_start);
        // Waits for the Revert button; after the failure the OK button is hidden.
        waitUntilShown(R.id.alignment_revert);
        assertEquals(mActivity.getString(R.string.alignment_failed), text(dialog(), R.id.alignment_message));
        assertEquals(View.GONE, dialog().findViewById(R.id.dialog_ok).getVisibility());
        click(dialog(), R.id.alignment_revert);
        assertNull(dialog());
        // The factory alignment has scale 1 and translation 0, and reverting rewrites the file
        // with those values to six decimals.
        assertEquals(0.0, waitForAlignment(1).getTranslationX(), 1e-9);
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).startsWith("0.000000 0.000000 0.000000 1.000000"));

        // With the phone's camera it succeeds, and Save writes the alignment to the camera files.
        AppLauncher.givePhoneCameraFrame(mDevice);
        // Deleting the file means the check after Save proves that Save wrote it again.
        file.delete();
        tap(R.id.alignmentSetting);
        click(dialog(), R.id.alignment_start);
        waitUntilShown(R.id.dialog_ok);
        assertEquals(mActivity.getString(R.string.alignment_success), text(dialog(), R.id.alignment_message));
        click(dialog(), R.id.dialog_ok);
        assertNull(dialog());
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).startsWith("0.000000 0.000000 0.000000 1.000000"));
    }

    private void waitUntilShown(int id) {
        // A bounded poll with no assertion of its own; if the view never appears, the caller's
        // next check fails.
        for (int i = 0; i < 250 && dialog().findViewById(id).getVisibility() != View.VISIBLE; i++) {
            AppLauncher.run(20);
        }
    }

    private Device.AlignmentParameters waitForAlignment(double scale) {
        // Compares the scale exactly with !=, polls up to 250 times and returns the parameters
        // either way, leaving the check to the caller.
        for (int i = 0; i < 250 && mDevice.getAlignmentParameters(1).getScale() != scale; i++) {
            AppLauncher.run(20);
        }
        return mDevice.getAlignmentParameters(1);
    }

    @Test
    public void helpTopicsOpenTheirPages() {
        openSettings();
        tap(R.id.helpSetting);
        int topics = helpTopics().getChildCount();
        // At least two topics are required, so that more than one page gets visited.
        assertTrue(topics >= 2);
        for (int i = 0; i < topics; i++) {
            // The list is fetched again each round, after onBackPressed has returned to the help
            // screen.
            TextView topic = (TextView) helpTopics().getChildAt(i);
            String title = topic.getText().toString();
            topic.performClick();
            String url = shadowOf((WebView) ((WebPageFragment) shown()).getView()).getLastLoadedUrl();
            // Each topic loads a help page from the en-US asset folder and uses the topic's text
            // as the screen title.
            assertTrue(url, url.startsWith("file:///android_asset/html/en-US/help"));
            assertEquals(title, mActivity.getTitle().toString());
            mActivity.onBackPressed();
        }
    }

    @Test
    public void aboutScreenShowsItsPagesAndTheCameraSerial() {
        openSettings();
        tap(R.id.aboutSetting);
        assertTrue(shown() instanceof AboutFragment);
        assertEquals("1.0.26", text(mActivity.getWindow().getDecorView(), R.id.about_sys_app_version));
        // With a camera attached, the serial row is visible and shows the device's SERIAL.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.about_serial_container).getVisibility());
        assertEquals(mDevice.getDeviceInfo().SERIAL, text(mActivity.getWindow().getDecorView(), R.id.about_sys_hw_serial));
        // Labels and files are paired by index, so the two arrays must stay in the same order.
        int[] labels = {R.id.about_general_about_label, R.id.about_flir_about_label, R.id.about_terms_label, R.id.about_licenses_label};
        String[] files = {"aboutone.htm", "aboutflir.htm", "terms.html", "licenses.html"};
        for (int i = 0; i < labels.length; i++) {
            assertEquals("file:///android_asset/html/en-US/" + files[i], openPage(labels[i]));
            mActivity.onBackPressed();
            // Back from each page must return to the about screen before the next label is tapped.
            assertTrue(shown() instanceof AboutFragment);
        }
    }

    @Test
    public void regulatoryScreenShowsTheCamera() {
        openSettings();
        tap(R.id.aboutSetting);
        tap(R.id.about_regulatory_label);
        assertTrue(shown() instanceof RegulatoryFragment);
        assertEquals(mActivity.getString(R.string.about_regulatory_label), mActivity.getTitle().toString());
        View root = mActivity.getWindow().getDecorView();
        assertEquals(mActivity.getString(R.string.regulatory_product_format, "Rosebud"), text(root, R.id.regulatory_product));
        // Each line is a format string filled in from the device's info, so the expected text
        // follows the resource wording.
        assertEquals(mActivity.getString(R.string.regulatory_hw_version_format, mDevice.getDeviceInfo().VERSION), text(root, R.id.regulatory_hw_version));
        assertEquals(mActivity.getString(R.string.regulatory_sw_version_format, mDevice.getDeviceInfo().VERSION_OPERATION_ESW), text(root, R.id.regulatory_sw_version));
    }
}
