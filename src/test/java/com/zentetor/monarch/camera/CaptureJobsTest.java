/*
 * Runs end-to-end capture scenarios on the launched MainActivity. Each test sets settings or
 * permissions, calls launch, then acts through clicks, window touches, key events or sensor
 * events. It then waits for a new file in the external media directory whose provider row has the
 * expected type. New media is found by comparing the directory listing with the snapshot taken at
 * launch, so files left by earlier runs do not count. Time advances only through AppLauncher.run
 * and ShadowLooper, and waitFor polls a condition in 50 ms steps. resetSettings runs before and
 * after every test.
 */
package com.zentetor.monarch.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewSwitcher;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.monarch.AppLauncher;
import com.zentetor.monarch.R;
import com.zentetor.monarch.provider.MediaContract;
import com.zentetor.monarch.settings.SettingsManager;
import com.zentetor.monarch.ui.MainActivity;
import com.zentetor.monarch.widget.CountDownView;
import com.zentetor.monarch.widget.ShutterButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The capture jobs of the live screen, each run on the app as the start command launches it with
 * the stand-in camera: the shutter, the volume keys, the mode chooser, the timer and location
 * settings.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureJobsTest {

    /**
     * Robolectric's application for this test; the settings singleton and the content resolver
     * queries use it.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SettingsManager mSettings = SettingsManager.getInstance(mApp);
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    /**
     * Directory listing taken just before launch; newMedia subtracts it.
     */
    private List<File> mBefore;

    /** Fresh settings, as on a new install; the app closed at the end releases the camera. */
    @Before
    @After
    public void resetSettings() {
        // In the @Before run mController is still null, because JUnit creates a fresh instance per
        // test. In the @After run it holds the controller from launch, if the test called launch.
        AppLauncher.closeAndReset(mController);
    }

    private void launch() {
        // The snapshot is taken before launch, so any file written during startup counts as new.
        mBefore = media();
        mController = AppLauncher.launch();
        mActivity = mController.get();
        // Every test proceeds only after the shutter becomes enabled, polled for up to 5000 ms of
        // app time. A launch that never enables it fails here.
        assertTrue(waitFor(() -> shutter().isEnabled(), 5000));
    }

    private ShutterButton shutter() {
        return (ShutterButton) mActivity.findViewById(R.id.shutter);
    }

    private void tap(int id) {
        // performClick skips touch dispatch; idling afterwards runs the work the click posted
        // before the next assertion.
        mActivity.findViewById(id).performClick();
        AppLauncher.idle();
    }

    /** A tap at the middle of the view's place on screen, given to the whole window. */
    private void touchAt(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // For example, a 60×20 view at (100, 40) in the window is tapped at (130, 50).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Each event uses the current uptime as both down time and event time, giving an
            // immediate down then up at one point.
            long now = SystemClock.uptimeMillis();
            // Dispatching to the decor view lets the window's hit testing choose which view gets
            // the tap, unlike performClick on a known view.
            mActivity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
        AppLauncher.idle();
    }

    private static boolean waitFor(BooleanSupplier condition, long millis) {
        // Each round advances 50 ms of app time, so 5000 ms allows up to 100 checks. The condition
        // is read once more after the loop, so a final step that satisfies it still passes.
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 50) {
            AppLauncher.run(50);
        }
        return condition.getAsBoolean();
    }

    private static List<File> media() {
        // Copied into an ArrayList because the Arrays.asList view cannot shrink and newMedia
        // removes from it.
        return new ArrayList<>(Arrays.asList(MediaContract.getExternalDirectory().listFiles()));
    }

    /** Media files written since the launch. */
    private List<File> newMedia() {
        List<File> files = media();
        // removeAll uses File.equals, which compares path names, so a file counts as old only if
        // the same path was listed before launch.
        files.removeAll(mBefore);
        return files;
    }

    private String rowType(File file) {
        // Queries the provider by the file's path URI for only the type column; try-with-resources
        // closes the cursor.
        try (Cursor c = mApp.getContentResolver().query(MediaContract.buildMediaPathUri(file.getPath()),
                new String[]{"type"}, null, null, null)) {
            // Null when the provider has no row for the path, which keeps awaitCapture polling.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Waits for one new media file with its row of the given type, and returns it. */
    private File awaitCapture(MediaContract.MediaType type, long millis) {
        // Both conditions must hold together: exactly one new file, and its row's type equal to
        // the enum's name, which is the form rows store.
        assertTrue(waitFor(() -> newMedia().size() == 1 && type.name().equals(rowType(newMedia().get(0))), millis));
        return newMedia().get(0);
    }

    @Test
    public void shutterTakesAnIrPhotoOnceStorageIsAllowed() {
        launch();
        shadowOf(mApp).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE");
        tap(R.id.shutter);
        // The press asks for storage and is dropped; the user allows it and presses again.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // After the dialog is answered no file may exist, showing that the first press was dropped
        // rather than queued.
        AppLauncher.answerDialogs();
        assertEquals(0, newMedia().size());
        tap(R.id.shutter);
        // The shutter is disabled right after the press; the check at the end shows it enabled
        // again once the photo is written.
        assertFalse(shutter().isEnabled());

        // Up to 15 s of app time for the capture and its row.
        File photo = awaitCapture(MediaContract.MediaType.PHOTO, 15000);
        assertTrue(photo.getName().endsWith(".jpg"));
        // Checks that the file holds a thermal image, not just that it has a .jpg name.
        assertTrue(FlirImage.isImageIR(photo.getPath()));
        assertTrue(shutter().isEnabled());
    }

    @Test
    public void failedPhotoCaptureGivesTheShutterBack() throws Exception {
        launch();
        // The media directory cannot take the photo: a plain file stands in its place.
        File dir = MediaContract.getExternalDirectory();
        // The real directory is moved aside here and restored in finally, so later tests find it
        // as before.
        File kept = new File(dir.getPath() + ".kept");
        assertTrue(dir.renameTo(kept));
        try {
            // An ordinary file at the directory's path leaves nowhere to write the photo.
            assertTrue(dir.createNewFile());
            tap(R.id.shutter);
            assertTrue(waitFor(() -> mApp.getString(R.string.toast_capture_error)
                    .equals(ShadowToast.getTextOfLatestToast()), 15000));
            // After the failure toast, the shutter must be usable again.
            assertTrue(shutter().isEnabled());
        } finally {
            dir.delete();
            // The plain file is deleted first so the directory can be renamed back onto its path.
            kept.renameTo(dir);
        }
    }

    @Test
    public void timerSettingDelaysTheCaptureByItsSeconds() {
        launch();
        // From fresh settings, one tap on the timer option gives countdown level 1, whose seconds
        // the next lines use.
        tap(R.id.optionTimer);
        assertEquals(1, mSettings.getCountdownLevel());
        int seconds = mActivity.getResources().getIntArray(R.array.timer_values)[1];

        tap(R.id.shutter);
        // With a 3 s timer this idles 2950 ms: the countdown is still running and the shutter
        // enabled. The next 100 ms passes the end, and the disabled shutter shows the capture
        // started.
        ShadowLooper.idleMainLooper(seconds * 1000L - 50, TimeUnit.MILLISECONDS);
        assertTrue(((CountDownView) mActivity.findViewById(R.id.countDownView)).isCountingDown());
        assertTrue(shutter().isEnabled());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertFalse(shutter().isEnabled());
        awaitCapture(MediaContract.MediaType.PHOTO, 15000);
    }

    @Test
    public void volumeKeyTakesAPhotoAndKeepsTheVolume() {
        launch();
        AudioManager audio = (AudioManager) mApp.getSystemService(Application.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Both the key down and key up must be reported as handled; the volume comparison at the
        // end shows the keys did not change the music stream.
        assertTrue(mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));

        File photo = awaitCapture(MediaContract.MediaType.PHOTO, 15000);
        assertTrue(FlirImage.isImageIR(photo.getPath()));
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void photoTakenWithSaveLocationHoldsThePhonesFix() {
        mSettings.setShouldSaveLocation(true);
        launch();
        tap(R.id.shutter);

        FlirImage image = FlirImage.getInstance(mApp);
        image.load(awaitCapture(MediaContract.MediaType.PHOTO, 15000).getPath());
        // The saved location must match AppLauncher's fixed coordinates within 1e-4 degrees.
        assertEquals(AppLauncher.LATITUDE, image.getLocation().getLatitude(), 1e-4);
        assertEquals(AppLauncher.LONGITUDE, image.getLocation().getLongitude(), 1e-4);
    }

    @Test
    public void modeChooserStoresTheModeAndShowsItsInfo() {
        launch();
        tap(R.id.modeButton);
        ViewSwitcher switcher = (ViewSwitcher) mActivity.findViewById(R.id.modeSwitcher);
        // Toolbar clicks within 500 ms of the last are ignored.
        AppLauncher.run(600);
        // A finger taps where the toolbar's buttons show, with the chooser open.
        touchAt(mActivity.findViewById(R.id.toolbarModeInfo));
        // The info tap flips the switcher to its second child; the home tap below flips it back to
        // the first.
        assertEquals(1, switcher.getDisplayedChild());
        // Another 600 ms, again past the 500 ms in which toolbar clicks are ignored.
        AppLauncher.run(600);
        touchAt(mActivity.findViewById(R.id.activity_fragment_holder).findViewById(android.R.id.home));
        assertEquals(0, switcher.getDisplayedChild());

        tap(R.id.live_modes_icon_video);
        // The video icon stores index 1, the same index the video tests below set directly.
        assertEquals(1, mSettings.getCaptureModeIndex());
        assertEquals(R.drawable.ic_shutter_video, shadowOf(shutter().getDrawable()).getCreatedFromResId());
        // Choosing a mode removes the chooser's switcher from the view tree.
        assertNull(mActivity.findViewById(R.id.modeSwitcher));
    }

    /** Stops a recording by the shutter and waits for its file and row. */
    private File stopRecording(MediaContract.MediaType type) {
        List<File> files = newMedia();
        // The recording's file already exists while recording, so exactly one new file is expected
        // before the stop.
        assertEquals(1, files.size());
        AppLauncher.giveMediaReader(files.get(0).getPath());
        tap(R.id.shutter);
        return awaitCapture(type, 15000);
    }

    @Test
    public void videoRecordsBetweenTwoShutterTaps() {
        AppLauncher.giveMediaEncoders();
        mSettings.setCaptureModeIndex(1);
        launch();
        tap(R.id.shutter);
        AppLauncher.run(2000);
        assertTrue(shutter().isActivated());
        // While recording, the activity locks its orientation and hides the mode, palette, gallery
        // and settings buttons.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, mActivity.getRequestedOrientation());
        for (int id : new int[]{R.id.modeButton, R.id.paletteButton, R.id.galleryButton, R.id.toolbarSettings}) {
            assertFalse(mActivity.findViewById(id).isShown());
        }

        File video = stopRecording(MediaContract.MediaType.VIDEO);
        assertTrue(video.getName().endsWith(".mp4"));
        assertFalse(shutter().isActivated());
    }

    @Test
    public void videoTapAsksForTheMicrophoneBeforeRecording() {
        AppLauncher.giveMediaEncoders();
        mSettings.setCaptureModeIndex(1);
        launch();
        shadowOf(mApp).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // The tap asks for the microphone and records nothing yet; the user allows it and taps
        // again.
        tap(R.id.shutter);
        AppLauncher.run(500);
        assertFalse(shutter().isActivated());
        assertEquals(0, newMedia().size());
        AppLauncher.answerDialogs();
        // The grant is confirmed before the second tap, so that tap records instead of asking
        // again.
        assertEquals(PackageManager.PERMISSION_GRANTED, mApp.checkSelfPermission(Manifest.permission.RECORD_AUDIO));
        tap(R.id.shutter);
        AppLauncher.run(2000);
        assertTrue(shutter().isActivated());
        stopRecording(MediaContract.MediaType.VIDEO);
    }

    @Test
    public void timeLapseTapsShowTheOptionsThenStartAndStop() {
        AppLauncher.giveMediaEncoders();
        // The shutter's counter redraws on every frame: frames come at the display's vsync.
        ShadowChoreographer.setPaused(true);
        mSettings.setCaptureModeIndex(3);
        launch();
        tap(R.id.shutter);
        // In time-lapse mode the first tap opens the options panel and changes the shutter icon
        // instead of recording.
        assertTrue(mActivity.findViewById(R.id.timelapseSettings).isShown());
        assertEquals(R.drawable.ic_shutter_time_config, shadowOf(shutter().getDrawable()).getCreatedFromResId());

        // Taps within a second of the last are ignored.
        AppLauncher.run(1100);
        tap(R.id.shutter);
        // The start is not immediate: the shutter is not activated right after the tap, but must
        // become so within 3 s.
        assertFalse(shutter().isActivated());
        assertTrue(waitFor(() -> shutter().isActivated(), 3000));
        // Waits past the one-second window again, so the stopping tap is not ignored.
        AppLauncher.run(1100);

        File timelapse = stopRecording(MediaContract.MediaType.TIME_LAPSE);
        // The file name must end with the time-lapse suffix followed by .mp4.
        assertTrue(timelapse.getName().endsWith(mApp.getString(R.string.timelapse_filename_suffix) + ".mp4"));
    }

    /** The phone held upright and turned right about its vertical axis up to the given angle. */
    private long sweep(long timeNs, float degrees) {
        SensorManager sensors = (SensorManager) mApp.getSystemService(Application.SENSOR_SERVICE);
        Sensor gyroscope = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // 0.5 rad/s in steps of 20 ms, about 0.3 degrees each.
        for (float turned = 0; turned < degrees && shutter().isActivated(); turned += Math.toDegrees(0.01)) {
            // Gravity of 9.81 along y means the phone is upright. Each step sends this sample,
            // then the gyroscope sample with the same timestamp. The loop ends early once the
            // shutter is no longer activated.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{0, 9.81f, 0}).setTimestamp(timeNs).build(),
                    accelerometer);
            // A rate of -0.5 rad/s about the y axis; over 20 ms that is 0.01 rad, the step the
            // loop adds in degrees.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(gyroscope).setValues(new float[]{0, -0.5f, 0}).setTimestamp(timeNs).build(),
                    gyroscope);
            // 20,000,000 ns is 20 ms, matching the 20 ms of app time run next, so sensor
            // timestamps and looper time move together.
            timeNs += 20000000L;
            AppLauncher.run(20);
        }
        // Returns the next timestamp, so a later sweep continues the sensor clock instead of going
        // back in time.
        return timeNs;
    }

    @Test
    public void panoramaSweepWritesAWideIrImage() {
        AppLauncher.giveMotionSensors();
        mSettings.setCaptureModeIndex(2);
        launch();
        // A sweep stopped before two frames gives no panorama.
        tap(R.id.shutter);
        // The sweep starts at 1 ns and stops at 30 degrees. The tap that follows must end in the
        // need-more-images toast with no file kept.
        long time = sweep(1, 30);
        tap(R.id.shutter);
        assertTrue(waitFor(() -> mApp.getString(R.string.toast_panorama_error_need_more_images)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(waitFor(() -> newMedia().isEmpty(), 2000));

        tap(R.id.shutter);
        // The second sweep continues from the returned time up to 200 degrees. There is no
        // stopping tap, so the panorama must finish by itself.
        sweep(time, 200);
        File panorama = awaitCapture(MediaContract.MediaType.PANORAMA, 15000);
        assertTrue(panorama.getName().endsWith(mApp.getString(R.string.panorama_filename_suffix) + ".jpg"));
        assertTrue(FlirImage.isImageIR(panorama.getPath()));
        FlirImage image = FlirImage.getInstance(mApp);
        image.load(panorama.getPath());
        // The raw width must be at least 2*240 and a whole multiple of 240, for example 480 or 720
        // but not 600.
        assertTrue(image.getRawIRWidth() >= 2 * 240);
        assertEquals(0, image.getRawIRWidth() % 240);
    }
}
