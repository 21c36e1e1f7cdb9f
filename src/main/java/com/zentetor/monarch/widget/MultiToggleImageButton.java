package com.zentetor.monarch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zentetor.monarch.R;

/**
 * A button with a number of states that each click advances in turn, shown through the image
 * level (a level-list drawable). The timer button has one state per entry of
 * {@code R.array.timer_values}, since its state indexes that array; the others are off/on.
 */
public class MultiToggleImageButton extends ImageView {

    private StateChangeListener mListener;
    private int mState;

    public MultiToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setStateChangeListener(StateChangeListener listener) {
        mListener = listener;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        setState(state, true);
    }

    /**
     * @param notify whether the listener is told; false mirrors a state set elsewhere
     */
    public void setState(int state, boolean notify) {
        mState = state;
        setImageLevel(state);
        if (notify && mListener != null) {
            mListener.onStateChanged(this, state);
        }
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        setState((mState + 1) % getStateCount());
        return handled;
    }

    private int getStateCount() {
        return getId() == R.id.optionTimer
                ? getResources().getIntArray(R.array.timer_values).length : 2;
    }

    public interface StateChangeListener {
        void onStateChanged(View view, int state);
    }
}
