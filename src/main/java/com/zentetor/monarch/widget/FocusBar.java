/*
 * Shows a draggable bar that sets the connected camera's focus distance, laid out horizontally or
 * vertically depending on which side of the view is longer. Touches become a fraction along the
 * bar, which trackTouchEvent maps through a hyperbola to a focus value; setFocus clamps it, sends
 * it to the device and to the listener, and invalidates. onDraw inverts the same hyperbola to
 * place the thumb from mFocus. Device callbacks, registered while the view is attached, store the
 * device and enable or disable the bar; without a device, setFocus still moves the thumb but sends
 * nothing.
 */
package com.zentetor.monarch.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.FlirOne;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.monarch.R;

/**
 * A seek style ui element for the device focus distance.
 */
public class FocusBar extends View implements DeviceCallback {
    /**
     * Its intrinsic width fixes the bar thickness and the end insets, and its square bounds use
     * half that width on both axes.
     */
    private Drawable mThumb;
    // focus unitless representation (0 - FOCUS_DISTANCE)
    private int mFocus = 1500;

    /**
     * One paint is shared by both rectangles, with its colour switched between draws.
     */
    private final Paint mFocusPaint = new Paint();

    /**
     * The track ends are inset by this so the thumb stays inside the view at 0 and at 1.
     */
    private final int mThumbOffset;

    /**
     * mFillRect is the whole track; mFocusRect copies it and has its end edge moved to the thumb
     * on each draw.
     */
    private final RectF mFillRect = new RectF();
    private final RectF mFocusRect = new RectF();

    private final int mFillColor;
    private final int mFocusColor;

    /**
     * Passed to the listener as fromUser, so only changes made while a touch is tracked count as
     * user changes.
     */
    private boolean mIsDragging;

    private Device mDevice;

    /**
     * The device value in thousandths runs from 100 to 3000, while mFocus stores it less
     * MIN_FOCUS.
     */
    private static final int MIN_FOCUS = 100;
    public static final int MAX_FOCUS = 3000;
    public static final int FOCUS_DISTANCE = MAX_FOCUS - MIN_FOCUS; // 2900

    public interface FocusChangeListener {
        void onFocusChanged(float distance, boolean fromUser);
    }

    private FocusChangeListener mFocusChangeListener;

    public void setFocusChangeListener(FocusChangeListener f) {
        mFocusChangeListener = f;
    }

    /**
     * Set the touched focus level given a unitless focus representation
     *
     * @param focus unitless value, clamped to a range between 0-FOCUS_DISTANCE
     */
    public void setFocus(int focus) {
        // Example: 1500 gives a distance of 1.6 and any negative input gives 0.1; the range sent
        // is 0.1 to 3.0.
        mFocus = Math.max(0, Math.min(FOCUS_DISTANCE, focus));
        if (mDevice != null) {
            // Add MIN_FOCUS so it falls into range for the Device
            float distance = (float) (mFocus + MIN_FOCUS) / 1000;
            mDevice.setFocusDistance(distance);
            // The listener is called only when a device is connected.
            if (mFocusChangeListener != null) {
                mFocusChangeListener.onFocusChanged(distance, mIsDragging);
            }
        }
        invalidate();
    }

    public FocusBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = context.getResources();
        mThumb = res.getDrawable(R.drawable.thumb_focus);
        mFocusPaint.setStyle(Paint.Style.FILL);
        // The track thickness is a quarter of the thumb width.
        mFocusPaint.setStrokeWidth(mThumb.getIntrinsicWidth() / 4);

        mFocusColor = res.getColor(R.color.focusbar_focus);
        mFillColor = res.getColor(R.color.focusbar_fill);

        mThumbOffset = mThumb.getIntrinsicWidth() / 2;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Layout editors have no camera, so device callbacks are registered only at run time.
        if (!isInEditMode()) {
            FlirOne.registerDeviceCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (!isInEditMode()) {
            FlirOne.unregisterDeviceCallback(this);
        }
    }

    @Override
    public void onDeviceConnected(Device device) {
        // Example: a device distance of 1.6 gives mFocus = 1500; this value is not clamped the way
        // setFocus clamps.
        mDevice = device;
        // Subtract MIN_FOCUS so it falls into unitless range
        mFocus = (int) (mDevice.getFocusDistance() * 1000) - MIN_FOCUS;
        setEnabled(true);
    }

