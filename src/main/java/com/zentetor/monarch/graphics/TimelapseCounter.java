/*
 * A Drawable that shows a countdown: a filled rounded square inside a stroked circle, plus an arc
 * that sweeps clockwise from the top over mInterval milliseconds. start() records the start time
 * and posts a Choreographer frame callback. Each frame, doFrame() invalidates the drawable and
 * posts itself again, so draw() keeps running until stop() removes the callback. Whenever draw()
 * finds the full interval has passed, it notifies the TimelapseCounterCallback and starts the next
 * sweep from zero. The pressed state switches the fill and arc colour.
 */
package com.zentetor.monarch.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Choreographer;

import com.zentetor.monarch.R;

public class TimelapseCounter extends Drawable implements Choreographer.FrameCallback {

    private final Paint mPaint = new Paint();
    private final Paint mCirclePaint = new Paint();

    private Choreographer mChoreographer;
    /**
     * Length of one full sweep in milliseconds. For example, 10000 gives 36 degrees per second.
     */
    private final long mInterval;
    private long mStartTime;
    private int mStrokeColor;
    private int mDefaultColor;
    private int mPressedColor;

    public interface TimelapseCounterCallback {
        void onCounterAnimationCompleted();
    }

    private TimelapseCounterCallback mCounterCallback;

    public TimelapseCounter(Context context, long interval, TimelapseCounterCallback callback) {
        mInterval = interval;
        mCounterCallback = callback;
        init(context);
    }

    private void init(Context context) {
        Resources resources = context.getResources();
        int size = resources.getDimensionPixelSize(R.dimen.timelapse_counter_size);
        // The square from the dimension resource is also what getIntrinsicWidth and
        // getIntrinsicHeight report, because both read the bounds.
        setBounds(0, 0, size, size);

        mPressedColor = resources.getColor(R.color.shutter_continuous_pressed);
        mDefaultColor = resources.getColor(R.color.timelapse_counter_fill);
        mStrokeColor = resources.getColor(R.color.timelapse_counter_stroke);
        mPaint.setColor(mDefaultColor);
        mCirclePaint.setColor(mStrokeColor);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(15);

        mChoreographer = Choreographer.getInstance();
    }

    public void start() {
        mStartTime = System.currentTimeMillis();
        // Removes any callback already posted before posting a new one, so calling start() twice
        // leaves only one callback per frame.
        stop();
        scheduleInvalidation();
    }

    private void scheduleInvalidation() {
        mChoreographer.postFrameCallback(this);
    }

    public void stop() {
        mChoreographer.removeFrameCallback(this);
    }

    @Override
    public boolean isStateful() {
        // Returning true lets the host pass pressed-state changes in, which draw() then reads
        // through hasState.
        return true;
    }

    @Override
    public int getIntrinsicHeight() {
        return getBounds().height();
    }

    @Override
    public int getIntrinsicWidth() {
        return getBounds().width();
    }

    @Override
    public void draw(Canvas canvas) {
        mPaint.setColor(hasState(android.R.attr.state_pressed) ? mPressedColor : mDefaultColor);
        Rect bounds = getBounds();
        RectF r = new RectF(bounds);
        // Insets by a quarter of the width on every side, leaving a centred square half the size.
        // With 200 px bounds this gives a 100×100 rect at (50,50).
        r.inset(bounds.width() / 4, bounds.width() / 4);
        canvas.drawRoundRect(r, 5, 5, mPaint);

        mCirclePaint.setColor(mStrokeColor);
        // The radius is the inner square's width, which is half the bounds. So the circle traces
        // the same outline as the arc drawn on the full bounds below.
        canvas.drawCircle(r.centerX(), r.centerY(), r.width(), mCirclePaint);

        long now = System.currentTimeMillis();
        long elapsedTime = now - mStartTime;
        // Converts elapsed time to degrees. With mInterval 10000 and 2500 ms elapsed, the sweep is
        // 90 degrees.
        float sweepAngle = (360f / mInterval) * elapsedTime;
        if (sweepAngle > 360f) {
            sweepAngle = 360f;
            // Completion is only detected when a frame is drawn. Resetting mStartTime makes the
            // next frame begin a fresh sweep.
            mCounterCallback.onCounterAnimationCompleted();
            mStartTime = now;
        }

        mCirclePaint.setColor(mPaint.getColor());
        canvas.drawArc(new RectF(bounds), 270, sweepAngle, false, mCirclePaint);
    }

    @Override
    public void setAlpha(int i) {
        mPaint.setAlpha(i);
        mCirclePaint.setAlpha(i);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        mCirclePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Scans the drawable's current state set linearly for the given attribute.
     */
    public boolean hasState(int state) {
        final int[] states = getState();
        for (int s : states) {
            if (s == state) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // Invalidate ourselves every frame
        invalidateSelf();
        // Re-posting on every frame keeps invalidation going until stop() removes this callback.
        scheduleInvalidation();
    }
}
