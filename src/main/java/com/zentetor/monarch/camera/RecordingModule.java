/*
 * Shared base for the video and time-lapse modules: it holds one FrameRecorder at a time, built by
 * the subclass through newRecorder each time recording starts. startRecording and stopRecording
 * tie that recorder to the shutter button state, the orientation lock, the start and stop sounds,
 * and the hiding or revealing of toolbar and bottom-bar controls. Device frames reach the recorder
 * only while it reports itself started. The recorder reports back through the listener callbacks;
 * on completion the finished file's duration is read for analytics and the file is registered as a
 * media item of the module's type.
 */
package com.zentetor.monarch.camera;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.device.Frame;
import com.zentetor.monarch.R;
import com.zentetor.monarch.animation.ViewAnimationUtils;
import com.zentetor.monarch.app.Analytics;
import com.zentetor.monarch.media.FrameRecorder;
import com.zentetor.monarch.provider.MediaContract.MediaType;
import com.zentetor.monarch.utils.FileUtils;
import com.zentetor.monarch.utils.SoundsManager;
import com.zentetor.monarch.widget.RecordIndicator;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Abstract module for recording video.
 */
abstract class RecordingModule extends AbsCameraModule
        implements DeviceCallback, FrameRecorder.RecordingListener {

    /**
     * Minimum amount of storage required before recording can start.
     */
    private static final long MIN_STORAGE_REQUIRED = 150;

    /**
     * Media type given by the subclass; it picks the analytics event and the type under which the
     * finished file is registered.
     */
    private final MediaType mType;
    /**
     * Replaced on every startRecording and not cleared on stop, so onRecordingCompleted can still
     * read the finished file's path from it.
     */
    private FrameRecorder mVideoRecorder;
    private ViewGroup mToolbar;
    private RecordIndicator mRecordIndicator;

    /**
     * Constructor for class.
     *
     * @param type The type of media this module produces.
     */
    protected RecordingModule(MediaType type) {
        mType = type;
    }

    @Override
    void onLoadView(View root) {
        mToolbar = (ViewGroup) root.findViewById(R.id.toolbar);
        mRecordIndicator = (RecordIndicator) root.findViewById(R.id.recordIndicator);
    }

    @Override
    public int getModeColor() {
        return R.color.mode_line_continuous;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopRecording();
    }

    @Override
    public void onStop() {
        super.onStop();

        stopRecording();
    }

    @Override
    public boolean supportsTimer() {
        return true;
    }

    @Override
    public boolean supportsMeasurement() {
        return true;
    }

    /**
     * Returns true if currently recording else false.
     */
    public boolean isRecording() {
        // A recorder that exists but has stopped counts as not recording, because the field keeps
        // the last recorder after stop.
        return mVideoRecorder != null && mVideoRecorder.isStarted();
    }

    /**
     * Starts recording.
     */
    public void startRecording() {

        // A fresh recorder is built for each recording, so settings changed between recordings
        // take effect at the next start.
        mVideoRecorder = newRecorder();
        mVideoRecorder.setRecordingListener(this);
        mVideoRecorder.start();

        // Orientation stays locked for the whole recording and is released in stopRecording.
        setOrientationLock(true);

        getShutterButton().setActivated(true);

        SoundsManager.getInstance(getContext()).playSound(SoundsManager.SoundType.VIDEO_START);

        hideComponents();
    }

    /**
     * Stops recording.
     */
    public void stopRecording() {

        // Also called from onStop, onDestroy and device disconnect when nothing is recording. With
        // no recorder, or one already stopped, it only resets the button, the orientation lock and
        // the controls, and plays no sound.
        getShutterButton().setActivated(false);

        setOrientationLock(false);

        if (mVideoRecorder != null) {
            if (mVideoRecorder.isStarted()) {
                mVideoRecorder.stop();

                // only play the end sound if a recording was ongoing
                SoundsManager.getInstance(getContext()).playSound(SoundsManager.SoundType.VIDEO_STOP);
            }
        }
        showComponents();
    }

    /**
     * Reveal components that may be hidden during recording.
     */
    protected void showComponents() {
        // The calibration, palette and mode buttons come back only while a device is connected;
        // settings and library return in every case.
        if (getDevice() != null) {
            ViewAnimationUtils.animateToVisible(
                    mToolbar.findViewById(R.id.toolbarFFC)).start();
            ViewAnimationUtils.animateToVisible(getBottomBarPalettesButton()).start();
            ViewAnimationUtils.animateToVisible(getBottomBarModeButton()).start();

        }
        ViewAnimationUtils.animateToVisible(mToolbar.findViewById(R.id.toolbarSettings)).start();
        ViewAnimationUtils.animateToVisible(getBottomBarLibraryButton()).start();
    }

    /**
     * Conceal components to avoid disturbing the user during recording.
     */
    protected void hideComponents() {
        // Toolbar items are animated to gone, while the bottom-bar buttons are only animated to
        // invisible.
        ViewAnimationUtils.animateToGone(mToolbar.findViewById(R.id.toolbarFFC)).start();
        ViewAnimationUtils.animateToGone(mToolbar.findViewById(R.id.toolbarSettings)).start();
        ViewAnimationUtils.animateToInvisible(getBottomBarPalettesButton()).start();
        ViewAnimationUtils.animateToInvisible(getBottomBarLibraryButton()).start();
        ViewAnimationUtils.animateToInvisible(getBottomBarModeButton()).start();
    }

    /**
     * Create a new frame recorder specific for the sub-class.
     *
     * @return A new frame recorder.
     */
    protected abstract FrameRecorder newRecorder();

    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();
        stopRecording();
    }

    @Override
    public void onReceivedFrame(Frame frame) {
        // Frames that arrive before start or after stop are dropped here rather than passed to the
        // recorder.
        if (mVideoRecorder != null && mVideoRecorder.isStarted()) {
            mVideoRecorder.onReceivedFrame(frame);
        }
    }

    @Override
    public void onRecordingStarted() {
        // The indicator animation is started or stopped only when the view is actually shown on
        // screen.
        if (mRecordIndicator.isShown()) {
            mRecordIndicator.start();
        }
    }

    @Override
    public void onRecordingError(ModuleError error) {
        if (mRecordIndicator.isShown()) {
            mRecordIndicator.stop();
        }
        // The error path resets the UI as a manual stop would, then reports the error.
        stopRecording();
        showError(error);
    }

    @Override
    public void onRecordingCompleted() {
        if (mRecordIndicator.isShown()) {
            mRecordIndicator.stop();
        }

        // The duration is read back from the written file rather than tracked while recording.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(getContext(), Uri.parse(mVideoRecorder.getPath()));
        String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            mmr.release();
        } catch (IOException e) {
        }
        // Converts milliseconds to whole seconds by truncating: a metadata value of "12900" gives
        // 12. The string must parse as a number, since parseLong throws on anything else.
        final long videoDuration = TimeUnit.MILLISECONDS.toSeconds(Long.parseLong(durationStr));

        if (mType == MediaType.VIDEO) {
            Analytics.postEvent("TakenVideo", new HashMap<String, String>() {
                {
                    put("VideoLength", String.format("%d", videoDuration));
                    put("ScreenView", "LiveScreen");
                }
            });
        } else if (mType == MediaType.TIME_LAPSE) {
            // Relies on the TIME_LAPSE module being a TimeLapseModule; the Bundle keys read below
            // are the ones getTimelapseState writes.
            final Bundle sequenceVariables = (Bundle)((TimeLapseModule)this).getTimelapseState();
            Analytics.postEvent("TakenSequence", new HashMap<String, String>() {
                {
                    put("SequenceLength", String.format("%d", videoDuration));
                    put("InitialDelay", String.format("%d", sequenceVariables.getInt("delay")));
                    put("FrameInterval", String.format("%d", sequenceVariables.getLong("interval")));
                    put("PlaybackRate", String.format("%d", sequenceVariables.getInt("rate")));
                    put("ScreenView", "LiveScreen");
                }
            });

        }

        // The file is registered after the analytics event, under the module's media type.
        registerMediaItem(Uri.parse(mVideoRecorder.getPath()), mType);

        runPeekAnimation();
    }

    @Override
    protected boolean checkStorageSpace() {
        return FileUtils.getAvailableMediaStorageSpace() >= MIN_STORAGE_REQUIRED;
    }
}
