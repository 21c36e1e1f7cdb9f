package com.zentetor.monarch.animation;

import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/**
 * The ease-in/ease-out curve of the camera UI's animations: a quick start that slows down gently
 * towards the end.
 */
public final class Gusterpolator implements Interpolator {

    public static final Gusterpolator INSTANCE = new Gusterpolator();

    private final Interpolator mCurve = new PathInterpolator(0.4f, 0f, 0.2f, 1f);

    private Gusterpolator() {
    }

    @Override
    public float getInterpolation(float input) {
        return mCurve.getInterpolation(input);
    }
}
