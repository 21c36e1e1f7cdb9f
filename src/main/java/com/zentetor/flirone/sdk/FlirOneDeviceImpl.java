/*
 * Implements the Device interface for the thermal camera: most calls pass straight to native
 * methods, while Java fields keep the config, focus, torch request, auto-adjust flag and the
 * listeners. Package-private methods such as onPhotoCaptured, onTuningStateChanged,
 * onCalibrationPerformed, onFrameReceived and the reportPanorama methods pass results on to
 * whichever listener was registered last. The calibration and photo listeners are cleared after
 * one report. startPreview builds a VisualCameraModule on a worker thread, and its visual frames
 * come back through receivedVisualFrameWithTimestamp to native code. release closes that module,
 * drops listeners and unregisters the torch broadcast receiver.
 */
package com.zentetor.flirone.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.zentetor.flirone.sdk.device.CalibrationCallback;
import com.zentetor.flirone.sdk.device.CaptureStatus;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.device.DeviceInfo;
import com.zentetor.flirone.sdk.device.Frame;
import com.zentetor.flirone.sdk.device.PanoramaBuilder;
import com.zentetor.flirone.sdk.device.PanoramaCallback;
import com.zentetor.flirone.sdk.device.PhotoListener;
import com.zentetor.flirone.sdk.device.PreviewCallback;
import com.zentetor.flirone.sdk.device.TorchStateListener;
import com.zentetor.flirone.sdk.device.TuningState;
import com.zentetor.flirone.sdk.device.TuningStateListener;
import com.zentetor.flirone.sdk.measurements.CircleMeasurement;
import com.zentetor.flirone.sdk.measurements.LineMeasurement;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.RectMeasurement;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;
import com.zentetor.flirone.sdk.palettes.PaletteManager;
import com.zentetor.flirone.sdk.util.Constants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipInputStream;

final class FlirOneDeviceImpl implements Device, VisualCameraModule.Delegate {
    /**
     * Action the torch receiver is registered for and checks again in onReceive; the new state
     * arrives as a boolean extra named "state".
     */
    private static final String INTENT_ACTION_FLASHLIGHT = "Flashlight_changed";
    /**
     * Size and target frame rate given to the VisualCameraModule when startPreview first builds
     * it.
     */
    static final int PREVIEW_WIDTH = 640, PREVIEW_HEIGHT = 480, PREVIEW_TARGET_FPS = 10;
    /**
     * Counts used by loadMeasurements: each area index adds one rect and one circle, so the list
     * holds 3 + 2 * 2 = 7 entries.
     */
    static final int MAX_SPOT_MEASUREMENTS = 3, MAX_AREA_MEASUREMENTS = 2;

    private Context mContext;
    private TuningStateListener mTuningCallback;
    private PanoramaBuilderImpl mPanoramaBuilder;
    private TorchStateListener mTorchListener;
    private CalibrationCallback mCalibrationCallback;
    private PhotoListener mPhotoListener;
    private PreviewCallback mPreviewCallback;
    private VisualCameraModule mCameraModule;
    /**
     * Volatile because setTorchMode writes it on the caller's thread while startPreview's worker
     * thread reads it.
     */
    private volatile boolean mTorchMode;
    private Uri mPhotoUri;
    /**
     * Mirrors the last value given to setAutoAdjustEnabled so performAutoAlignment can restore it
     * afterwards; starts true.
     */
    private boolean mAutoAdjustEnabled;
    /**
     * Last clamped focus distance; getFocusDistance returns this cached value, which is 0 until
     * setFocusDistance is first called.
     */
    private float mFocus;

    /**
     * Stays TUNING_UNKNOWN until onTuningStateChanged reports a state for the first time.
     */
    private TuningState mTuningState = TuningState.TUNING_UNKNOWN;
    private final List<Measurement> mMeasurements = new ArrayList<>();
    /**
     * This default is not sent to native code by the constructor; native parameters are set only
     * through setDeviceConfig.
     */
    private Device.DeviceConfig mConfig = new DeviceConfig();

    public FlirOneDeviceImpl(Context context) {
        mAutoAdjustEnabled = true;
        mContext = context;
    }

