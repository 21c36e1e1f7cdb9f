/*
 * Drives FrameRecorder and TimelapseRecorder through init, listener, device connection and start,
 * feeds them generated bitmaps, and checks the output file and the reported events. The test class
 * is itself the RecordingListener: each callback appends a fixed string to mEvents. await polls
 * that list while draining the main looper, so events delivered on the main thread become visible
 * to the test. File sizes are measured in FRAME_BYTES, 480 × 640 × 3 / 2 = 460800 bytes per frame.
 */
package com.zentetor.monarch.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.device.Frame;
import com.zentetor.monarch.AppLauncher;
import com.zentetor.monarch.camera.ModuleError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FrameRecorderTest implements FrameRecorder.RecordingListener {

    /** One 480x640 frame in YUV 4:2:0, the portrait size FrameRecorder records. */
    private static final int FRAME_BYTES = 480 * 640 * 3 / 2;
    /**
     * Every frame renders to a new 480x640 ARGB bitmap, whatever format is asked for.
     */
    private static final Frame FRAME = format -> Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
    /**
     * A dynamic proxy of Device on which every call returns an empty list, so only methods whose
     * return type accepts a List can be called on it.
     */
    private static final Device DEVICE = (Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
            new Class<?>[]{Device.class}, (proxy, method, args) -> Collections.emptyList());

    private final Application mContext = RuntimeEnvironment.getApplication();
    private final File mFile = new File(mContext.getCacheDir(), "video.mp4");
    private final List<String> mEvents = new ArrayList<>();

    @Before
    public void setUpHost() {
        AppLauncher.giveMediaEncoders();
    }

    /**
     * Sets the output path, the listener and the device before start, in the order every test
     * uses; isStarted must be true at once, before any event arrives.
     */
    private void start(FrameRecorder recorder) {
        recorder.init(mFile.getAbsolutePath());
        recorder.setRecordingListener(this);
        recorder.onDeviceConnected(DEVICE);
        recorder.start();
        assertTrue(recorder.isStarted());
    }

    /**
     * Polls up to 1000 times, a 10 ms sleep plus a main-looper drain each time, about 10 s in all;
     * the failure message lists every event seen so far.
     */
    private void await(String event) throws InterruptedException {
        for (int i = 0; i < 1000 && !mEvents.contains(event); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(mEvents.toString(), mEvents.contains(event));
    }

    @Test
    public void videoWithSoundRecordsTheFramesHandedIn() throws Exception {
        shadowOf(mContext).grantPermissions(Manifest.permission.RECORD_AUDIO);
        FrameRecorder recorder = new FrameRecorder(mContext);
        start(recorder);
        await("started");
        for (int i = 0; i < 3; i++) {
            recorder.onReceivedFrame(FRAME);
        }
        // stop makes isStarted false at once, while completion arrives later through the listener.
        recorder.stop();
        assertFalse(recorder.isStarted());
        await("completed");
        // The sound is in the file too.
        assertTrue(mFile.length() > 3 * FRAME_BYTES);
    }

    @Test
    public void recordingWithoutFramesReportsAnError() throws Exception {
        FrameRecorder recorder = new FrameRecorder(mContext);
        start(recorder);
        recorder.stop();
        // With no frame handed in, stop reports ModuleError.GENERAL, never reports completion and
        // leaves no file behind.
        await("error " + ModuleError.GENERAL);
        assertFalse(mEvents.contains("completed"));
        assertFalse(mFile.exists());
    }

    @Test
    public void timelapseKeepsOneFramePerInterval() throws Exception {
        TimelapseRecorder recorder = new TimelapseRecorder(mContext, 25, 1000);
        final int[] captures = {0};
        start(recorder);
        // A one-element array serves as the counter because a lambda can only capture effectively
        // final locals.
        recorder.setCallback(() -> captures[0]++);
        // Each pass hands in two frames, but the capture count must rise by only one; 1000 ms of
        // main-looper time then pass before the next pass.
        for (int interval = 0; interval < 2; interval++) {
            recorder.onReceivedFrame(FRAME);
            recorder.onReceivedFrame(FRAME);
            assertEquals(interval + 1, captures[0]);
            shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
        }
        recorder.stop();
        await("completed");
        // The file holds exactly the two kept frames: 2 × 460800 = 921600 bytes.
        assertEquals(2 * FRAME_BYTES, mFile.length());
    }

    @Override
    public void onRecordingStarted() {
        mEvents.add("started");
    }

    @Override
    public void onRecordingError(ModuleError error) {
        mEvents.add("error " + error);
    }

    @Override
    public void onRecordingCompleted() {
        mEvents.add("completed");
    }
}
