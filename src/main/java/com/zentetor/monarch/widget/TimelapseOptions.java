/*
 * Edits the time-lapse module's start delay, interval and frame rate. Tapping a row moves the
 * single number pad directly below it, and each digit typed is sent to the module at once, after
 * which all rows are re-read from it. The indicator switch writes straight through to the module.
 * attachModule must run before any refresh or click, since both call the module with no null
 * check. Hiding is animated, and mHiding lets callers treat a panel on its way out as hidden.
 */
package com.zentetor.monarch.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetor.monarch.R;
import com.zentetor.monarch.animation.ViewAnimationUtils;
import com.zentetor.monarch.camera.TimeLapseModule;

/**
 * The time-lapse settings panel: start delay, interval and frame rate, each a row that expands a
 * number pad below it, and the record indicator switch. Every change goes straight to the attached
 * module. Hidden at first.
 */
public class TimelapseOptions extends LinearLayout
        implements View.OnClickListener, NumberDialer.NumberChangeListener {

    /**
     * Digits typed into one value; a further digit starts the value over.
     */
    private static final int MAX_VALUE = 99;

    private final TextView mDelay;
    private final TextView mInterval;
    private final TextView mFrameRate;
    private final CompoundButton mIndicator;
    private final NumberDialer mDialer;

    private TimeLapseModule mModule;
    /**
     * The row whose pad is open, or null when every row is collapsed.
     */
    private TextView mExpanded;
    /**
     * The number typed since the current row expanded, -1 before its first digit.
     */
    private int mTyped;
    /**
     * True only while the hide animation runs, so isHidingOrHidden reports hidden during it.
     */
    private boolean mHiding;

    public TimelapseOptions(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.widget_timelapse_options, this);
        mDelay = (TextView) findViewById(R.id.timelapseDelay);
        mInterval = (TextView) findViewById(R.id.timelapseInterval);
        mFrameRate = (TextView) findViewById(R.id.timelapseFrameRate);
        mIndicator = (CompoundButton) findViewById(R.id.timelapseIndicator);
        mDialer = (NumberDialer) findViewById(R.id.timelapseDialer);

        mDelay.setOnClickListener(this);
        mInterval.setOnClickListener(this);
        mFrameRate.setOnClickListener(this);
        mIndicator.setOnClickListener(this);
        mDialer.setNumberChangeListener(this);
        mDialer.setVisibility(GONE);
        setVisibility(GONE);
    }

    public void attachModule(TimeLapseModule module) {
        mModule = module;
        refreshSettings();
    }

    /**
     * Shows the module's current values.
     */
    public void refreshSettings() {
        mDelay.setText(getResources().getString(R.string.timelapse_delay, mModule.getInitialDelay()));
        // The module holds the interval in milliseconds; integer division shows whole seconds, so
        // 2500 is shown as 2.
        mInterval.setText(getResources().getString(R.string.timelapse_interval, mModule.getInterval() / 1000));
        mFrameRate.setText(getResources().getString(R.string.timelapse_frame_rate, mModule.getFrameRate()));
        mIndicator.setChecked(mModule.isShowingIndicator());
    }

    public boolean isHidingOrHidden() {
        return mHiding || getVisibility() != VISIBLE;
    }

    public boolean isExpanded() {
        return mExpanded != null;
    }

    public void collapseCurrent() {
        mExpanded = null;
        mDialer.setVisibility(GONE);
    }

    public void animateVisible() {
        ViewAnimationUtils.animateToVisible(this).start();
        mHiding = false;
    }

    /**
     * Does nothing when hidden or already hiding.
     */
    public void animateHidden() {
        if (isHidingOrHidden()) {
            return;
        }
        // The pad closes at once rather than animating out with the panel.
        collapseCurrent();
        mHiding = true;
        ValueAnimator animator = ViewAnimationUtils.animateToGone(this);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mHiding = false;
            }
        });
        animator.start();
    }

    @Override
    public void onClick(View v) {
        if (v == mIndicator) {
            // The switch has already toggled when its click listener runs, so isChecked is the new
            // value.
            mModule.showIndicator(mIndicator.isChecked());
        } else if (v == mExpanded) {
            collapseCurrent();
        } else {
            mExpanded = (TextView) v;
            mTyped = -1;
            // Removing the pad first and only then taking v's index keeps the pad right below v,
            // even when the pad sat above v and shifted its index.
            removeView(mDialer);
            addView(mDialer, indexOfChild(v) + 1);
            mDialer.setVisibility(VISIBLE);
            mDialer.hide();
            mDialer.show();
        }
    }

    /**
     * The pad's keys run 1..9 then 0, so the tenth key is the digit 0.
     */
    @Override
    public void onNumberPressed(int number) {
        int digit = number % 10;
        // Example on a freshly expanded row: 3 gives 3, then 7 gives 37, then 5 would make 375 >
        // 99, so the value starts over at 5.
        mTyped = mTyped < 0 || mTyped * 10 + digit > MAX_VALUE ? digit : mTyped * 10 + digit;
        if (mExpanded == mDelay) {
            mModule.setInitialDelay(mTyped);
        } else if (mExpanded == mInterval) {
            // A typed 0 is raised to one second, and 12 becomes 12000 ms; the delay above keeps 0,
            // and the frame rate below is also at least 1.
            mModule.setInterval(Math.max(1, mTyped) * 1000L);
        } else if (mExpanded == mFrameRate) {
            mModule.setFrameRate(Math.max(1, mTyped));
        }
        refreshSettings();
    }
}
