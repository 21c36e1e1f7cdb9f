/*
 * Time-lapse recording on top of RecordingModule. The shutter button drives a small state machine
 * that opens a configuration panel, collapses an expanded option, starts a countdown or a
 * recording, or stops either one. Interval, frame rate and initial delay are held here, edited
 * through the attached TimelapseOptions panel or setTimelapseState, and read when each
 * TimelapseRecorder is built. Once recording starts, the shutter icon becomes a TimelapseCounter
 * for the interval. For intervals above FFC_DURATION, disableAutoShutter is called and calibration
 * is instead posted on a Handler after each captured frame.
 */
package com.zentetor.monarch.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;

import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.monarch.R;
import com.zentetor.monarch.animation.ViewAnimationUtils;
import com.zentetor.monarch.graphics.TimelapseCounter;
import com.zentetor.monarch.media.FrameRecorder;
import com.zentetor.monarch.media.TimelapseRecorder;
import com.zentetor.monarch.provider.MediaContract;
import com.zentetor.monarch.provider.MediaContract.MediaType;
import com.zentetor.monarch.widget.ShutterButton;
import com.zentetor.monarch.widget.TimelapseOptions;

public class TimeLapseModule extends RecordingModule
        implements TimelapseRecorder.TimelapseCallback,
        TimelapseCounter.TimelapseCounterCallback {

    /**
     * Equal to FFC_DURATION, so the default interval schedules no calibration; only longer
     * intervals do.
     */
    public static final long DEFAULT_INTERVAL_MILLIS = 5000;

    public static final int DEFAULT_FRAME_RATE = 25;

    /**
     * Default countdown passed to startCountDown; a delay of zero starts recording at once.
     */
    public static final int DEFAULT_INITIAL_DELAY = 1;

    /**
     * Duration in milliseconds it will take for the FFC event to occur.
     */
    public static final int FFC_DURATION = 5000;

    /**
     * Duration of UI animations, except for the shutter button.
     */
    private static final long CONFIG_ANIM_DURATION = 250;

    /**
     * If a touch was triggered on the shutter button, ignore subsequent touches for this many
     * milliseconds.
     */
    private static final long MIN_SHUTTER_BUTTON_TOUCH_DELAY = 1000L;

    /**
     * The timestamp of the last shutter button touch event.
     */
    private long mLastShutterButtonTouchTimestamp = 0L;

    /**
     * Initial delay before recording starts.
     */
    private int mInitialDelay;

    /**
     * The duration in milliseconds between frames.
     */
    private long mIntervalMillis;

    /**
     * The frame rate that will be encoded into the recording.
     */
    private int mFrameRate;

    /**
     * Reference to the record indicator.
     */
    private View mRecordIndicator;
    /**
     * Remembers whether the user wants the record indicator, so onDeviceConnected can restore it
     * after a disconnect hid it.
     */
    private boolean mShowIndicator;

    /**
     * Overlay to gray out camera UI when configuring module settings.
     */
    private View mDimView;

    /**
     * Bottom bar with options to configure time-lapse.
     */
    private TimelapseOptions mTimelapseOptions;

    /**
     * Used to check if the user has configured time-lapse.
     */
    private boolean mIsConfigured;
    /**
     * True between onStop and onStart; it suppresses calibration scheduling and the completion UI
     * reset while the module is stopped.
     */
    private boolean mIsStopped;

    /**
     * Handler used to defer FFC when interval is over five seconds.
     */
    private Handler mFFCHandler;

    public TimeLapseModule() {
        super(MediaType.TIME_LAPSE);
    }

    @Override
    void onLoadView(View root) {
        super.onLoadView(root);

        setShutterButtonAppearance(R.drawable.ic_shutter_time);

        mRecordIndicator = root.findViewById(R.id.recordIndicator);
        mDimView = root.findViewById(R.id.dimView);
        mTimelapseOptions = (TimelapseOptions) root.findViewById(R.id.timelapseSettings);
    }

    @Override
    protected FrameRecorder newRecorder() {
        // Frame rate and interval are captured here, so later changes only affect the next
        // recording.
        TimelapseRecorder recorder = new TimelapseRecorder(getContext(), mFrameRate, mIntervalMillis);
        recorder.init(MediaContract.newTimelapseFile(getContext()).getAbsolutePath());
        recorder.setCallback(this);

        return recorder;
    }

    @Override
    void onModuleCreated() {
        // Defaults are applied each time the module is created, before the options panel is
        // attached to this module.
        mInitialDelay = DEFAULT_INITIAL_DELAY;
        mIntervalMillis = DEFAULT_INTERVAL_MILLIS;
        mFrameRate = DEFAULT_FRAME_RATE;

        mShowIndicator = false;
        mIsConfigured = false;
        mIsStopped = false;

        mTimelapseOptions.attachModule(this);

        // A Handler built with no looper binds to the creating thread's looper, so FFCTrigger runs
        // on that thread.
        mFFCHandler = new Handler();
    }

    @Override
    public boolean supportsTimer() {
        return false;
    }

    @Override
    public final void onShutterButtonClick(ShutterButton b) {

        // Storage is checked before the debounce, so a rejected tap does not update the last-touch
        // timestamp.
        if (!checkStorageSpace()) {
            showError(ModuleError.INSUFFICIENT_STORAGE);
            return;
        }

        long currentTime = System.currentTimeMillis();
        long previousTouchDelay = currentTime - mLastShutterButtonTouchTimestamp;

        // Zero means no tap yet. For example, taps at 10,000 and 10,600 ms give a gap of 600, so
        // the second is ignored and the timestamp stays 10,000. A tap at 11,000 gives 1000, which
        // is not below the limit, so it is handled.
        if (mLastShutterButtonTouchTimestamp != 0
                && previousTouchDelay < MIN_SHUTTER_BUTTON_TOUCH_DELAY) {
            return;
        }

        mLastShutterButtonTouchTimestamp = currentTime;

        // The order of checks matters. An unconfigured tap with the panel hidden opens it. A tap
        // with an option expanded only collapses that option. A tap with the panel open and
        // nothing running closes it and starts. Later taps stop a recording or cancel a countdown.
        // A configured, idle tap with the panel hidden starts again directly.
        if (!mIsConfigured && mTimelapseOptions.isHidingOrHidden()) {
            showConfigure();
        } else if (mTimelapseOptions.isExpanded()) {
            mTimelapseOptions.collapseCurrent();
        } else if (!mTimelapseOptions.isHidingOrHidden() && !isRecording() && !isCountdownActive()) {
            hideConfigure();
            mIsConfigured = true;
            startTimelapse();
        } else if (isRecording()) {
            // Clearing mIsConfigured makes the next tap open the panel again.
            mIsConfigured = false;
            stopRecording();
        } else if (isCountdownActive()) {
            mIsConfigured = false;
            cancelCountDown();
            showComponents();
        } else {
            startTimelapse();
        }
    }

    private void startTimelapse() {
        hideComponents();
        setShutterButtonAppearance(R.drawable.ic_shutter_time);

        // A positive delay goes through the countdown; otherwise recording starts at once through
        // onShutter.
        if (mInitialDelay > 0) {
            startCountDown(mInitialDelay);
        } else {
            onShutter();
        }
    }

    @Override
    public void onShutter() {

        // Only intervals longer than FFC_DURATION hand calibration to onFrameCapture; at 5000 ms
        // or less, the automatic shutter is left alone.
        if (mIntervalMillis > FFC_DURATION) {
            disableAutoShutter();
        }

        startRecording();
    }

    public boolean isConfiguring() {
        return !mTimelapseOptions.isHidingOrHidden();
    }

    public boolean isExpanded() {
        return mTimelapseOptions.isExpanded();
    }

    public void collapseOption() {
        mTimelapseOptions.collapseCurrent();
    }

    /**
     * Fades the dim overlay out over CONFIG_ANIM_DURATION. It then resets the overlay's alpha to 1
     * with a transparent background, so the overlay stays unseen yet is ready for showConfigure.
     */
    public void hideConfigure() {
        mTimelapseOptions.animateHidden();

        showComponents();

        ObjectAnimator anim = ObjectAnimator.ofFloat(mDimView, "alpha", 0.0f);
        anim.setDuration(CONFIG_ANIM_DURATION);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mDimView.setAlpha(1.0f);
                mDimView.setBackgroundColor(Color.TRANSPARENT);
            }
        });
        anim.start();

        setShutterButtonAppearance(R.drawable.ic_shutter_time);
    }

    public void showConfigure() {
        mTimelapseOptions.animateVisible();

        hideComponents();

        // The overlay starts as fully transparent black and fades to 0.7 alpha after half of
        // CONFIG_ANIM_DURATION, which is 125 ms.
        mDimView.setAlpha(0.0f);
        mDimView.setBackgroundColor(Color.BLACK);

        ObjectAnimator anim = ObjectAnimator.ofFloat(mDimView, "alpha", 0.7f);
        anim.setStartDelay(CONFIG_ANIM_DURATION / 2);
        anim.start();

        // The config icon shows that the next tap will confirm and start.
        setShutterButtonAppearance(R.drawable.ic_shutter_time_config);
    }

    @Override
    public void onStop() {
        super.onStop();

        // super.onStop has already stopped any recording. Here the configuration is dropped, the
        // automatic shutter restored and pending calibration posts removed.
        mIsConfigured = false;
        mIsStopped = true;

        cancelConfigure();
        restoreAutoShutter();
        mFFCHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStart() {
        super.onStart();

        mIsStopped = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        cancelConfigure();
    }

    /**
     * Hide the configuration UI and reset the configured state.
     */
    private void cancelConfigure() {
        // hideConfigure also reveals the hidden controls. The indicator is hidden at once, without
        // changing mShowIndicator.
        hideConfigure();
        mRecordIndicator.setVisibility(View.INVISIBLE);
        mIsConfigured = false;
    }

    @Override
    public void onDeviceConnected(Device device) {
        super.onDeviceConnected(device);

        // The indicator comes back only if the user last asked for it.
        if (mShowIndicator) {
            ViewAnimationUtils.animateToVisible(mRecordIndicator).start();
        }
    }

    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();
        cancelConfigure();
    }

    @Override
    public void onCounterAnimationCompleted() {
        runShutterAnimation();
    }

    @Override
    public void onRecordingStarted() {
        super.onRecordingStarted();

        // The counter drawable is built for the interval and calls back through
        // onCounterAnimationCompleted, which runs the shutter animation.
        TimelapseCounter icon = new TimelapseCounter(getContext(), mIntervalMillis, this);
        setShutterButtonAppearance(icon);
        icon.start();
    }

    @Override
    public void onFrameCapture() {
        if (!mIsStopped && mIntervalMillis > FFC_DURATION) {
            // Example: an 8000 ms interval posts the trigger 3000 ms after a frame, which leaves
            // 5000 ms, the FFC duration, before the next frame is due.
            mFFCHandler.postDelayed(new FFCTrigger(), mIntervalMillis - FFC_DURATION);
        }
    }

    @Override
    public void onRecordingCompleted() {
        super.onRecordingCompleted();
        // No calibration is due once the recording has ended.
        mFFCHandler.removeCallbacksAndMessages(null);

        // Skipped while stopped, because onStop restores the automatic shutter itself.
        if (!mIsStopped) {
            // The icon is a TimelapseCounter only if onRecordingStarted ran; otherwise nothing
            // needs stopping.
            if (getShutterButton().getDrawable() instanceof TimelapseCounter) {
                TimelapseCounter icon = (TimelapseCounter) getShutterButton().getDrawable();
                icon.stop();
            }

            setShutterButtonAppearance(R.drawable.ic_shutter_time);
            restoreAutoShutter();
        }
    }

    @Override
    public void onRecordingError(ModuleError error) {
        super.onRecordingError(error);
        // The next tap reopens the configuration panel.
        mIsConfigured = false;
    }
    /**
     * @return A parcelable object describing the state of this module.
     */
    public final Parcelable getTimelapseState() {
        // These keys match the ones setTimelapseState and RecordingModule's analytics read.
        Bundle state = new Bundle();

        state.putInt("delay", getInitialDelay());
        state.putLong("interval", getInterval());
        state.putInt("rate", getFrameRate());
        state.putBoolean("indicator", isShowingIndicator());

        return state;
    }

    /**
     * Changes the settings for this module.
     *
     * @param state A parcelable object describing the state of this module.
     */
    public final void setTimelapseState(Parcelable state) {
        // The argument must be a Bundle like the one getTimelapseState builds; missing keys come
        // back as 0 or false. The setters store values without checking them.
        Bundle map = (Bundle) state;
        setInitialDelay(map.getInt("delay"));
        setInterval(map.getLong("interval"));
        setFrameRate(map.getInt("rate"));

        // Indicator visibility is applied, without animation, only while a device is connected;
        // otherwise mShowIndicator keeps its previous value.
        if (getDevice() != null) {
            showIndicator(map.getBoolean("indicator"), false);
        }

        refreshTimelapseOptionsUI();
    }

    public int getInitialDelay() {
        return mInitialDelay;
    }

    public void setInitialDelay(int initialDelay) {
        mInitialDelay = initialDelay;
    }

    public long getInterval() {
        return mIntervalMillis;
    }

    public void setInterval(long interval) {
        mIntervalMillis = interval;
    }

    public int getFrameRate() {
        return mFrameRate;
    }

    public void setFrameRate(int frameRate) {
        mFrameRate = frameRate;
    }

    public void showIndicator(boolean show) {
        showIndicator(show, true);
    }

    public void showIndicator(boolean show, boolean animated) {
        // The flag is stored first, whatever the animation choice, so a later reconnect follows
        // it.
        mShowIndicator = show;
        if (show) {
            if (animated) {
                ViewAnimationUtils.animateToVisible(mRecordIndicator).start();
            } else {
                // Both non-animated paths set alpha to 1, so visibility alone decides whether the
                // indicator shows.
                mRecordIndicator.setVisibility(View.VISIBLE);
                mRecordIndicator.setAlpha(1.0f);
            }
        } else {
            if (animated) {
                ViewAnimationUtils.animateToInvisible(mRecordIndicator).start();
            } else {
                mRecordIndicator.setVisibility(View.INVISIBLE);
                mRecordIndicator.setAlpha(1.0f);
            }
        }
    }

    public boolean isShowingIndicator() {
        return mShowIndicator;
    }

    public void refreshTimelapseOptionsUI() {
        mTimelapseOptions.refreshSettings();
    }

    /**
     * Posted by onFrameCapture. It does nothing if the device is gone; otherwise it calls
     * forceCalibrate with null.
     */
    private final class FFCTrigger implements Runnable {

        @Override
        public void run() {
            if (getDevice() != null) {
                getDevice().forceCalibrate(null);
            }
        }
    }
}
