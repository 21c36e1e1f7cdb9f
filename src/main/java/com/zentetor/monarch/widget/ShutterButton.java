package com.zentetor.monarch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The capture button. A click, which only an enabled button receives, is reported to every
 * registered listener.
 */
public class ShutterButton extends ImageView {

    private final List<OnShutterButtonListener> mListeners = new ArrayList<>();

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    /**
     * Adding a listener that is already registered does nothing, so it is told once per click.
     */
    public void addOnShutterButtonListener(OnShutterButtonListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeOnShutterButtonListener(OnShutterButtonListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        // A copy, since a listener may add or remove listeners (a module switch) while being told.
        for (OnShutterButtonListener listener : new ArrayList<>(mListeners)) {
            listener.onShutterButtonClick(this);
        }
        return handled;
    }

    public interface OnShutterButtonListener {
        void onShutterButtonClick(ShutterButton button);
    }
}
