/*
 * Runs the panorama camera mode. A shutter press starts a session in which a gyroscope listener
 * adds up the phone's turn angle and, at evenly spaced angles, lets the next device frame go to
 * the panorama builder and the panorama view. An accelerometer listener blocks captures while tilt
 * or roll strays more than 10 degrees from a target that is locked when the session begins. A
 * second press, or reaching the view's maximum angle, either stops the builder to stitch behind a
 * progress dialog or cancels it if no direction was chosen yet. Completion hands the file to a
 * background post-processing task, while errors, stop and disconnect restore the UI and delete the
 * partial output.
 */
package com.zentetor.monarch.camera;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.device.Frame;
import com.zentetor.flirone.sdk.device.FrameFormat;
import com.zentetor.flirone.sdk.device.PanoramaBuilder;
import com.zentetor.flirone.sdk.device.PanoramaCallback;
import com.zentetor.flirone.sdk.log.Logme;
import com.zentetor.monarch.R;
import com.zentetor.monarch.animation.ViewAnimationUtils;
import com.zentetor.monarch.app.Analytics;
import com.zentetor.monarch.provider.MediaContract;
import com.zentetor.monarch.utils.FileUtils;
import com.zentetor.monarch.utils.JpegOverlay;
import com.zentetor.monarch.utils.LocationHelper;
import com.zentetor.monarch.utils.SoundsManager;
import com.zentetor.monarch.view.RotationCorrector;
import com.zentetor.monarch.widget.PanoramaView;

import java.io.File;
import java.util.HashMap;

/**
 * Camera mode for capturing panoramic images.
 */