    @Override
    public List<Measurement> getMeasurements() {
        // Measurements are built once, on the first call, and reused afterwards. The returned list
        // is a read-only view over the same backing list. The check is made under the list's lock,
        // so two first calls at once load it only once.
        synchronized (mMeasurements) {
            if (mMeasurements.isEmpty()) {
                loadMeasurements();
            }
        }
        return Collections.unmodifiableList(mMeasurements);
    }

    /**
     * Builds the list in a fixed order: spot 1, spot 2, spot 3, rect 1, circle 1, rect 2, circle
     * 2. Native code fills each one before it is added. The lock is re-entrant, so the call from
     * getMeasurements, which already holds it, does not block.
     */
    private void loadMeasurements() {
        synchronized (mMeasurements) {
            for (int i = 1; i <= MAX_SPOT_MEASUREMENTS; i++) {
                SpotMeasurement spot = new SpotMeasurement(i);
                loadSpotMeasurement(spot);
                mMeasurements.add(spot);
            }
            for (int i = 1; i <= MAX_AREA_MEASUREMENTS; i++) {
                RectMeasurement rect = new RectMeasurement(i);
                loadRectMeasurement(rect);
                mMeasurements.add(rect);
                CircleMeasurement circle = new CircleMeasurement(i);
                loadCircleMeasurement(circle);
                mMeasurements.add(circle);
            }
        }
    }

    /**
     * Updates every loaded measurement in place through the native refresh call for its type.
     * Before getMeasurements has loaded the list, the list is empty and nothing happens.
     */
    @Override
    public void refreshMeasurements() {
        synchronized (mMeasurements) {
            for (Measurement measurement : mMeasurements) {
                if (measurement instanceof SpotMeasurement) {
                    refreshSpotMeasurement((SpotMeasurement) measurement);
                } else if (measurement instanceof RectMeasurement) {
                    refreshRectMeasurement((RectMeasurement) measurement);
                } else if (measurement instanceof CircleMeasurement) {
                    refreshCircleMeasurement((CircleMeasurement) measurement);
                } else if (measurement instanceof LineMeasurement) {
                    refreshLineMeasurement((LineMeasurement) measurement);
                }
            }
        }
    }

    @Override
    public boolean hasTorch() {
        // Always true, so the hasTorch check in setTorchStateListener always passes.
        return true;
    }

    @Override
    public synchronized void setTorchStateListener(TorchStateListener listener) {
        // A null listener is ignored and leaves any earlier listener in place. The receiver is
        // registered once, with the first listener, and unregistered by release.
        if (hasTorch() && listener != null) {
            if (mTorchListener == null) {
                IntentFilter filter = new IntentFilter(INTENT_ACTION_FLASHLIGHT);
                mContext.registerReceiver(mFlashIntentReceiver, filter);
            }
            mTorchListener = listener;
        }
    }

    @Override
    public void setTorchMode(final boolean on) {
        // The requested state is recorded at once so startPreview can apply it again. The native
        // call runs on a new thread so the caller is not blocked, and threads from quick
        // successive calls have no set order between them.
        mTorchMode = on;
        new Thread(new Runnable() {
            @Override
            public void run() {
                setTorchModeNative(on);
            }
        }).start();
    }

