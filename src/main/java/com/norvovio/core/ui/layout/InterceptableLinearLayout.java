/*
 * Gives an attached listener the first say over touches. The listener may intercept events before
 * children see them, consume events this layout receives, and lock interception so children cannot
 * turn it off. Without a listener the layout behaves as a plain LinearLayout.
 */
package com.norvovio.core.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A linear layout that lets a listener consume or intercept its touch events
 * and lock interception against child requests.
 */
public class InterceptableLinearLayout extends LinearLayout implements InterceptableViewGroup {

    private OnInterceptTouchListener interceptListener;

    public InterceptableLinearLayout(Context context) {
        super(context);
    }

    public InterceptableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnInterceptTouchListener(OnInterceptTouchListener listener) {
        interceptListener = listener;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // While interception is locked, children's disallow requests are dropped, so this layout
        // can keep intercepting a gesture a child tried to claim.
        if (interceptListener == null || !interceptListener.isInterceptLocked()) {
            super.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = interceptListener != null && interceptListener.consumeTouch(event);
        // Falls back to normal LinearLayout handling only when the listener declines the event.
        return !handled ? super.onTouchEvent(event) : handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercepted =
                interceptListener != null && interceptListener.interceptTouch(event);
        return !intercepted ? super.onInterceptTouchEvent(event) : intercepted;
    }

}
