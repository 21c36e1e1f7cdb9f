/*
 * Shows a blinking dot and an elapsed-time label while recording. start stores the start time,
 * starts the dot blinking and schedules TickRunnable, which redraws the label from that time and
 * reschedules itself every second. stop clears the schedule, resets the label and fades the dot
 * out. The started flag and start time are saved in the view state, so a restored indicator keeps
 * counting from the original start rather than from zero.
 */
package com.zentetor.monarch.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetor.monarch.R;

import java.util.concurrent.TimeUnit;

/**
 * A circle that animates alpha and a text indicating how much time has passed since
 * recording started.
 */
public final class RecordIndicator extends LinearLayout {
    private final TickRunnable mRunnable = new TickRunnable();
    private ObjectAnimator mDotAnimator;
    private View mDot;
    private TextView mLabel;
    private boolean mIsStarted = false;
    /**
     * Start time in wall-clock milliseconds; -1 while stopped.
     */
    private long mStartedMillis = -1;
    private Handler mTickHandler;

    public RecordIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.widget_recordindicator, this);
        mDot = findViewById(R.id.cameraDot);
        mDot.setAlpha(0);
        mLabel = (TextView) findViewById(R.id.recordingText);

        // Bound to the looper of the thread creating the view, so ticks run on that thread.
        mTickHandler = new Handler();

        // Fades the dot in over 500 ms and back out, endlessly, giving one blink per second.
        mDotAnimator = ObjectAnimator.ofFloat(mDot, View.ALPHA, 0, 1);
        mDotAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        mDotAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        mDotAnimator.setDuration(500);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isStarted", mIsStarted);
        bundle.putLong("startedMillis", mStartedMillis);
        bundle.putParcelable("super", superState);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        mIsStarted = bundle.getBoolean("isStarted");
        mStartedMillis = bundle.getLong("startedMillis");
        // The label is refreshed at once because the first tick comes only a second after start.
        if (mIsStarted) {
            invalidateLabel();
            start(mStartedMillis);
        }
    }

    public void start(long millis) {
        mIsStarted = true;
        mStartedMillis = millis;
        mTickHandler.postDelayed(mRunnable, 1000);

        mDotAnimator.start();
    }

    public void start() {
        start(System.currentTimeMillis());
    }

    public void stop() {
        mIsStarted = false;
        mStartedMillis = -1;
        // A null token removes every pending message on this handler, including the next tick.
        mTickHandler.removeCallbacksAndMessages(null);
        mLabel.setText(DateUtils.formatElapsedTime(0));

        mDotAnimator.cancel();
        mDot.animate().alpha(0).setDuration(500).start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A detached indicator is not shown again (a new one restores the saved state), so its
        // tick and blink end here.
        mTickHandler.removeCallbacks(mRunnable);
        mDotAnimator.cancel();
    }

    private void invalidateLabel() {
        long diff = System.currentTimeMillis() - mStartedMillis;
        // For example, a start 75,400 ms ago gives 75 seconds, shown as 01:15.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(diff); // 'diff' is in milliseconds
        mLabel.setText(DateUtils.formatElapsedTime(seconds));
    }

    class TickRunnable implements Runnable {
        @Override
        public void run() {
            invalidateLabel();
            // Reposts the same instance held in mRunnable, which is the one removeCallbacks in
            // onDetachedFromWindow matches.
            mTickHandler.postDelayed(mRunnable, 1000);
        }
    }
}
