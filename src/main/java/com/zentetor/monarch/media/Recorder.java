/*
 * A contract for a sink that encodes pushed bitmaps into a recording and reports start, error and
 * completion through RecorderCallback. FrameRecorder sets the callback, starts it, and feeds it
 * frames while isRecording() is true.
 */
package com.zentetor.monarch.media;

import android.graphics.Bitmap;

import com.zentetor.monarch.camera.ModuleError;

public interface Recorder {

    int AUDIO_SAMPLE_RATE_HZ = 44100;

    void setCallback(RecorderCallback callback);

    void start();

    void stop();

    boolean isRecording();

    void addBitmap(Bitmap bitmap);

    interface RecorderCallback {

        void onRecorderStarted();

        void onRecorderError(ModuleError error);

        void onRecorderCompleted();
    }

    /**
     * Implementations receive a flag and a rate value to switch fixed-rate output on or off.
     */
    void setFixedFrameRate(boolean isFixedFrameRate, double value);

}
