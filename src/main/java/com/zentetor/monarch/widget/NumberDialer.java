/*
 * Wires each enabled child of this grid as a number key, and hides or reveals the keys by sliding
 * them vertically. onFinishInflate collects the enabled children in order into mNumbers, and
 * onClick, show and hide all read that map. A click reports the key's position plus one to the
 * listener. hide pushes every key down, and show animates them back to their laid-out place.
 */
package com.zentetor.monarch.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridLayout;

import com.zentetor.monarch.animation.Gusterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Numbers can be moved out of view with {@link NumberDialer#hide}.
 * Show them in an animation by calling {@link NumberDialer#show}
 */
public class NumberDialer extends GridLayout implements View.OnClickListener {
    private NumberChangeListener mListener;
    /**
     * Keys are stored under consecutive indices, so disabled children leave no gaps: with the
     * second child disabled, the third child gets index 1 and reports 2.
     */
    private SparseArray<View> mNumbers = new SparseArray<>();
    private int mTheoreticalHeight;

    public NumberDialer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        for (int i = 0; i < getChildCount(); i++) {
            View number = getChildAt(i);

            // ignore disabled children
            if (!number.isEnabled()) {
                continue;
            }

            number.setOnClickListener(this);
            mNumbers.put(mNumbers.size(), number);
        }

        // This is the drop distance hide falls back on before the grid has a height. With 4 rows
        // it is 121 dp, converted to pixels for the screen density.
        mTheoreticalHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getRowCount() * 30 + 1, getContext().getResources().getDisplayMetrics());
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onNumberPressed(mNumbers.indexOfValue(v) + 1);
        }
    }

    public void setNumberChangeListener(NumberChangeListener l) {
        mListener = l;
    }

    public void show() {
        List<Animator> animatorList = new ArrayList<>();

        for (int i = 0; i < mNumbers.size(); i++) {
            View number = mNumbers.get(i);

            ObjectAnimator animator = ObjectAnimator.ofFloat(number, View.TRANSLATION_Y, number.getTranslationY(), 0);
            // Keys start 25 ms apart, so with 10 keys the last one starts at 225 ms and, running
            // 250 ms, ends at 475 ms.
            animator.setStartDelay(i * 25);
            animatorList.add(animator);
        }

        AnimatorSet set = new AnimatorSet();
        set.playTogether(animatorList);
        set.setDuration(250);
        set.setInterpolator(Gusterpolator.INSTANCE);
        set.start();
    }

    public void hide() {
        for (int i = 0; i < mNumbers.size(); i++) {
            View number = mNumbers.get(i);
            number.setTranslationY(getHeight() == 0 ? mTheoreticalHeight : getHeight());
        }
    }

    public interface NumberChangeListener {
        void onNumberPressed(int number);
    }
}