public class PanoramaModule extends AbsCameraModule
        implements PanoramaCallback {
    
    private static final String TAG = PanoramaModule.class.getSimpleName();
    /**
     * Checked in checkStorageSpace against FileUtils.getAvailableMediaStorageSpace(), in whatever
     * unit that call returns.
     */
    private static final long MIN_STORAGE_REQUIRED = 50;

    // Panorama View for showing and managing bitmaps
    private PanoramaView mPanoramaView;

    private SensorManager mSensorManager;
    /**
     * Its non-zero sensor timestamp is what marks a panorama session as running; onShutter
     * branches on it.
     */
    private RotationDetector mRotationDetector = new RotationDetector();
    /**
     * Supplies the posture check that RotationDetector needs before it grants a capture.
     */
    private SensorErrorDetector mErrorDetector = new SensorErrorDetector();
    /**
     * Panorama file being written. removeOutput deletes it on cancel or error, and it is set to
     * null once CaptureTask takes it, so a later removeOutput leaves the saved panorama alone.
     */
    private File mOutput;
    /**
     * Display rotation read once in onModuleCreated; it indexes the four-row table in
     * adjustOrientation, so it must be 0 to 3.
     */
    private int mOrientation;
    private ProgressDialog mDialog;
    private RotationCorrector mCorrector;
    /**
     * Null until onDeviceConnected supplies it, so onStop and onDeviceDisconnected check for null
     * before cancelling.
     */
    private PanoramaBuilder mBuilder;
    private View mToolBar;

    @Override
    void onLoadView(View inflatedView) {
        setShutterButtonAppearance(R.drawable.ic_shutter_pano);
        mToolBar = inflatedView.findViewById(R.id.toolbar);

        mPanoramaView = (PanoramaView)inflatedView.findViewById(R.id.panoramaView);
        mPanoramaView.reset();
    }

    @Override
    void onModuleCreated() {
        // The rotation is read once here, so a later screen rotation does not change mOrientation
        // or the corrector.
        Display display = ((WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        mOrientation = display.getRotation();
        mCorrector = new RotationCorrector(display);
        mSensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // start() is guarded by mIsStarted, so the further calls from onStart and onShutter do not
        // register the listener twice.
        mErrorDetector.start();
    }

    @Override
    public int getModeColor() {
        return R.color.mode_line_default;
    }

    @Override
    public void onShutter() {
        // A second press ends a running session. The first branch stitches the panorama; the
        // builder then reports back through onProgressUpdate, onPanoramaCompleted or
        // onPanoramaStatusUpdated.
        if (mRotationDetector.isRunning()) {
            if (mPanoramaView.isDirectionDetermined()) {
                showProgressDialog();
                mBuilder.stop(this);
                // Stays disabled until CaptureTask.onPostExecute or restoreActiveState enables it
                // again.
                getShutterButton().setEnabled(false);
            } else {
                // No direction has been chosen yet, so there is nothing to stitch: the session is
                // dropped and every UI change made at start is undone.
                mBuilder.cancel();
                removeOutput();
                setOrientationLock(false);
                restoreAutoShutter();
                // Turn ON auto adjust
                Device device = getDevice();
                if (device != null) {
                    device.setAutoAdjustEnabled(true);
                }
                updateViewState(true);
            }
            // Stop detector after device
            mRotationDetector.stop();
            mPanoramaView.reset();
            getShutterButton().setActivated(false);
            ViewAnimationUtils.animateToVisible(mToolBar).start();
        } else {
            // Starting needs a connected device. Without one the press does nothing and the
            // detector stays idle.
            Device device = getDevice();
            if (device != null) {
                updateViewState(false);
                setOrientationLock(true);
                disableAutoShutter();
                // Turn OFF auto adjust
                device.setAutoAdjustEnabled(false);
                mErrorDetector.start();
                // Start detector before device
                mRotationDetector.start();
                // A fresh file is created, the device is told to capture into it, and only then is
                // the builder started on that same path. mBuilder must already be set by
                // onDeviceConnected.
                mOutput = MediaContract.newPanoramaFile(getContext());
                preparePanoramaFile();
                mBuilder.start(mCorrector.getRotation(), mOutput.getAbsolutePath());
                getShutterButton().setActivated(true);
                ViewAnimationUtils.animateToInvisible(mToolBar).start();
            }
        }
    }

    /**
     * Passes a null listener, so no onPhotoCaptured-style callback comes back here. A location is
     * attached only when the user's setting allows it. getDevice() must be non-null, which
     * onShutter checks first.
     */
    private void preparePanoramaFile() {
        LocationHelper locationHelper = LocationHelper.getInstance(getContext());
        Location location = null;
        if (locationHelper.shouldSaveLocationWithPhoto()) {
            location = locationHelper.getCurrentLocation();
        }
        getDevice().capturePhoto(null, Uri.fromFile(mOutput), location, true);
    }

    @Override
    public boolean supportsMeasurement() {
        return false;
    }

    @Override
    public boolean supportsTimer() {
        return false;
    }

    /**
     * The 0 to 100 range matches the percentage that onProgressUpdate computes. The dialog is not
     * cancelable, so it can't be dismissed while stitching runs.
     */
    final void showProgressDialog() {
        mDialog = new ProgressDialog(getContext());
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setMax(100);
        mDialog.setCancelable(false);
        mDialog.setIndeterminate(false);
        mDialog.setTitle(R.string.dialog_panorama_title);
        mDialog.setMessage(getContext().getString(R.string.dialog_panorama_message));
        mDialog.show();
    }

    /**
     * Does nothing if no dialog was ever created or it is already hidden, so error and teardown
     * paths can call it freely.
     */
    final void dismissProgressDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mErrorDetector.start();
    }

    /**
     * Leaving the screen drops any session in progress: the builder is cancelled, the partial file
     * is deleted and the toolbar is shown again.
     */
    @Override
    public void onStop() {
        super.onStop();
        restoreActiveState();
        mRotationDetector.stop();
        mErrorDetector.stop();
        mPanoramaView.reset();
        mPanoramaView.setVisibility(View.INVISIBLE);
        if (mBuilder != null) {
            mBuilder.cancel();
        }
        removeOutput();
        mToolBar.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes the UI changes made when a session starts in onShutter. Shared by onStop, builder
     * errors and completion.
     */
    private void restoreActiveState() {
        setOrientationLock(false);
        dismissProgressDialog();
        restoreAutoShutter();
        updateViewState(true);
        if (getDevice() != null) {
            getDevice().setAutoAdjustEnabled(true);
        }
        getShutterButton().setEnabled(true);
        getShutterButton().setActivated(false);
    }

    @Override
    public void onReceivedFrame(Frame frame) {
        // takeCaptureAllowed clears the flag as it reads it, so each angle step that the gyroscope
        // grants feeds at most one frame.
        if (mRotationDetector.takeCaptureAllowed()) {
            mBuilder.accept();
            Bitmap bitmap = (Bitmap)frame.getFrameData(FrameFormat.COLORIZED_MSX);
            // A mutable ARGB_8888 copy is made before the rotation correction, so the corrected
            // bitmap does not share the frame's own buffer.
            Bitmap sourceBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            bitmap = mCorrector.correct(sourceBitmap);
            mPanoramaView.addBitmap(bitmap);
            // Ends the session on its own once the turn reaches the view's maximum. A capture is
            // only granted after a direction is fixed, so onShutter takes its stitching branch
            // here.
            if (Math.abs(mRotationDetector.getCurrentRotation())
                    >= mPanoramaView.getMaxProgressDegrees()) {
                onShutter();
            }
        }
    }

    @Override
    public void onDeviceConnected(Device device) {
        super.onDeviceConnected(device);
        mPanoramaView.setVisibility(View.VISIBLE);
        mPanoramaView.reset();
        // Each new connection replaces the builder used by onShutter and onReceivedFrame.
        mBuilder = device.getPanoramaBuilder();
    }

    @Override
    public void onDeviceDisconnected() {
        // Tears down any session the same way onStop does, and also stops both sensor listeners
        // and shows the library button again.
        super.onDeviceDisconnected();
        mPanoramaView.setVisibility(View.INVISIBLE);
        mPanoramaView.reset();
        mRotationDetector.stop();
        mErrorDetector.stop();
        setOrientationLock(false);
        getShutterButton().setActivated(false);
        if (mBuilder != null) {
            mBuilder.cancel();
        }
        removeOutput();
        dismissProgressDialog();
        ViewAnimationUtils.animateToVisible(getBottomBarLibraryButton()).start();
        ViewAnimationUtils.animateToVisible(mToolBar).start();
    }

    /**
     * Also clears the reference, so a second call does nothing.
     */
    private void removeOutput() {
        if (mOutput != null) {
            mOutput.delete();
            mOutput = null;
        }
    }

    @Override
    public void onPanoramaStatusUpdated(PanoramaStatus status) {
        // Any status other than NO_ERROR aborts the session: the UI is restored, the message is
        // shown and the partial file is deleted.
        if (status != PanoramaStatus.PANORAMA_STATUS_NO_ERROR) {
            restoreActiveState();
            String toastText = matchErrorStatusToMessage(status);
            Toast.makeText(getContext(), toastText, Toast.LENGTH_LONG).show();
            removeOutput();
        }
    }

    private String matchErrorStatusToMessage(PanoramaStatus status) {
        // Generic text with the enum name on a new line. Only NEED_MORE_IMAGES is replaced with
        // its own message.
        String message = getContext().getString(R.string.toast_panorama_error)
                + "\n" + status.name();

        switch (status) {
            case PANORAMA_STATUS_NEED_MORE_IMAGES:
                message =  getContext().getString(
                        R.string.toast_panorama_error_need_more_images);
                break;
            default:
                break;
        }
        return message;
    }

    @Override
    public void onPanoramaCompleted(Bitmap bitmap) {
        restoreActiveState();
        // With a null bitmap, mOutput is kept and is deleted by the next removeOutput.
        if (bitmap != null) {
            Context context = getContext();
            new CaptureTask().execute(mOutput);
            SoundsManager.getInstance(context).playSound(SoundsManager.SoundType.SHUTTER);
            // Cleared after handing the file to CaptureTask, so onStop or a disconnect does not
            // delete the saved panorama.
            mOutput = null;
        }
    }

    @Override
    public void onProgressUpdate(float progress) {
        // Turns the builder's 0 to 1 fraction into a percent, truncated: 0.425 becomes 42. mDialog
        // is expected to exist, since showProgressDialog runs before mBuilder.stop.
        int formatProgress = (int)(progress * 100f);
        if (mDialog.isShowing()) {
            mDialog.setProgress(formatProgress);
        }
    }

    /**
     * The overlay is rendered off the UI thread. onPostExecute then registers the file, re-enables
     * the shutter disabled in onShutter and posts the file size.
     */
    private final class CaptureTask extends AsyncTask<File, Void, File> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected File doInBackground(File... params) {
            File output = params[0];
            postProcessImage(output);
            return output;
        }

        @Override
        protected void onPostExecute(File output) {
            registerMediaItem(Uri.fromFile(output), MediaContract.MediaType.PANORAMA);
            runPeekAnimation();
            getShutterButton().setEnabled(true);
            // Read after post-processing, so it is the size of the final saved file in bytes.
            final long panoramaSize = output.length();

            Analytics.postEvent("TakenPanorama", new HashMap<String, String>() { {
                put("PanoramaSize", String.format("%d", panoramaSize));
                }
            });
        }

        /**
         * Uses the rendered dimensions of the loaded image as the overlay size.
         */
        private void postProcessImage(File output) {
            String path = output.getPath();
            FlirImage image = FlirImage.getInstance(getContext());
            image.load(path);
            int width = image.getRenderedWidth();
            int height = image.getRenderedHeight();
            JpegOverlay.saveOverlay(getContext(), width, height, image, null);
        }
    }

    /**
     * Adds up gyroscope readings, after remapping to screen axes, into a turn angle. It feeds the
     * view's progress and grants one capture each time the angle crosses the next evenly spaced
     * window.
     */
    private class RotationDetector implements SensorEventListener {
        /**
         * Sensor event timestamps are in nanoseconds; this turns their differences into seconds.
         */
        private static final float NS2S = 1.0f / 1000000000.0f;
        /**
         * Readings whose total angular speed is at or below this, in rad/s, are skipped and do not
         * move the angle.
         */
        private static final float EPSILON = 0.1f;
        private long mSensorTimestamp;
        private float mScreenCorrection;
        private float mCurrentRotationX;
        private float mCurrentRotationY;
        private int mCaptureInterval;
        private int mTargetImageCount;
        /**
         * Signed angle, in getCurrentRotation units, at which the last capture was granted.
         */
        private int mLastCapture;

        /**
         * Written on sensor events and consumed by takeCaptureAllowed from onReceivedFrame.
         */
        private boolean mCaptureAllowed;

        public void start() {
            Logme.d(TAG, "RotationDetector start");
            mCurrentRotationX = mCurrentRotationY = 0f;
            mLastCapture = 0;
            mCaptureAllowed = false;
            mSensorTimestamp = 0;

            // Example: 8 images gives correction 1.0, a target of 16 frames and, if the maximum
            // were 360, an interval of 22. 12 images gives 0.5, a target of 12 and an interval of
            // 30.
            if (mPanoramaView.getImageCount() < 10) {
                mScreenCorrection = 1.0f;
            } else {
                mScreenCorrection = 0.5f;
            }
            mTargetImageCount = (int)(mPanoramaView.getImageCount() * 2 * mScreenCorrection);
            mCaptureInterval = (int) (mPanoramaView.getMaxProgressDegrees() / mTargetImageCount);

            // The reset comes after the image count and maximum degrees have been read.
            mPanoramaView.reset();
            // The first event after this only records a timestamp and locks the inclination;
            // angles are added from the second event on.
            mSensorManager.registerListener(this,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                    SensorManager.SENSOR_DELAY_GAME);
        }

        /**
         * Zeroing the timestamp makes isRunning false. A late event would then take the
         * first-event branch again.
         */
        public void stop() {
            mSensorTimestamp = 0;
            mSensorManager.unregisterListener(this);
            mPanoramaView.showSpeedLimit(false);
        }

        public boolean isRunning() {
            return mSensorTimestamp != 0;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // On the first event of a session the current tilt becomes the target, and the view
            // stays disabled until a direction can be judged.
            if (mSensorTimestamp != 0) {
                boolean directionWasUndetermined;
                final float dT = (event.timestamp - mSensorTimestamp) * NS2S;
                float[] values = adjustOrientation(event.values);
                float axisX = values[0], axisY = values[1], axisZ = values[2];
                Log.d("ROT", "axisX: " + axisX + ", axisY: " + axisY + ", axisZ: " + axisZ);
                // Only the Y rate, scaled by sin of half the total turn, changes the angle.
                // Example: 1 rad/s on Y alone with dT 0.02 gives half-turn 0.01 and subtracts
                // about 0.01 from mCurrentRotationX.
                double compositeVelocity = Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
                Log.d("ROT", "rotationVelocity=" + compositeVelocity);
                if (compositeVelocity > EPSILON) {
                    axisY /= compositeVelocity;
                    final double thetaOverTwo = dT * compositeVelocity / 2.0;
                    final double sinThetaOverTwo = Math.sin(thetaOverTwo);
                    mCurrentRotationX -= (float)(axisY * sinThetaOverTwo);
                    final int currentRotation = getCurrentRotation();
                    // Saved before setProgress so the angle can be reset to zero at the moment the
                    // view first fixes a direction; capture windows then count from that point.
                    directionWasUndetermined = !mPanoramaView.isDirectionDetermined();
                    mPanoramaView.setProgress(currentRotation, 0);
                    if (mPanoramaView.isDirectionDetermined() && directionWasUndetermined) {
                        mCurrentRotationX = 0f;
                    }
                    final boolean currentRotationAllowed =
                            mErrorDetector.isCurrentRotationAllowed();
                    if (mPanoramaView.getDirection() == PanoramaView.DIRECTION_NONE && currentRotationAllowed) {
                        mCurrentRotationX = 0f;
                        mPanoramaView.setEnabled(true);
                    } else if (mPanoramaView.isDirectionDetermined() && currentRotationAllowed) {
                        // Example: last capture 0 and interval 22 give a window from 22 to 29. A
                        // rotation of 25 grants a capture and moves the next window to 47 to 54.
                        // Passing 29 first shows the speed warning instead.
                        int lastBound = Math.abs(mLastCapture) + mCaptureInterval;
                        int currentBound = lastBound + mCaptureInterval / 3;
                        int rotation = Math.abs(currentRotation);
                        if (rotation > lastBound && rotation < currentBound) {
                            mCaptureAllowed = true;
                            mLastCapture = currentRotation;
                        }
                        mPanoramaView.showSpeedLimit(rotation > currentBound);
                    }
                }

            } else {
                mErrorDetector.lockInclination();
                mPanoramaView.setEnabled(false);
            }
            // Updated on every event, including the first, so dT always measures from the previous
            // reading.
            mSensorTimestamp = event.timestamp;
        }

        /**
         * Example: mCurrentRotationX of -0.01 is -0.573 in degrees, times pi is -1.8, which
         * truncates to -1.
         */
        public int getCurrentRotation() {
            return (int) (Math.toDegrees(mCurrentRotationX) * Math.PI);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        /**
         * The finally block clears the flag after its value is read, so each grant is returned as
         * true only once.
         */
        public boolean takeCaptureAllowed() {
            try {
                return mCaptureAllowed;
            } finally {
                mCaptureAllowed = false;
            }
        }
    }

    /**
     * Turns the accelerometer's gravity vector into inclination and roll in whole degrees. A turn
     * is allowed only while roll is within 10 degrees of zero and inclination within 10 of the
     * target. Tilt hints are shown once a direction is fixed.
     */
    private class SensorErrorDetector implements SensorEventListener {
        private static final int ROLL_LIMIT = 10;
        private float mInclination;
        private float mRoll;
        private float mTargetInclination;
        /**
         * Written by this listener's events and read by RotationDetector through
         * isCurrentRotationAllowed.
         */
        private volatile boolean mIsAllowedRotation = false;
        /**
         * Keeps repeated start() calls from registering the listener more than once.
         */
        private boolean mIsStarted;

        public void start() {
            if (!mIsStarted) {
                Logme.d(TAG, "SensorErrorDetector start");
                mIsAllowedRotation = false;
                // 90 means gravity lies in the screen plane, with the phone held upright. It stays
                // the target until lockInclination copies in the measured tilt.
                mTargetInclination = 90;
                mInclination = 0;
                mRoll = 0;
                mSensorManager.registerListener(this,
                        mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_UI);
                mIsStarted = true;
            }
        }

        public void stop() {
            Logme.d(TAG, "SensorErrorDetector stop");
            mSensorManager.unregisterListener(this);
            mIsStarted = false;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] values = adjustOrientation(event.values.clone());
            // The vector is normalized so that acos of z gives the angle between gravity and the
            // screen normal.
            double norm = Math.sqrt(values[0] * values[0] + values[1] * values[1]
                    + values[2] * values[2]);
            values[0] = (float)(values[0] / norm);
            values[1] = (float)(values[1] / norm);
            values[2] = (float)(values[2] / norm);
            mInclination = (float) Math.round(Math.toDegrees(Math.acos(values[2])));
            // Example: x 0.2 and y 0.98 give a roll of about 12, which is over the limit, so
            // showLeft is set and turns are blocked.
            mRoll = (float) Math.round(Math.toDegrees(Math.atan2(values[0], values[1])));

            boolean showRight = mRoll < -ROLL_LIMIT;
            boolean showLeft  = mRoll > ROLL_LIMIT;
            // Example with target 90: an inclination of 101 shows the down hint, 79 shows the up
            // hint, and anything from 80 to 100 shows neither.
            boolean showDown  = mInclination > (mTargetInclination + ROLL_LIMIT);
            boolean showUp    = mInclination < (mTargetInclination - ROLL_LIMIT);

            mIsAllowedRotation = !(showRight || showLeft || showUp || showDown);
            if (mPanoramaView.isDirectionDetermined()) {
                mPanoramaView.setDownHintVisible(showDown);
                mPanoramaView.setUpHintVisible(showUp);
                mPanoramaView.setRotationCounterClockwiseVisible(showLeft);
                mPanoramaView.setRotationClockwiseVisible(showRight);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public synchronized boolean isCurrentRotationAllowed() {
            return mIsAllowedRotation;
        }

        /**
         * Called on a session's first gyroscope event, so the target becomes the most recent
         * measured tilt.
         */
        public void lockInclination() {
            mTargetInclination = mInclination;
        }
    }

    /**
     * Each row holds the sign for x, the sign for y, the source index for x and the source index
     * for y; z passes through unchanged. Example: rotation 1 gives x = -values[1] and y =
     * values[0].
     */
    public float[] adjustOrientation(float[] values) {
        float[] result = new float[3];
        final int[][] axisMapping = {
                { 1,  1, 0, 1 },
                { -1,  1, 1, 0 },
                { -1, -1, 0, 1 },
                { 1, -1, 1, 0 }
        };
        int[] mapping = axisMapping[mOrientation];
        result[0] = mapping[0] * values[mapping[2]];
        result[1] = mapping[1] * values[mapping[3]];
        result[2] = values[2];
        return result;
    }

    /**
     * The mode and palette buttons come back only with a device connected; the library button is
     * always shown.
     */
    private void updateViewState(boolean visible) {
        if (visible) {
            if (getDevice() != null) {
                ViewAnimationUtils.animateToVisible(getBottomBarModeButton()).start();
                ViewAnimationUtils.animateToVisible(getBottomBarPalettesButton()).start();
            }
            ViewAnimationUtils.animateToVisible(getBottomBarLibraryButton()).start();
        } else {
            ViewAnimationUtils.animateToInvisible(getBottomBarLibraryButton()).start();
            ViewAnimationUtils.animateToInvisible(getBottomBarModeButton()).start();
            ViewAnimationUtils.animateToInvisible(getBottomBarPalettesButton()).start();
        }
    }

    @Override
    protected boolean checkStorageSpace() {
        return FileUtils.getAvailableMediaStorageSpace() >= MIN_STORAGE_REQUIRED;
    }
}
