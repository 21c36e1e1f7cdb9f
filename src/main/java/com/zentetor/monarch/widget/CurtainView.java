package com.zentetor.monarch.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Draws a top bitmap over a bottom bitmap, both stretched over the view. Dragging up or down pulls
 * a curtain that shows the bottom bitmap above the finger; at first the top bitmap fills the view.
 * A missing bitmap is not drawn, and taps still reach the click listener.
 */
public class CurtainView extends View {

    private Bitmap mTopBitmap;
    private Bitmap mBottomBitmap;
    /**
     * Fraction of the height, from the top, that shows the bottom bitmap.
     */
    private float mCurtain;
    private final int mTouchSlop;
    private float mDownY;
    private boolean mDragging;

    public CurtainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setTopBitmap(Bitmap bitmap) {
        mTopBitmap = bitmap;
        invalidate();
    }

    public Bitmap getTopBitmap() {
        return mTopBitmap;
    }

    public void setBottomBitmap(Bitmap bitmap) {
        mBottomBitmap = bitmap;
        invalidate();
    }

    public Bitmap getBottomBitmap() {
        return mBottomBitmap;
    }

    protected void drawTopBitmap(Canvas canvas) {
        canvas.drawBitmap(mTopBitmap, 0, 0, null);
    }

    protected void drawBottomBitmap(Canvas canvas) {
        canvas.drawBitmap(mBottomBitmap, 0, 0, null);
    }

    /**
     * Maps image pixels onto the view: x by viewWidth / imageWidth, y by viewHeight / imageHeight.
     */
    protected void concat(Canvas canvas, int imageWidth, int imageHeight) {
        canvas.scale((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
    }

    /**
     * Leaves the canvas in image coordinates, so subclasses draw over the image in its pixels.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap image = mTopBitmap != null ? mTopBitmap : mBottomBitmap;
        if (image == null) {
            return;
        }
        int split = mBottomBitmap == null ? 0
                : mTopBitmap == null ? getHeight() : Math.round(mCurtain * getHeight());
        if (split > 0) {
            canvas.save();
            canvas.clipRect(0, 0, getWidth(), split);
            concat(canvas, image.getWidth(), image.getHeight());
            drawBottomBitmap(canvas);
            canvas.restore();
        }
        if (mTopBitmap != null) {
            canvas.save();
            canvas.clipRect(0, split, getWidth(), getHeight());
            concat(canvas, image.getWidth(), image.getHeight());
            drawTopBitmap(canvas);
            canvas.restore();
        }
        concat(canvas, image.getWidth(), image.getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTopBitmap == null || mBottomBitmap == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(event.getY() - mDownY) > mTouchSlop) {
                    // From here on the gesture is a drag: the pending click is cancelled.
                    mDragging = true;
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mDragging) {
                    mCurtain = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    return true;
                }
                break;
        }
        super.onTouchEvent(event);
        return true;
    }
}
