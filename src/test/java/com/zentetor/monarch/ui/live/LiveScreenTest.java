/*
 * Runs the live screen end to end: each test launches MainActivity through AppLauncher, drives it
 * with clicks and synthetic touches, and checks views, stored preferences, dialogs and the camera
 * device the SDK reports. newProcess clears the SettingsManager and Analytics statics and the
 * default uncaught-exception handler before each test, and leave tears the activity down
 * afterwards so the camera is released. Waiting is done by running the app's clock in 50 ms steps,
 * never by sleeping. device() returns the device a callback recorded during registration, and
 * cameraState() has that device write a photo, then loads it to read the settings the camera
 * applied.
 */
package com.zentetor.monarch.ui.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.flirone.sdk.FlirOne;
import com.zentetor.flirone.sdk.device.CaptureStatus;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.device.TuningState;
import com.zentetor.flirone.sdk.device.TuningStateListener;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.RectMeasurement;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;
import com.zentetor.flirone.sdk.measurements.TempUnit;
import com.zentetor.monarch.AppLauncher;
import com.zentetor.monarch.R;
import com.zentetor.monarch.app.Analytics;
import com.zentetor.monarch.settings.SettingsManager;
import com.zentetor.monarch.ui.MainActivity;
import com.zentetor.monarch.utils.DeviceInfoUtils;
import com.zentetor.monarch.utils.LocationHelper;
import com.zentetor.monarch.widget.FlirView;

