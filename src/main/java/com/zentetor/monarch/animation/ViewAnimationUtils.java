/*
 * Creates 250 ms alpha fades that hide or show a view, and tracks one running fade per view in a
 * shared map. Each factory first cancels the view's tracked fade, then returns an unstarted
 * animator that the caller must start. Only on start does the animator end any tracked predecessor
 * and register itself, so a new fade cuts off an old one instead of both driving alpha.
 */
package com.zentetor.monarch.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public final class ViewAnimationUtils {

    public static final long DEFAULT_ANIMATION_TIME = 250L;

    /**
     * Weak keys let a view that is no longer referenced elsewhere be collected without its entry
     * keeping it alive. Entries are removed when a fade ends.
     */
    public static final Map<View, ValueAnimator> mAnimatorMap = new WeakHashMap<>();

    public static void cancelAnimation(View view) {
        ValueAnimator animator = mAnimatorMap.get(view);
        if (animator != null) {
            animator.cancel();
        }
    }

    public static ValueAnimator animateToInvisible(final View view) {
        cancelAnimation(view);
        final ValueAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0.f);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                ValueAnimator prevAnimation = mAnimatorMap.get(view);
                if (prevAnimation != null) {
                    // Ending the predecessor runs its onAnimationEnd, which removes the view's
                    // entry. The put below must therefore come after end(), or the new animator
                    // would be dropped from the map.
                    prevAnimation.end();
                }
                mAnimatorMap.put(view, animator);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.INVISIBLE);
                // Alpha is restored to 1 once the view is hidden, so a later
                // setVisibility(VISIBLE) or animateToVisible does not reveal a fully transparent
                // view.
                view.setAlpha(1.f);
                mAnimatorMap.remove(view);
            }
        });
        animator.setDuration(DEFAULT_ANIMATION_TIME);

        return animator;
    }

    public static ValueAnimator animateToGone(final View view) {
        cancelAnimation(view);
        final ValueAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0.f);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                ValueAnimator prevAnimation = mAnimatorMap.get(view);
                if (prevAnimation != null) {
                    prevAnimation.end();
                }
                mAnimatorMap.put(view, animator);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                view.setAlpha(1.f);
                mAnimatorMap.remove(view);
            }
        });
        animator.setDuration(DEFAULT_ANIMATION_TIME);

        return animator;
    }

    public static ValueAnimator animateToVisible(final View view) {
        cancelAnimation(view);
        // A view that is not shown is made visible at alpha 0 so the fade starts from transparent.
        // A view already shown fades from its current alpha, e.g. from 0.4 up to 1.
        if (!view.isShown()) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(0.f);
        }
        final ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 1.f);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                ValueAnimator prevAnimation = mAnimatorMap.get(view);
                if (prevAnimation != null) {
                    prevAnimation.end();
                }
                mAnimatorMap.put(view, animator);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                mAnimatorMap.remove(view);
            }
        });
        animator.setDuration(DEFAULT_ANIMATION_TIME);

        return animator;
    }
}
