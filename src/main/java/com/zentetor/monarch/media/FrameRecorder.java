/*
 * Records thermal camera frames into a video file. It takes frames from the FlirOne SDK, rotates
 * them upright, scales them to the target size, draws the device's measurements on top, and passes
 * each one to a Recorder. Call init(path) first: it builds the Recorder and links it back to this
 * object. start() then registers for device events, reads the temperature unit and starts the
 * recorder, and stop() undoes this. Recorder events are forwarded to an optional
 * RecordingListener. About once a second, free space at the output path is checked, and recording
 * ends if it is low.
 */
package com.zentetor.monarch.media;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.WindowManager;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.FlirOne;
import com.zentetor.flirone.sdk.OverlayRenderer;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.device.Frame;
import com.zentetor.flirone.sdk.device.FrameFormat;
import com.zentetor.flirone.sdk.device.PreviewCallback;
import com.zentetor.flirone.sdk.measurements.AreaMeasurement;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.TempUnit;
import com.zentetor.monarch.camera.ModuleError;
import com.zentetor.monarch.graphics.ImageMatrix;
import com.zentetor.monarch.settings.SettingsManager;
import com.zentetor.monarch.view.RotationCorrector;

import java.io.File;
import java.util.List;

public class FrameRecorder implements Recorder.RecorderCallback, DeviceCallback, PreviewCallback {

    /**
     * These are portrait defaults. The constructor swaps them when the device is in landscape.
     */
    static final int VIDEO_WIDTH = 480;
    static final int VIDEO_HEIGHT = 640;
    /**
     * 150 × 1024 × 1024 = 157,286,400 bytes. Usable space at or below this ends the recording.
     */
    public static final long HUNDRED_AND_FIFTY_MEGA_BYTES = 150 * 1024 * 1024;

    private static final double VIDEO_FRAME_RATE = 23.976;
    private RecordingListener mListener;

    private Recorder mRecorder;
    private final SettingsManager mSettingsManager;
    private boolean mAudio;
    private int mWidth;
    private int mHeight;
    private double mFrameRate;

    private TempUnit mTempUnit;

    /**
     * A scaling target created lazily and reused for every scaled frame.
     */
    private Bitmap mScaleBitmap;

    private boolean mIsPaused;

    private final OverlayRenderer mOverlayRenderer;

    private Device mDevice;

    private final RotationCorrector mRotator;
    private String mPath;

    /**
     * Counts frames handed to the recorder since init(), which sets the pace of the space checks.
     */
    private long mFrameCounter = 0;
    private File mOutputFile;
    private Matrix mScaleMatrix = new Matrix();

    public FrameRecorder(Context context) {
        this(context, VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_FRAME_RATE, true);
    }

    public FrameRecorder(Context context, int width, int height, double frameRate, boolean audio) {
        // Without microphone permission, audio is switched off so the recorder is never asked to
        // capture it.
        if (audio && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            audio = false;
        }

        final boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // In landscape the dimensions swap. For example, the defaults 480×640 become mWidth 640
        // and mHeight 480.
        mWidth = landscape ? height : width;
        mHeight = landscape ? width : height;
        mFrameRate = frameRate;
        mAudio = audio;
        mSettingsManager = SettingsManager.getInstance(context);
        mOverlayRenderer = new OverlayRenderer(context, null);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        mRotator = new RotationCorrector(display);
    }

    /**
     * onReceivedFrame sets this again on every frame from the measurement count, so a value set
     * here holds only until the next frame.
     */
    public void setDrawLabels(boolean drawLabels) {
        mOverlayRenderer.setDrawLabels(drawLabels);
    }

    public void setFixedFrameRate(boolean isFixedFrameRate, double value) {
        // This uses mRecorder, so init() must have run first.
        mRecorder.setFixedFrameRate(isFixedFrameRate, value);
    }

    public interface RecordingListener {

        void onRecordingStarted();

        void onRecordingError(ModuleError error);

        void onRecordingCompleted();

    }

    public void setRecordingListener(RecordingListener l) {
        mListener = l;
    }

    /**
     * Must run before start(), setFixedFrameRate() and any frames arrive, since it creates
     * mRecorder and makes this object its callback. It also resets the frame counter for the new
     * file.
     */
    public void init(String path) {
        mPath = path;
        mOutputFile = new File(mPath);
        // A SurfaceRecorder is created here only on API level 21 or later.
        if (Build.VERSION.SDK_INT >= 21) {
            mRecorder = new SurfaceRecorder(mPath, mWidth, mHeight, mFrameRate, mAudio);
        }

        mRecorder.setCallback(this);
        mFrameCounter = 0;
    }

    public String getPath() {
        return mPath;
    }