import net.hockeyapp.android.ExceptionHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The live screen's jobs, run on the app as AppLauncher starts it with the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class LiveScreenTest {
    /**
     * The Robolectric application shared by the activity, the preferences and the permission
     * checks.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    /** Each test is a new app process: the app's singletons start empty. */
    @Before
    public void newProcess() {
        // Nulls the private static singletons by reflection, so the next getInstance or use starts
        // from empty state.
        ReflectionHelpers.setStaticField(SettingsManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Analytics.class, "consentChecker", null);
        // Cleared so the crash-reporting check in the first test can see a handler installed by
        // this launch.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** The user leaves the app, which releases the camera for the next test. */
    @After
    public void leave() {
        // mController stays null if a test never launched, or if the test already destroyed the
        // activity itself.
        if (mController != null) {
            mController.pause().stop().destroy();
            // Gives the app 300 ms of clock time after destroy to let the camera go.
            AppLauncher.run(300);
        }
    }

    private void launch() {
        mController = AppLauncher.launch();
        mActivity = mController.get();
    }

    private <T extends View> T view(int id) {
        // Unchecked cast: a wrong type parameter fails with ClassCastException at the caller's
        // assignment.
        return (T) mActivity.findViewById(id);
    }

    private static void waitFor(BooleanSupplier condition) {
        // Up to 200 steps of 50 ms, 10 seconds of app time, then asserts the condition one last
        // time.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            AppLauncher.run(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private SettingsManager settings() {
        return SettingsManager.getInstance(mApp);
    }

    private static Device device() {
        // A one-element array lets the anonymous callback write a result the method can return.
        final Device[] device = new Device[1];
        DeviceCallback callback = new DeviceCallback() {
            public void onDeviceConnected(Device d) {
                device[0] = d;
            }

            public void onDeviceDisconnected() {
            }
        };
        FlirOne.registerDeviceCallback(callback);
        // Unregistered at once so repeated calls do not pile up callbacks; the result is null if
        // the callback did not fire during registration.
        FlirOne.unregisterDeviceCallback(callback);
        return device[0];
    }

    /** The camera's own record of its state: a radiometric photo it writes, loaded back. */
    private FlirImage cameraState() {
        // The same cache file is overwritten on each call.
        File file = new File(mApp.getCacheDir(), "state.jpg");
        final CaptureStatus[] status = new CaptureStatus[1];
        device().capturePhoto((s, uri) -> status[0] = s, Uri.fromFile(file), null, true);
        // The capture completes asynchronously; any reported status, success or not, ends the
        // wait.
        waitFor(() -> status[0] != null);
        FlirImage image = FlirImage.getInstance(mApp);
        image.load(file.getPath());
        return image;
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal, so each call sends one isolated pointer event at (x,
        // y), recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A tap, or a long press when hold exceeds the long-press timeout. */
    private static void press(View v, float x, float y, long hold) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        // Runs the app's clock for the hold between down and up: the tests use 800 ms for long
        // presses and 30 or 50 ms for taps.
        AppLauncher.run(hold);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    private AlertDialog latestDialog() {
        // Runs posted work so a dialog opened by the last action has been shown before it is
        // fetched.
        AppLauncher.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstStartAsksForPermissionsThenLaterStartAsksAnalyticsAndLocation() {
        // First start: the user ticks "Don't ask again" in the explanation and allows the prompts.
        Application.ActivityLifecycleCallbacks tick = new Application.ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity a) {
                ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.checkbox)).setChecked(true);
            }
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        };
        mApp.registerActivityLifecycleCallbacks(tick);
        launch();
        mApp.unregisterActivityLifecycleCallbacks(tick);

        // The first dialog shown is the permissions explanation, whose message holds one bullet
        // per line.
        Dialog explanation = ShadowDialog.getShownDialogs().get(0);
        String bullets = ((TextView) explanation.findViewById(R.id.message)).getText().toString();
        // Four lines, one of them the camera permission's text.
        assertEquals(4, bullets.split("\n").length);
        assertTrue(bullets.contains(mApp.getString(R.string.permissions_dialog_message_camera)));
        assertEquals(PackageManager.PERMISSION_GRANTED, mApp.checkSelfPermission(Manifest.permission.CAMERA));
        assertTrue(new File(mApp.getExternalFilesDir(null), "CameraFiles").isDirectory());
        // Only the explanation was shown on the first start; the analytics question did not
        // appear.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNotNull(device());
        assertTrue(DeviceInfoUtils.isDeviceConnected() && view(R.id.shutter).isEnabled());
        // After "Don't ask again" the permission prompt is off, and the analytics choice is still
        // unset.
        assertFalse(settings().showPermissionPrompt());
        assertFalse(settings().getAnalyticsOptInWasSet());
        // V3: crash reporting was registered when the first activity started.
        waitFor(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);

        // A later start, with location saving switched on: the analytics question and the location
        // explanation, both answered "Yes"/"OK" by the user.
        mController.pause().stop().destroy();
        // Gives the first run 300 ms to release the camera before relaunching.
        AppLauncher.run(300);
        settings().setShouldSaveLocation(true);
        // Clears the dialog record so the count below covers only the second launch.
        ShadowDialog.reset();
        launch();
        // Two dialogs on the later start: the analytics question and the location explanation.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertTrue(settings().getAnalyticsOptInWasSet() && settings().getAnalyticsOptIn());
        assertEquals(PackageManager.PERMISSION_GRANTED, mApp.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION));
        // The current location equals the launcher's latitude to within 1e-9.
        assertEquals(AppLauncher.LATITUDE, LocationHelper.getInstance(mApp).getCurrentLocation().getLatitude(), 1e-9);
        assertNotNull(device());
    }

    @Test
    public void analyticsEventsAreSentOnlyAfterOptIn() {
        // The camera permission is already held, so the first start asks the analytics question
        // at once; the user answers "Yes" while the screen loads.
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        launch();
        assertTrue(settings().getAnalyticsOptIn());
        List<String> events = new ArrayList<>();
        view(R.id.paletteButton).performClick();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // Each log message starts with the event name, so the first space-separated word is
            // collected.
            events.add(item.msg.split(" ")[0]);
        }
        // The screen-load event is not in the log while the tap made after opting in is.
        assertFalse(events.contains("ScreenLoad"));
        assertTrue(events.contains("TapPalette"));
    }

    @Test
    public void liveScreenShowsChangingFramesWithTheIrScale() {
        launch();
        assertEquals(View.GONE, view(R.id.previewWaitingProgress).getVisibility());
        assertTrue(view(R.id.shutter).isShown() && view(R.id.shutter).isEnabled());
        // The live screen keeps the display on through its window flags.
        assertTrue((mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        View scale = mActivity.getSupportFragmentManager().findFragmentByTag("IRScale").getView();
        // The IR scale fragment is placed in the ir_scale_placeholder container and labels its
        // values in °C.
        assertEquals(R.id.ir_scale_placeholder, ((View) scale.getParent()).getId());
        assertTrue(((TextView) scale.findViewById(R.id.maxText)).getText().toString().endsWith("°C"));
        final FlirView preview = view(R.id.preview);
        // Snapshots the top bitmap's pixels; the test passes once a later frame differs from this
        // one.
        final int[] first = pixels(preview.getTopBitmap());
        waitFor(() -> !Arrays.equals(first, pixels(preview.getTopBitmap())));
    }

    private static int[] pixels(Bitmap bitmap) {
        // One int per pixel, read row by row with the bitmap width as stride.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @Test
    public void chosenPaletteIsStoredShownAndSentToTheCamera() {
        launch();
        view(R.id.paletteButton).performClick();
        // Gives the palette chooser 800 ms to open before its contrast entry is looked up.
        AppLauncher.run(800);
        assertNotNull(mActivity.findViewById(R.id.contrast));
        view(R.id.contrast).performClick();
        AppLauncher.run(300);
        // The choice is stored as the palette's file name under preview_palette, the label is
        // updated and the chooser closes.
        assertEquals("rainHC.pal", mApp.getSharedPreferences("myflir_preferences", 0).getString("preview_palette", null));
        assertEquals(mApp.getString(R.string.palette_name_contrast), ((TextView) view(R.id.paletteText)).getText().toString());
        assertNull(mActivity.findViewById(R.id.contrast));
        // The photo the camera writes carries the same palette, showing the setting reached the
        // device.
        assertEquals("rainHC.pal", cameraState().getPaletteName());
    }

    @Test
    public void fusionModeIsStoredAndSentToTheCamera() {
        launch();
        view(R.id.ic_blending_mode).performClick();
        assertEquals(View.VISIBLE, view(R.id.MSX_IRONLY_LAYOUT).getVisibility());
        view(R.id.image_mode_dc_btn).performClick();
        // Fusion mode DC is stored as the int 4.
        assertEquals(4, mApp.getSharedPreferences("myflir_preferences", 0).getInt("fusion_mode", 0));
        assertEquals(FlirImage.FUSION_MODE_DC, cameraState().getFusionMode());
    }

    @Test
    public void measurementsShowSceneValuesAndAreEditedFromTheirDialog() {
        launch();
        view(R.id.ic_meas_spot).performClick();
        assertEquals(View.VISIBLE, view(R.id.measurement_items).getVisibility());
        // Turns on the full-scene, spot and box measurements from the measurement panel.
        view(R.id.fullImage).performClick();
        view(R.id.spotImage).performClick();
        view(R.id.boxImage).performClick();
        AppLauncher.run(500);
        RectMeasurement full = null, box = null;
        SpotMeasurement spot = null;
        // Sorts the enabled measurements: the spot, the rectangle covering the full scene, and the
        // other rectangle as the box.
        for (Measurement m : device().getMeasurements()) {
            if (!m.isEnabled()) continue;
            if (m instanceof SpotMeasurement) spot = (SpotMeasurement) m;
            else if (((RectMeasurement) m).isFullScene()) full = (RectMeasurement) m;
            else box = (RectMeasurement) m;
        }
        // In the 240 by 320 frame the spot sits at the centre (120, 160); the 64-wide box starts
        // at (88, 128), so its centre, 88 + 32 and 128 + 32, is the same point.
        assertEquals(Arrays.asList(120, 160), Arrays.asList(spot.getX(), spot.getY()));
        assertEquals(Arrays.asList(88, 128, 64), Arrays.asList(box.getX(), box.getY(), box.getWidth()));
        assertEquals(Arrays.asList(0, 0, 240, 320), Arrays.asList(full.getX(), full.getY(), full.getWidth(), full.getHeight()));
        double cold = full.getColdSpot().getTemperature(TempUnit.KELVIN);
        double hot = full.getHotSpot().getTemperature(TempUnit.KELVIN);
        double center = spot.getTemperature(TempUnit.KELVIN), mean = box.getTemperature(TempUnit.KELVIN);
        // The box mean lies strictly between the scene's coldest and hottest values; the spot may
        // exceed that range by up to 1 K either way.
        assertTrue(cold < mean && mean < hot && cold - 1 < center && center < hot + 1);

        // The user drags the spot onto the warm object (the full scene's hottest point).
        FlirView preview = view(R.id.preview);
        // Scale factors from frame pixels to view pixels: a 480-pixel-wide view gives sx = 2, so
        // frame x 120 maps to view x 240.
        float sx = preview.getWidth() / 240f, sy = preview.getHeight() / 320f;
        Measurement warm = full.getHotSpot();
        double warmest = warm.getTemperature(TempUnit.KELVIN);
        // The drag starts on the spot's current position, so the touch moves the spot rather than
        // another measurement.
        touch(preview, MotionEvent.ACTION_DOWN, 120 * sx, 160 * sy);
        touch(preview, MotionEvent.ACTION_MOVE, warm.getX() * sx, warm.getY() * sy);
        touch(preview, MotionEvent.ACTION_UP, warm.getX() * sx, warm.getY() * sy);
        // After the drag the spot reads within 5 K of the hot spot and more than 10 K above the
        // full scene's value.
        assertEquals(warmest, spot.getTemperature(TempUnit.KELVIN), 5);
        assertTrue(spot.getTemperature(TempUnit.KELVIN) > full.getTemperature(TempUnit.KELVIN) + 10);

        // Long press on the full scene: its dialog hides the max marker.
        press(preview, 4 * sx, 4 * sy, 800);
        AlertDialog dialog = latestDialog();
        ((CompoundButton) dialog.findViewById(R.id.switchMax)).setChecked(false);
        // The asserts show that closing with the negative button keeps the switch change: max
        // hidden, min still shown.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppLauncher.idle();
        assertFalse(full.GetMaxVisible());
        assertTrue(full.GetMinVisible());

        // Long press on the spot: Delete.
        press(preview, spot.getX() * sx, spot.getY() * sy, 800);
        // In the spot's dialog the positive button deletes only that measurement.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();
        assertFalse(spot.isEnabled());
        assertTrue(box.isEnabled());

        // Long press on the box: Delete all, confirmed.
        press(preview, (box.getX() + 32) * sx, (box.getY() + 32) * sy, 800);
        // Delete all opens a confirmation, whose positive button then disables every measurement.
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();
        for (Measurement m : device().getMeasurements()) {
            assertFalse(m.isEnabled());
        }
    }

    @Test
    public void irScaleLocksTakesEnteredSpanAndResets() {
        launch();
        View scale = mActivity.getSupportFragmentManager().findFragmentByTag("IRScale").getView();
        TextView min = scale.findViewById(R.id.minText), max = scale.findViewById(R.id.maxText);
        // The automatic scale follows the scene: a lower emissivity spreads its temperatures.
        double auto = celsius(max);
        emissivity(0.72);
        waitFor(() -> celsius(max) > auto + 5);
        // Long press on each label opens it for typing; DONE enters the value.
        press(min, 5, 5, 800);
        min.setText("20.0");
        done(min);
        press(max, 5, 5, 800);
        max.setText("30.0");
        done(max);
        AppLauncher.run(300);
        assertEquals("20.0°C", min.getText().toString());
        assertEquals("30.0°C", max.getText().toString());
        // The span is sent to the device in kelvin: 20.0 °C is 293.15 and 30.0 °C is 303.15.
        assertEquals(293.15, device().getSpanMinTemperature(), 1e-6);
        assertEquals(303.15, device().getSpanMaxTemperature(), 1e-6);
        // A top value below the bottom one is refused, and the label shows the kept span again.
        press(max, 5, 5, 800);
        // 10 is below the 20.0 bottom value, so it is refused and the label reverts to 30.0°C.
        max.setText("10");
        done(max);
        assertEquals("30.0°C", max.getText().toString());

        // A tap on a label locks it.
        press(max, 5, 5, 50);
        AppLauncher.run(400);
        assertEquals(View.VISIBLE, scale.findViewById(R.id.ir_lockImageMax).getVisibility());

        // A double tap on the strip goes back to the camera's automatic span.
        View strip = scale.findViewById(R.id.ir_scaleimage);
        // Two 30 ms presses 60 ms apart make a double tap on the strip.
        press(strip, 2, 50, 30);
        AppLauncher.run(60);
        press(strip, 2, 50, 30);
        AppLauncher.run(500);
        assertEquals(View.INVISIBLE, scale.findViewById(R.id.ir_lockImageMax).getVisibility());
        assertNotEquals("30.0°C", max.getText().toString());
        // After the reset the span's top follows the scene's maximum to within 0.5.
        assertEquals(device().getMaxTemperature(), device().getSpanMaxTemperature(), 0.5);
        // Automatic again, the scale follows the scene.
        double reset = celsius(max);
        emissivity(1.0);
        waitFor(() -> celsius(max) < reset - 5);
    }

    /** The keyboard's DONE key on a label being edited. */
    private static void done(TextView label) {
        // Calls the label's editor-action listener directly with IME_ACTION_DONE and no key event,
        // as the keyboard's DONE key would.
        shadowOf(label).getOnEditorActionListener().onEditorAction(label, EditorInfo.IME_ACTION_DONE, null);
    }

    private static double celsius(TextView label) {
        // Strips the °C suffix before parsing, so "30.0°C" gives 30.0; any other text makes
        // parseDouble throw.
        return Double.parseDouble(label.getText().toString().replace("°C", ""));
    }

    /** A new emissivity, given to the camera as the settings screen gives it. */
    private static void emissivity(double value) {
        // Reads the device's config, changes only the emissivity, and writes the whole config
        // back.
        Device.DeviceConfig config = device().getDeviceConfig();
        config.setEmissivity(value);
        device().setDeviceConfig(config);
    }

    @Test
    public void calibrationShowsProgressAndEnablesTheButtonAgain() {
        launch();
        final View ffc = view(R.id.toolbarFFC);
        Device device = device();
        // Calibration starts only once the camera reports its first tuned state.
        waitFor(() -> device.getTuningState() == TuningState.TUNED_WITH_OPENED_SHUTTER);
        // The tuning states the camera reports on the way to the app's own listener.
        final List<TuningState> states = new ArrayList<>();
        // The app's own listener is taken from the private mTuningCallback field, so the wrapper
        // can record each state and still forward it.
        final TuningStateListener app = ReflectionHelpers.getField(device, "mTuningCallback");
        device.setTuningStateListener(state -> {
            states.add(state);
            app.onTuningStateChanged(state);
        });
        ffc.performClick();
        // While calibrating, the button is disabled and the progress view is shown.
        assertFalse(ffc.isEnabled());
        assertEquals(View.VISIBLE, view(R.id.ffcProgress).getVisibility());
        waitFor(ffc::isEnabled);
        AppLauncher.run(500);
        // Exactly two states are reported, in progress then tuned, and the progress view is gone
        // afterwards.
        assertEquals(Arrays.asList(TuningState.TUNING_IN_PROGRESS, TuningState.TUNED_WITH_OPENED_SHUTTER), states);
        assertEquals(View.GONE, view(R.id.ffcProgress).getVisibility());
    }

    @Test
    public void backClosesTheInnermostPanelFirst() {
        launch();
        View settings = view(R.id.settingsView);
        view(R.id.toolbarSettings).performClick();
        AppLauncher.run(600);
        assertTrue(settings.isShown());
        // The home button closes the settings panel and brings the tool row back.
        view(android.R.id.home).performClick();
        AppLauncher.run(600);
        assertFalse(settings.isShown());
        assertTrue(view(R.id.toolbarFFC).isShown() && view(R.id.ic_meas_spot).isShown());

        view(R.id.toolbarSettings).performClick();
        AppLauncher.run(600);
        // Back closes panels from the innermost out: first the settings panel, then the palette
        // chooser, and only the third back finishes the activity.
        mActivity.onBackPressed();
        assertFalse(settings.isShown());
        view(R.id.paletteButton).performClick();
        AppLauncher.run(600);
        assertNotNull(mActivity.findViewById(R.id.contrast));
        mActivity.onBackPressed();
        AppLauncher.run(300);
        assertNull(mActivity.findViewById(R.id.contrast));
        assertFalse(mActivity.isFinishing());
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void paletteChooserCoveredForAMomentIsShownAgain() {
        launch();
        view(R.id.paletteButton).performClick();
        AppLauncher.run(800);
        assertNotNull(mActivity.findViewById(R.id.contrast));
        // Another window covers the screen for a moment: paused, not stopped.
        mController.pause();
        AppLauncher.run(300);
        mController.resume();
        AppLauncher.run(800);
        assertNotNull(mActivity.findViewById(R.id.contrast));
        mActivity.onBackPressed();
        AppLauncher.run(300);
        assertNull(mActivity.findViewById(R.id.contrast));
        assertTrue(view(R.id.shutter).isShown() && view(R.id.paletteButton).isShown() && view(R.id.modeButton).isShown());
    }

    @Test
    public void leavingTheForegroundDisconnectsTheCamera() {
        launch();
        // Pause and stop without destroy: the screen shows its waiting progress, disables the
        // shutter, and the SDK reports no device.
        mController.pause().stop();
        waitFor(() -> view(R.id.previewWaitingProgress).getVisibility() == View.VISIBLE);
        assertFalse(view(R.id.shutter).isEnabled());
        assertNull(device());
        mController.destroy();
        // Destroyed here and nulled, so leave() does not tear it down a second time.
        mController = null;
    }
}
