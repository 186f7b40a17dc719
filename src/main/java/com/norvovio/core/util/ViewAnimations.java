package com.norvovio.core.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Small view animations. The property animations go through view.animate(), which returns the
 * same animator every time: each one sets its own listener (or none) before it starts, so an end
 * listener of an earlier run does not fire for a later one.
 */
public class ViewAnimations {

    private static final long ZOOM_DURATION = 200L;

    private ViewAnimations() {
    }

    /**
     * Shows the view and scales it up to full size. A view that was not visible starts from
     * scale 0; a visible one grows from its current scale.
     */
    public static void zoomIn(View view) {
        if (view == null) {
            return;
        }
        if (view.getVisibility() != View.VISIBLE) {
            view.setScaleX(0f);
            view.setScaleY(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate()
                .setListener(null)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(ZOOM_DURATION);
    }

    /**
     * Scales the view down to nothing and then makes it GONE. A zoomIn started before the end
     * cancels this, and the view then stays visible.
     */
    public static void zoomOut(View view) {
        if (view == null) {
            return;
        }
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        view.animate()
                .setListener(new VisibilityEndListener(view, View.GONE))
                .scaleX(0f)
                .scaleY(0f)
                .setDuration(ZOOM_DURATION);
    }

    /**
     * Animates the view's layout height from fromHeight to toHeight over durationMs. The listener
     * gets the animation's start and end; the view's getAnimation() is this animation while it
     * runs, so it can be cancelled.
     */
    public static void animateSize(final View view, final int fromHeight, final int toHeight,
            int durationMs, Animation.AnimationListener listener) {
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if (params != null) {
                    params.height = fromHeight + Math.round((toHeight - fromHeight) * interpolatedTime);
                    view.setLayoutParams(params);
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(durationMs);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    /**
     * Sets the view's visibility when the animation ends. A cancelled animation leaves the
     * visibility alone, so whatever replaced it decides.
     */
    public static class VisibilityEndListener extends AnimatorListenerAdapter {
        private final View view;
        private final int visibility;
        private boolean cancelled;

        public VisibilityEndListener(View view, int visibility) {
            this.view = view;
            this.visibility = visibility;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            cancelled = false;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            cancelled = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (!cancelled) {
                view.setVisibility(visibility);
            }
        }
    }
}
