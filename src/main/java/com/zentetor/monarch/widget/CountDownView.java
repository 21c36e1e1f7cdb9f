package com.zentetor.monarch.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zentetor.monarch.utils.SoundsManager;

/**
 * Shows the seconds left before a capture, one tick a second on the main thread, then hides and
 * tells its listener that the countdown finished.
 */
public class CountDownView extends TextView {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };
    private OnCountDownStatusListener mListener;
    private boolean mCountingDown;
    private int mSecondsLeft;
    /**
     * Uptime of the next tick; ticks are a second apart from the start, however late one runs.
     */
    private long mNextTick;

    public CountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCountDownStatusListener(OnCountDownStatusListener listener) {
        mListener = listener;
    }

    public boolean isCountingDown() {
        return mCountingDown;
    }

    /**
     * Starts again from {@code seconds} if a countdown is running. The first tick is posted, so a
     * listener set right after this call is the one told when it finishes.
     */
    public void startCountDown(int seconds) {
        mHandler.removeCallbacks(mTick);
        mSecondsLeft = seconds;
        mCountingDown = true;
        mNextTick = SystemClock.uptimeMillis();
        mHandler.post(mTick);
    }

    /**
     * Hides the countdown without telling the listener; does nothing when none is running.
     */
    public void cancelCountDown() {
        mHandler.removeCallbacks(mTick);
        if (mCountingDown) {
            mCountingDown = false;
            setVisibility(GONE);
        }
    }

    private void tick() {
        if (mSecondsLeft <= 0) {
            mCountingDown = false;
            setVisibility(GONE);
            if (mListener != null) {
                mListener.onCountDownFinished();
            }
            return;
        }
        setText(String.valueOf(mSecondsLeft));
        setVisibility(VISIBLE);
        SoundsManager.getInstance(getContext()).playSound(mSecondsLeft == 1
                ? SoundsManager.SoundType.TIMER_DONE : SoundsManager.SoundType.TIMER_TICK);
        mSecondsLeft--;
        mNextTick += 1000;
        mHandler.postAtTime(mTick, mNextTick);
    }

    public interface OnCountDownStatusListener {
        void onCountDownFinished();
    }
}