    @Override
    public void onDeviceDisconnected() {
        mDevice = null;
        setEnabled(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // A taller-than-wide spec is treated as a vertical bar and sized around the thumb plus
        // padding, and the other orientation likewise; resolveSize then lets the parent's spec
        // have the final say.
        if (width < height) {
            width = Math.max(mThumb.getIntrinsicWidth() + getPaddingLeft() + getPaddingRight(), width);
            height = Math.min(mThumb.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom(), height);
        } else {
            width = Math.min(mThumb.getIntrinsicWidth() + getPaddingLeft() + getPaddingRight(), width);
            height = Math.max(mThumb.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom(), height);
        }

        int resolvedWidth = View.resolveSize(width, widthMeasureSpec);
        int resolvedHeight = View.resolveSize(height, heightMeasureSpec);

        setMeasuredDimension(resolvedWidth, resolvedHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar, meaning no device, declines the whole gesture.
        if (!isEnabled()) {
            return false;
        }

        // Each press claims the drag so a scrolling parent cannot steal the gesture.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onStartTrackingTouch();
                trackTouchEvent(event);
                attemptClaimDrag();
                break;

            case MotionEvent.ACTION_MOVE:
                if (mIsDragging) {
                    trackTouchEvent(event);
                } else {
                    onStartTrackingTouch();
                    trackTouchEvent(event);
                    attemptClaimDrag();
                }
                break;

            // A drag ends before the final track, so the last value is reported with fromUser
            // false; a tap runs the track while tracking and reports true.
            case MotionEvent.ACTION_UP:
                if (mIsDragging) {
                    onStopTrackingTouch();
                    trackTouchEvent(event);
                } else {
                    // Touch up when we never crossed the touch slop threshold
                    // should be interpreted as a tap-seek to that location.
                    onStartTrackingTouch();
                    trackTouchEvent(event);
                    onStopTrackingTouch();
                }
                invalidate();
                break;

            // A cancel ends tracking without moving the focus.
            case MotionEvent.ACTION_CANCEL:
                if (mIsDragging) {
                    onStopTrackingTouch();
                }
                invalidate();
                break;
        }
        return true;
    }

    private void onStopTrackingTouch() {
        mIsDragging = false;
        setPressed(false);
    }

    private void onStartTrackingTouch() {
        mIsDragging = true;
        setPressed(true);
    }

    private void attemptClaimDrag() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Orientation is read from the track rectangle, whose long side runs along the bar; touches
     * beyond either end clamp the fraction to 0 or 1.
     */
    private void trackTouchEvent(MotionEvent event) {
        final int touchX = (int) event.getX();
        final int touchY = (int) event.getY();

        double scale;

        // Wide
        if (mFillRect.width() > mFillRect.height()) {
            if (touchX < mFillRect.left) {
                scale = 0.0;
            } else if (touchX > mFillRect.right) {
                scale = 1.0;
            } else {
                scale = (touchX - mFillRect.left) / mFillRect.width();
            }
            // Tall
        } else {
            if (touchY < mFillRect.top) {
                scale = 0.0;
            } else if (touchY > mFillRect.bottom) {
                scale = 1.0;
            } else {
                scale = (touchY - mFillRect.top) / mFillRect.height();
            }
        }

        // Hyperbolic mapping from bar fraction to the device focus in thousandths: 0 gives 100,
        // 0.5 gives about 193, 1 gives 3000. setFocus takes it less MIN_FOCUS, as 0..2900. Most of
        // the bar covers low values.
        double focus = ((1 / (0.01 + (-0.009666666666666667)*scale)));
        setFocus((int) focus - MIN_FOCUS);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The track is a thin strip centred across the bar and inset at each end by padding and
        // half the thumb.
        super.onSizeChanged(w, h, oldw, oldh);

        float width = mFocusPaint.getStrokeWidth() / 2;

        if (w > h) {
            int centerY = h / 2;
            mFillRect.set(
                    mThumbOffset + getPaddingLeft(),
                    centerY - width,
                    w - (getPaddingRight() + mThumbOffset),
                    centerY + width);
        } else {
            int centerX = w / 2;
            mFillRect.set(
                    centerX - width,
                    getPaddingTop() + mThumbOffset,
                    centerX + width,
                    h - (getPaddingBottom() + mThumbOffset));
        }

        mFocusRect.set(mFillRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int h = getHeight();
        final int w = getWidth();

        double scale = 0.0;
        // Inverse of the touch mapping, on the device focus in thousandths (mFocus + MIN_FOCUS);
        // focus 0 is drawn at the start. Example: 1500 gives about 0.969.
        if (mFocus != 0) {
            scale = ((1 / (double) (mFocus + MIN_FOCUS)) - 0.01) / (-0.009666666666666667);
        }

        // Wide
        if (w > h) {
            // The focus rectangle ends at the thumb, so it covers the part of the track from the
            // start to the current focus.
            mFocusRect.right = mFillRect.left + ((float) scale * mFillRect.width());
            mThumb.setBounds((int) mFocusRect.right - mThumbOffset,
                    (int) mFocusRect.centerY() - mThumbOffset,
                    (int) mFocusRect.right + mThumbOffset,
                    (int) mFocusRect.centerY() + mThumbOffset);
        // Tall
        } else {
            mFocusRect.bottom = mFillRect.top + ((float) scale * mFillRect.height());

            mThumb.setBounds((int) mFocusRect.centerX() - mThumbOffset,
                    (int) mFocusRect.bottom - mThumbOffset,
                    (int) mFocusRect.centerX() + mThumbOffset,
                    (int) mFocusRect.bottom + mThumbOffset);
        }

        // The full track is drawn first and the focus part over it, then the thumb on top.
        mFocusPaint.setColor(mFillColor);
        canvas.drawRect(mFillRect, mFocusPaint);

        mFocusPaint.setColor(mFocusColor);
        canvas.drawRect(mFocusRect, mFocusPaint);

        mThumb.draw(canvas);
    }
}
