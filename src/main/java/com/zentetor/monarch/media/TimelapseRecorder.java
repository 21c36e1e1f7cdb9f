package com.zentetor.monarch.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zentetor.flirone.sdk.device.Frame;

/**
 * Records one preview frame per interval, without audio, played back at a fixed frame rate.
 * Between two captures the FrameRecorder stays paused.
 */
public class TimelapseRecorder extends FrameRecorder {

    public interface TimelapseCallback {
        void onFrameCapture();
    }

    private final int mFrameRate;
    private final long mIntervalMillis;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TimelapseCallback mCallback;
    private boolean mWaiting;
    private long mNextCapture;

    private final Runnable mResume = new Runnable() {
        @Override
        public void run() {
            mWaiting = false;
            resume();
        }
    };

    public TimelapseRecorder(Context context, int frameRate, long intervalMillis) {
        super(context, VIDEO_WIDTH, VIDEO_HEIGHT, frameRate, false);
        mFrameRate = frameRate;
        mIntervalMillis = intervalMillis;
    }

    public void setCallback(TimelapseCallback callback) {
        mCallback = callback;
    }

    @Override
    public void init(String path) {
        super.init(path);
        setFixedFrameRate(true, mFrameRate);
    }

    @Override
    public void start() {
        // The first frame is kept as soon as one arrives.
        mWaiting = false;
        mNextCapture = SystemClock.uptimeMillis();
        resume();
        super.start();
    }

    @Override
    public void stop() {
        mHandler.removeCallbacks(mResume);
        super.stop();
    }

    @Override
    public void onReceivedFrame(Frame frame) {
        if (mWaiting || !isStarted()) {
            return;
        }
        super.onReceivedFrame(frame);
        // Paused until the next interval starts, counted from the start so that no delay adds up,
        // unless the frames came late.
        pause();
        mWaiting = true;
        mNextCapture = Math.max(mNextCapture + mIntervalMillis, SystemClock.uptimeMillis());
        mHandler.postAtTime(mResume, mNextCapture);
        if (mCallback != null) {
            mCallback.onFrameCapture();
        }
    }
}