    private final BroadcastReceiver mFlashIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mTorchListener != null && INTENT_ACTION_FLASHLIGHT.equals(intent.getAction())) {
                // Bundle.getBoolean returns false when the "state" key is absent.
                boolean enabled = intent.getExtras().getBoolean("state");
                mTorchListener.onTorchStateChanged(enabled);
            }
        }
    };

    @Override
    public DeviceInfo getDeviceInfo() {
        return getDeviceInfoNative();
    }

    @Override
    public void setDeviceConfig(DeviceConfig config) {
        // getDeviceConfig returns this same object, so later changes to it reach native code only
        // when setDeviceConfig is called again.
        mConfig = config;
        setConfigParams(mConfig.getEmissivity(), mConfig.isAutoShutter());
    }

    @Override
    public DeviceConfig getDeviceConfig() {
        return mConfig;
    }

    /**
     * Valid range is 0.1 to 3
     */
    @Override
    public void setFocusDistance(float distance) {
        // Clamps into [MIN_FOCUS, MAX_FOCUS]: a value above MAX_FOCUS becomes MAX_FOCUS. NaN is
        // not clamped, because Math.min and Math.max both return NaN for it.
        mFocus = Math.max(MIN_FOCUS, Math.min(MAX_FOCUS, distance));
        setFocus(mFocus);
    }

    @Override
    public float getFocusDistance() {
        return mFocus;
    }

    @Override
    public void forceCalibrate(final CalibrationCallback callback) {
        // Only one callback is held; calling again before a result replaces the earlier callback,
        // which then never hears back.
        mCalibrationCallback = callback;
        nativeForceFFC();
    }

    /**
     * The callback is cleared after it fires, so each forceCalibrate gets at most one report.
     */
    void onCalibrationPerformed(boolean success) {
        if (mCalibrationCallback != null) {
            mCalibrationCallback.onCalibrationPerformed(success);
        }
        mCalibrationCallback = null;
    }

    @Override
    public void setAutoAdjustEnabled(boolean autoAdjust) {
        mAutoAdjustEnabled = autoAdjust;
        nativeSetAutoAdjust(autoAdjust);
    }

    @Override
    public TuningState getTuningState() {
        // Cached value from the last onTuningStateChanged, not a native query.
        return mTuningState;

    }

    @Override
    public void capturePhoto(PhotoListener l, Uri uri, Location location, boolean radiometric) {
        mPhotoListener = l;
        mPhotoUri = uri;

        // A missing location sends 0, 0 as latitude and longitude to the native capture.
        double lat = location != null ? location.getLatitude() : 0;
        double lon = location != null ? location.getLongitude() : 0;
        // uri must not be null, since its path is read here. Listener and uri are kept until
        // onPhotoCaptured reports the result.
        capturePhoto(uri.getPath(), radiometric, lat, lon);
    }

    /**
     * Reports the stored uri with the status, then clears both. A second capturePhoto before this
     * runs replaces the first listener and uri.
     */
    void onPhotoCaptured(CaptureStatus status) {
        if (mPhotoListener != null) {
            mPhotoListener.onPhotoCaptured(status, mPhotoUri);
        }
        mPhotoListener = null;
        mPhotoUri = null;
    }

    @Override
    public void setTuningStateListener(TuningStateListener l) {
        mTuningCallback = l;
    }

    /**
     * The state is cached before the listener runs, so getTuningState called from inside the
     * callback already sees the new value.
     */
    void onTuningStateChanged(TuningState state) {
        mTuningState = state;
        if (mTuningCallback != null) {
            mTuningCallback.onTuningStateChanged(state);
        }
    }

    // == PANORAMA ========

    @Override
    public PanoramaBuilder getPanoramaBuilder() {
        // Each call makes a new builder and makes it the one that gets reports. Callbacks on an
        // earlier builder get no more progress, status or completion.
        mPanoramaBuilder = new PanoramaBuilderImpl();
        return mPanoramaBuilder;
    }

    /**
     * Reports are dropped when getPanoramaBuilder has not been called yet.
     */
    void reportPanoramaProgress(float progress) {
        if (mPanoramaBuilder != null) {
            mPanoramaBuilder.reportProgress(progress);
        }
    }

    void reportPanoramaStatus(int status) {
        if (mPanoramaBuilder != null) {
            mPanoramaBuilder.reportStatus(status);
        }
    }

    void reportPanoramaCompleted(Bitmap panorama) {
        if (mPanoramaBuilder != null) {
            mPanoramaBuilder.reportCompleted(panorama);
        }
    }

    private class PanoramaBuilderImpl implements PanoramaBuilder {
        private PanoramaCallback mPanoramaCallback;
        /**
         * Frames accepted since the last stop; accept returns the value before incrementing.
         */
        private int mCount;

        @Override
        public void start(int direction, String saveBaseFileName) {
            nativeStartPanorama(direction, saveBaseFileName);
        }

        @Override
        public void stop(PanoramaCallback callback) {
            // Progress, status and completion reports are forwarded only once a callback is set
            // here; any that arrive before stop are dropped.
            mCount = 0;
            mPanoramaCallback = callback;
            nativeStopPanorama();
        }

        void reportProgress(float progress) {
            if (mPanoramaCallback != null) {
                mPanoramaCallback.onProgressUpdate(progress);
            }
        }

        void reportCompleted(Bitmap panorama) {
            if (mPanoramaCallback != null) {
                mPanoramaCallback.onPanoramaCompleted(panorama);
            }
        }

        void reportStatus(int status) {
            if (mPanoramaCallback != null) {
                // Maps the native int code to the enum constant whose getCode matches. An unknown
                // code produces no callback, and each constant that shares the code is reported.
                for (PanoramaCallback.PanoramaStatus pano : PanoramaCallback.PanoramaStatus.values()) {
                    if (pano.getCode() == status) {
                        mPanoramaCallback.onPanoramaStatusUpdated(pano);
                    }
                }
            }
        }

        @Override
        public void cancel() {
            nativeCancelPanorama();
        }

        @Override
        public int accept() {
            nativeAcceptPanorama();
            // Post-increment: the first accept after stop returns 0, the second 1, and so on.
            return mCount++;
        }

        private native void nativeStartPanorama(int direction, String saveBaseFileName);

        private native void nativeAcceptPanorama();

        private native void nativeCancelPanorama();

        private native void nativeStopPanorama();
    }

    // == PREVIEW RELATED METHODS ================================================================

    @Override
    public synchronized void startPreview(PreviewCallback callback) {
        // Set before the worker thread starts, so frames reaching onFrameReceived go to this
        // callback.
        mPreviewCallback = callback;
        final FlirOneDeviceImpl impl = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Torch state is read before streaming starts. If it was on, or setTorchMode last
                // asked for on, the torch is switched on again afterwards by posting to the main
                // looper.
                final boolean torchWasOn = torchIsOn();
                // The module is built only on the first start and reused on later starts.
                if (mCameraModule == null) {
                    mCameraModule = new VisualCameraModule(impl, mContext, PREVIEW_WIDTH, PREVIEW_HEIGHT, PREVIEW_TARGET_FPS);
                }
                mCameraModule.startStreaming();
                // Paired with FlirOne.pause in stopPreview.
                FlirOne.resume();
                if (torchWasOn || mTorchMode) {
                    Handler handler = new Handler(mContext.getMainLooper());
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            Log.d("TORCH", "Setting torch on");
                            setTorchMode(true);
                        }
                    };
                    handler.post(runnable);
                }
            }
        }).start();
    }

    @Override
    public void setPalettePreviewEnabled(boolean enabled) {
        nativePalettePreviewEnabled(enabled);
    }

    @Override
    public void setPreviewPalette(PaletteManager.Palette palette) {
        nativeSetPreviewPalette(palette.getFileName());
    }

    void onFrameReceived(Frame frame) {
        if (mPreviewCallback != null) {
            mPreviewCallback.onReceivedFrame(frame);
        }
    }

    @Override
    public void stopPreview() {
        // With the callback cleared, later onFrameReceived calls are dropped.
        if (mPreviewCallback != null) {
            mPreviewCallback = null;
        }
        if (mCameraModule != null) {
            mCameraModule.stopStreaming();
        }
        // Pausing runs on its own thread, so stopPreview returns without waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FlirOne.pause();
            }
        }).start();
    }

    synchronized void release() {
        if (mCameraModule != null) {
            mCameraModule.close();
        }
        mTuningCallback = null;
        mPreviewCallback = null;
        mPhotoListener = null;
        // Unregisters only when a listener is set, which matches the single registration in
        // setTorchStateListener.
        if (mTorchListener != null) {
            mContext.unregisterReceiver(mFlashIntentReceiver);
            mTorchListener = null;
        }
    }

    @Override
    public void receivedVisualFrameWithTimestamp(byte[] visualFrame, boolean interleavedCbCr, long timestamp) {
        // Passes each visual frame from the camera module to native code with its timestamp and
        // chroma layout flag.
        nativeReceivedVisualFrame(visualFrame, interleavedCbCr, timestamp);
    }

    @Override
    public void renderIRScale(Bitmap bitmap) {
        // Only the width is checked: it must be exactly 1 pixel, and any height is accepted before
        // the bitmap goes to getSpanColor.
        if (bitmap.getWidth() != 1) {
            throw new IllegalArgumentException("Bitmap must be 1px wide");
        }
        getSpanColor(bitmap);
    }

    @Override
    public void setPaletteTemperatureSpan(double lowerBound, double upperBound) {
        nativeSetPaletteTemperatureSpan(lowerBound, upperBound);
    }

    @Override
    public double getMaxTemperature() {
        return nativeGetMaxTemperature();
    }

    @Override
    public double getMinTemperature() {
        return nativeGetMinTemperature();
    }

    @Override
    public double getSpanMaxTemperature() {
        return nativeGetSpanMaxTemperature();
    }

    @Override
    public double getSpanMinTemperature() {
        return nativeGetSpanMinTemperature();
    }

    @Override
    public float getUpperAccuracyBound() {
        // Fixed value, not read from the device; getLowerAccuracyBound works the same way.
        return 393.15f;
    }

    @Override
    public float getLowerAccuracyBound() {
        return 273.15f;
    }

    @Override
    public void pauseForAlignment() {
        pauseForAlignmentNative();
    }

    @Override
    public void performAutoAlignment(final AutoAlignmentResultDelegate delegate) {
        // Auto-adjust is switched off while alignment runs and set back to its earlier value
        // afterwards. The delegate is called on the worker thread, before that restore.
        final boolean currentAutoAdjust = mAutoAdjustEnabled;
        setAutoAdjustEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = performAutoAlignment();
                delegate.onAutoAlignmentComplete(result);
                setAutoAdjustEnabled(currentAutoAdjust);
            }
        }).start();
    }

    @Override
    public void revertAutoAlignment(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // "cf.zip" is appended directly to the camera files path; no separator is added.
                String cameraFilesZipPath = Constants.getCameraFilesPath(context) + "cf.zip";
                FlirOne.copyCalibrationZip(cameraFilesZipPath);

                try {
                    // Unzips the copied archive into the camera files directory and then deletes
                    // it. If the file is not found, the stack trace is printed, the zip is not
                    // deleted, and cancelAutoAlignment still runs.
                    FlirOne.updateCameraFiles(new ZipInputStream(new BufferedInputStream(new FileInputStream(cameraFilesZipPath))), Constants.getCameraFilesPath(context));
                    new File(cameraFilesZipPath).delete();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                cancelAutoAlignment();
            }
        }).start();
    }

    @Override
    public boolean setAlignmentParameters(AlignmentParameters alignmentParameters) {
        // Unpacks the parameters into the native overload and returns its success flag.
        return setAlignmentParameters(alignmentParameters.getRotation(),
                alignmentParameters.getTranslationX(),
                alignmentParameters.getTranslationY(),
                alignmentParameters.getScale(),
                alignmentParameters.getTargetDistance());
    }

    @Override
    public Device.AlignmentParameters getAlignmentParameters(double targetDistance) {
        return getAlignmentParametersNative(targetDistance);
    }

    // -- Native

    private native void pauseForAlignmentNative();

    @Override
    public native void setFusionMode(int fusionMode);

    native boolean isTShutterBroken();

    public native void setTorchModeNative(boolean enabled);

    @Override
    public native boolean torchIsOn();

    native boolean performAutoAlignment();

    @Override
    public native void cancelAutoAlignment();

    @Override
    public native boolean saveCurrentAlignment();

    native boolean setAlignmentParameters(double rotation, double translationX, double translationY, double scale, double targetDistance);

    native Device.AlignmentParameters getAlignmentParametersNative(double targetDistance);

    native DeviceInfo getDeviceInfoNative();

    native void nativeSetPaletteTemperatureSpan(double lowerBound, double upperBound);

    native void nativeForceFFC();

    native double nativeGetMaxTemperature();

    native double nativeGetSpanMaxTemperature();

    native double nativeGetMinTemperature();

    native double nativeGetSpanMinTemperature();

    native void getSpanColor(Bitmap bitmap);

    native void capturePhoto(String path, boolean radiometric, double latitude, double longitude);

    // Measurements
    native void loadSpotMeasurement(SpotMeasurement spot);

    native void loadRectMeasurement(RectMeasurement rect);

    native void loadCircleMeasurement(CircleMeasurement circle);

    native void loadLineMeasurement(LineMeasurement line);

    native void refreshSpotMeasurement(SpotMeasurement spot);

    native void refreshRectMeasurement(RectMeasurement rect);

    native void refreshCircleMeasurement(CircleMeasurement circle);

    native void refreshLineMeasurement(LineMeasurement line);

    // Preview
    native void nativePalettePreviewEnabled(boolean state);

    native void nativeSetPreviewPalette(String palette);

    native void nativeReceivedVisualFrame(byte[] visualFrame, boolean interleavedCbCr, long timestamp);

    // Params
    native void setConfigParams(double emissivity, boolean autoShutterParam);

    native void setFocus(float distance);

    // Auto Adjust params
    native void nativeSetAutoAdjust(boolean autoAdjust);

}
