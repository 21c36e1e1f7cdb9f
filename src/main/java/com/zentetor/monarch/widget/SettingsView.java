package com.zentetor.monarch.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zentetor.monarch.animation.ViewAnimationUtils;

/**
 * The options overlay opened from the toolbar. Its option buttons are its children in the layout;
 * a line along its bottom edge takes the active mode's colour.
 */
public class SettingsView extends LinearLayout {

    private final Paint mLinePaint = new Paint();
    private final float mLineHeight;

    public SettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLineHeight = 2 * getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
    }

    public void setLineColor(int color) {
        mLinePaint.setColor(color);
        invalidate();
    }

    public void show() {
        ViewAnimationUtils.animateToVisible(this).start();
    }

    /**
     * Hides at once, so {@link #isShown()} is false when this returns.
     */
    public void hide() {
        ViewAnimationUtils.cancelAnimation(this);
        setVisibility(GONE);
        setAlpha(1f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, getHeight() - mLineHeight, getWidth(), getHeight(), mLinePaint);
    }
}
