package com.zentetor.flirone.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.device.Frame;
import com.zentetor.flirone.sdk.device.FrameFormat;
import com.zentetor.flirone.sdk.device.TorchStateListener;
import com.zentetor.flirone.sdk.device.TuningState;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.RectMeasurement;
import com.zentetor.flirone.sdk.measurements.TempUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The SDK's Java against the stand-in camera of stubs/jni, joined as the app joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStandInTest {

    /** Idles the main looper until the value is there (native threads post to it). */
    static <T> T await(Callable<T> value) throws Exception {
        // Up to 200 rounds with a 25 ms sleep each, so a value gets at least five seconds of
        // sleep, plus the idling, before the AssertionError.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.call();
            // Null and Boolean.FALSE both mean "not yet"; any other value is returned, so a
            // boolean condition returns Boolean.TRUE once it holds and an object is returned once
            // it exists.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** FlirOne.init and a registered DeviceCallback, as ForegroundApplication does. */
    static Device connect() throws Exception {
        // Granted before FlirOne.init runs, so the connection is made with the camera permission
        // already in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlirOne.init(activity, false);
        // One-element array so the anonymous callback can store the device and the await lambda
        // can read it.
        final Device[] device = new Device[1];
        FlirOne.registerDeviceCallback(new DeviceCallback() {
            @Override
            public void onDeviceConnected(Device d) {
                device[0] = d;
            }

            @Override
            public void onDeviceDisconnected() {
            }
        });
        // Returns once onDeviceConnected has stored a device; if none arrives, await throws "timed
        // out".
        return await(() -> device[0]);
    }

    /**
     * Stops the stream, sleeps 300 ms so posts from the native side can land, then idles so they
     * run; reads that follow see the last frame's values instead of a moving stream.
     */
    static void stopFrames(Device device) throws Exception {
        device.stopPreview();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void framesReachThePreviewAndAHandSetSpanHolds() throws Exception {
        Device device = connect();
        final List<Frame> frames = new ArrayList<>();
        device.startPreview(frames::add);
        // The first frame rendered as COLORIZED_MSX comes back as a Bitmap 240 wide and 320 tall.
        Bitmap bitmap = (Bitmap) await(() -> frames.isEmpty() ? null : frames.get(0)).getFrameData(FrameFormat.COLORIZED_MSX);
        assertEquals(240, bitmap.getWidth());
        assertEquals(320, bitmap.getHeight());
        // By the time a frame has arrived, the connection's tuning has already reported the
        // shutter open.
        assertEquals(TuningState.TUNED_WITH_OPENED_SHUTTER, device.getTuningState());

        // A span set by hand holds once auto-adjust is off, as IRScaleFragment turns it off.
        device.setAutoAdjustEnabled(false);
        device.setPaletteTemperatureSpan(290.0, 310.5);
        int seen = frames.size();
        // Waits for at least three frames beyond the count taken after the span was set, so the
        // span has to survive several frames, not just the next one.
        await(() -> frames.size() > seen + 2);
        assertEquals(290.0, device.getSpanMinTemperature(), 0);
        assertEquals(310.5, device.getSpanMaxTemperature(), 0);

        device.setAutoAdjustEnabled(true);
        stopFrames(device);
        // With auto-adjust back on and the stream stopped, the span again matches the scene's own
        // minimum and maximum.
        assertEquals(device.getMaxTemperature(), device.getSpanMaxTemperature(), 0);
        assertEquals(device.getMinTemperature(), device.getSpanMinTemperature(), 0);
    }

    @Test
    public void aSpotOnTheWarmObjectReadsHigherThanOneOnTheAmbient() throws Exception {
        Device device = connect();
        stopFrames(device);
        List<Measurement> all = device.getMeasurements();
        // Indexes 0 and 1 are spots, index 3 a rectangle; FlirImageTest uses the spot at index 2.
        Measurement warm = all.get(0), ambient = all.get(1);
        RectMeasurement scene = (RectMeasurement) all.get(3);
        scene.setEnabled(true);
        // Size and position 240 x 320 from the corner cover the whole frame, so its hot spot is
        // the warmest point of the scene.
        scene.setSize(240, 320);
        scene.setPosition(0, 0, 240, 320);
        // This first refresh computes the rectangle's hot spot, whose coordinates then place the
        // warm spot; the second refresh reads both spots.
        device.refreshMeasurements();
        warm.setEnabled(true);
        warm.setPosition(scene.getHotSpot().getX(), scene.getHotSpot().getY());
        ambient.setEnabled(true);
        // The middle of the left edge, away from the hot spot.
        ambient.setPosition(0, 160);
        device.refreshMeasurements();

        double w = warm.getTemperature(TempUnit.KELVIN), a = ambient.getTemperature(TempUnit.KELVIN);
        // The warm spot must read more than 10 K above the ambient one; the message shows both
        // values if not.
        assertTrue(w + " vs " + a, w > a + 10);
        // A spot on the hot spot reads the hot spot's own value, to within 1e-9 K.
        assertEquals(scene.getHotSpot().getTemperature(TempUnit.KELVIN), w, 1e-9);
        double mean = scene.getTemperature(TempUnit.KELVIN);
        // The rectangle's mean lies strictly between its cold spot and the hottest value.
        assertTrue(mean > scene.getColdSpot().getTemperature(TempUnit.KELVIN) && mean < w);
    }

    @Test
    public void forceCalibrateReportsSuccessAfterTheTuningSequence() throws Exception {
        Device device = connect();
        // Waits for the connection's own first report, so the listener sees only the calibration's.
        await(() -> device.getTuningState() == TuningState.TUNED_WITH_OPENED_SHUTTER);
        final List<TuningState> states = new ArrayList<>();
        // Stays null until the callback runs; await returns on TRUE and keeps polling on FALSE
        // until it times out.
        final Boolean[] result = new Boolean[1];
        device.setTuningStateListener(states::add);
        device.forceCalibrate(success -> result[0] = success);
        assertTrue(await(() -> result[0]));
        // The calibration reports TUNING_IN_PROGRESS first and ends on TUNED_WITH_OPENED_SHUTTER.
        assertEquals(TuningState.TUNING_IN_PROGRESS, states.get(0));
        assertEquals(TuningState.TUNED_WITH_OPENED_SHUTTER, states.get(states.size() - 1));
        // Cleared so the device reports to no listener after the test.
        device.setTuningStateListener(null);
    }

    @Test
    public void withoutExternalStorageInitSaysTheCameraFilesAreUnreadableAndStillConnects() throws Exception {
        // Set before connect, so init sees storage in an unknown state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        Device device = connect();
        assertEquals("Unable to read camera files", ShadowToast.getTextOfLatestToast());
        // await returns the first non-null state, which must already be the tuned one.
        assertEquals(TuningState.TUNED_WITH_OPENED_SHUTTER, await(device::getTuningState));
    }

    @Test
    public void theTorchListenerHearsEachChangeOnceAfterTheAppReconnects() throws Exception {
        Device device = connect();
        final List<Boolean> states = new ArrayList<>();
        // One listener instance set on the device both before and after the reconnect, collecting
        // every reported state in order.
        TorchStateListener listener = states::add;
        // The app sets its listener on each connect, and releases the SDK when it leaves the
        // screen.
        device.setTorchStateListener(listener);
        final boolean[] lost = new boolean[1];
        // A second callback, registered only to learn when the release has disconnected the
        // device.
        FlirOne.registerDeviceCallback(new DeviceCallback() {
            @Override
            public void onDeviceConnected(Device d) {
            }

            @Override
            public void onDeviceDisconnected() {
                lost[0] = true;
            }
        });
        // Releasing the SDK, as the app does on leaving the screen, ends the first connection
        // before connect() opens a new one.
        FlirOne.release();
        await(() -> lost[0]);

        device = connect();
        device.setTorchStateListener(listener);
        device.setTorchMode(true);
        await(() -> !states.isEmpty());
        // A further 200 ms and idle let any repeated report arrive, so the list must hold exactly
        // one true.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true), states);
    }
}
