/*
 * Continuous video recording: the shutter toggles recording through RecordingModule, and each new
 * recorder writes to a fresh video file. The audio permission is requested from a shutter tap at
 * most once, and that tap then ends without recording; later taps record whether or not the
 * permission was granted. The record indicator is shown when a device connects, and is hidden and
 * stopped on stop or disconnect.
 */
package com.zentetor.monarch.camera;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.monarch.R;
import com.zentetor.monarch.animation.ViewAnimationUtils;
import com.zentetor.monarch.media.FrameRecorder;
import com.zentetor.monarch.provider.MediaContract;
import com.zentetor.monarch.provider.MediaContract.MediaType;
import com.zentetor.monarch.widget.RecordIndicator;

/**
 * Module for recording continuous video.
 */
public final class VideoModule extends RecordingModule
        implements FrameRecorder.RecordingListener {

    private RecordIndicator mRecordIndicator;

    /**
     * Set once a shutter tap has asked for the audio permission, so that a later tap records even
     * if the user denied it (then without sound).
     */
    private boolean mAudioRequested;

    public VideoModule() {
        super(MediaType.VIDEO);
    }

    @Override
    protected FrameRecorder newRecorder() {
        // Asks again if the permission is still missing, but builds the recorder regardless. The
        // request does not block, so this recording goes ahead without the answer. The cast
        // requires the context to be an Activity.
        int permissionCheck = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.RECORD_AUDIO);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            final int REQUEST_TO_RECORD_AUDIO = 1;
            ActivityCompat.requestPermissions(
                    (Activity) getContext(),
                    new String[]{ Manifest.permission.RECORD_AUDIO },
                    REQUEST_TO_RECORD_AUDIO);
        }
        FrameRecorder recorder = new FrameRecorder(getContext());
        recorder.init(MediaContract.newVideoFile(getContext()).getAbsolutePath());
        return recorder;
    }

    @Override
    void onLoadView(View root) {
        super.onLoadView(root);

        setShutterButtonAppearance(R.drawable.ic_shutter_video);

        mRecordIndicator = (RecordIndicator) root.findViewById(R.id.recordIndicator);
    }

    @Override
    void onModuleCreated() {
        // nothing to do here
    }

    @Override
    public void onStop() {
        super.onStop();

        // The indicator is hidden and stopped here and on disconnect, since RecordingModule stops
        // it only on completion or error.
        mRecordIndicator.setVisibility(View.INVISIBLE);
        mRecordIndicator.stop();
    }

    @Override
    public void onShutter() {
        if (isRecording()) {
            stopRecording();
        } else {
            int permissionCheck = ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.RECORD_AUDIO);
            // Example: the first tap without permission sets the flag, asks and returns. The next
            // tap skips this branch and records, even after a denial.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED && !mAudioRequested) {
                mAudioRequested = true;
                final int REQUEST_TO_RECORD_AUDIO = 1;
                ActivityCompat.requestPermissions(
                        (Activity) getContext(),
                        new String[]{ Manifest.permission.RECORD_AUDIO },
                        REQUEST_TO_RECORD_AUDIO);
                // The request returns at once: this tap only asks, and the user taps again once
                // it is answered.
                return;
            }
            startRecording();
        }
    }

    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();

        mRecordIndicator.setVisibility(View.INVISIBLE);
        mRecordIndicator.stop();
    }

    @Override
    public void onDeviceConnected(Device device) {
        super.onDeviceConnected(device);

        // Shown on every connect, whereas the time-lapse module checks a user setting first.
        ViewAnimationUtils.animateToVisible(mRecordIndicator).start();
    }
}