    public void start() {
        // Registering here is what brings in onDeviceConnected, which supplies the mDevice that
        // onReceivedFrame reads measurements from.
        FlirOne.registerDeviceCallback(this);

        // The unit is read once per start(), so a change made in settings during a recording is
        // not used until the next one.
        mTempUnit = mSettingsManager.getTemperatureUnit();

        mRecorder.start();
    }

    public void stop() {
        FlirOne.unregisterDeviceCallback(this);
        // The guard makes stop() harmless before init() or after the recorder has already stopped.
        if (mRecorder != null && mRecorder.isRecording()) {
            mRecorder.stop();
        }
    }

    public boolean isStarted() {
        return mRecorder != null && mRecorder.isRecording();
    }

    @Override
    public void onDeviceConnected(Device device) {
        mDevice = device;
    }

    @Override
    public void onDeviceDisconnected() {
        // A disconnect during recording goes through stop(), which also unregisters the device
        // callback.
        if (mRecorder != null && mRecorder.isRecording()) {
            stop();
        }
    }

    protected void resume() {
        // Pausing only gates incoming frames; the recorder itself keeps running.
        mIsPaused = false;
    }

    protected void pause() {
        mIsPaused = true;
    }

    @Override
    public void onRecorderStarted() {
        if (mListener != null) {
            mListener.onRecordingStarted();
        }
    }

    @Override
    public void onRecorderError(ModuleError error) {
        if (mListener != null) {
            mListener.onRecordingError(error);
        }
    }

    @Override
    public void onRecorderCompleted() {
        if (mListener != null) {
            mListener.onRecordingCompleted();
        }
    }

    @Override
    public void onReceivedFrame(Frame frame) {
        // Frames are dropped before any copying when there is no recorder, when paused, or when
        // not recording.
        if (mRecorder == null || mIsPaused || !mRecorder.isRecording()) {
            return;
        }

        // A frame with no colorized bitmap is skipped and not counted.
        Bitmap frameData = (Bitmap) frame.getFrameData(FrameFormat.COLORIZED_MSX);

        if (frameData != null) {
            // Create a mutable Bitmap.Config.ARGB_8888 copy of the source image
            Bitmap source = frameData.copy(Bitmap.Config.ARGB_8888, true);

            frameData = mRotator.correct(source);

            // Scale the image to the requested width/height
            if (frameData.getWidth() != mWidth || frameData.getHeight() != mHeight) {
                frameData = createScaledBitmap(frameData, mWidth, mHeight);
            }

            // The overlay is given the final pixel size after rotation and scaling, so it matches
            // the bitmap it draws on.
            mOverlayRenderer.setRenderedSize(frameData.getWidth(), frameData.getHeight());

            // Draw labels only when more than two area measurements are enabled
            List<Measurement> measurements = mDevice.getMeasurements();
            boolean drawLabels = false;
            int measurementCount = 0;
            for (Measurement m : measurements) {
                if (m instanceof AreaMeasurement && m.isEnabled()) {
                    // The loop stops at the third enabled area measurement. Two enabled areas give
                    // false, and three or more give true.
                    measurementCount++;

                    if (measurementCount > 2) {
                        drawLabels = true;
                        break;
                    }
                }
            }
            mOverlayRenderer.setDrawLabels(drawLabels);

            // Update and draw the measurements on top of the image
            frameData = mOverlayRenderer.draw(frameData, measurements, mTempUnit);

            // When scaling happened, frameData is the shared mScaleBitmap, which the next scaled
            // frame overwrites.
            mRecorder.addBitmap(frameData);
            mFrameCounter++;
            // About once a second: at 30 fps every 30 frames, at 23.976 fps every 24 frames.
            if (mFrameCounter % Math.round(mFrameRate) == 0) {
                checkAvailableSpace();
            }
        }

    }

    private void checkAvailableSpace() {
        // Usable space is read from the output file's location.
        final long availableSpace = mOutputFile.getUsableSpace();
        if (availableSpace <= HUNDRED_AND_FIFTY_MEGA_BYTES) {
            // The listener hears INSUFFICIENT_STORAGE before stop() ends the recording.
            onRecorderError(ModuleError.INSUFFICIENT_STORAGE);
            stop();
        }
    }

    private Bitmap createScaledBitmap(Bitmap source, int width, int height) {
        // Re-use the target bitmap with a matrix.
        // The returned picture is only valid until the next call
        if (mScaleBitmap == null) {
            // The bitmap is sized only on the first call. Reusing it is sound because every caller
            // passes mWidth and mHeight.
            mScaleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(mScaleBitmap);
        // The matrix from ImageMatrix.scale maps the source onto the target, so drawing at the
        // origin fills the target through that transform.
        canvas.concat(ImageMatrix.scale(mScaleMatrix, width, height, source));
        canvas.drawBitmap(source, 0, 0, null);
        return mScaleBitmap;
    }

}
