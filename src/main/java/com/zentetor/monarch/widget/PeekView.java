/*
 * Looks up the newest indexed media path through the provider's latest URI and loads that image
 * into this view. It then plays an alpha animation that shows the image, holds it for a second and
 * hides it again. Each new call cancels the previous animation first.
 */
package com.zentetor.monarch.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zentetor.monarch.graphics.ImageLoader;
import com.zentetor.monarch.provider.MediaContract;

/**
 * Briefly shows the newest captured item after a capture, then hides again.
 */
public class PeekView extends ImageView {

    private static final long FADE_DURATION = 200;
    private static final long PEEK_DURATION = 1000;

    private ImageLoader mImageLoader;
    private AnimatorSet mAnimator;

    public PeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads the newest item and shows it for about a second, fading in and out when
     * {@code animate} is set.
     */
    public void startPeekAnimation(boolean animate) {
        String path = null;
        // At most one row comes back; a null cursor or an empty index leaves path null, and
        // nothing is shown.
        Cursor cursor = getContext().getContentResolver().query(MediaContract.buildLatestMediaUri(),
                new String[]{"path"}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        if (path == null) {
            return;
        }
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(getContext(), 1);
        }
        mImageLoader.loadImage(path, this, getWidth(), getHeight());

        if (mAnimator != null) {
            // Cancelling runs the old end listener, which sets GONE; the VISIBLE set below comes
            // after it, so the new peek stays on screen.
            mAnimator.cancel();
        }
        // With animate the view shows for 200 + 1000 + 200 = 1400 ms; without it the alpha jumps,
        // and the peek lasts the 1000 ms start delay.
        long fade = animate ? FADE_DURATION : 0;
        ObjectAnimator in = ObjectAnimator.ofFloat(this, ALPHA, 0f, 1f).setDuration(fade);
        ObjectAnimator out = ObjectAnimator.ofFloat(this, ALPHA, 1f, 0f).setDuration(fade);
        out.setStartDelay(PEEK_DURATION);
        mAnimator = new AnimatorSet();
        mAnimator.playSequentially(in, out);
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(GONE);
                setAlpha(1f);
            }
        });
        setVisibility(VISIBLE);
        mAnimator.start();
    }
}
