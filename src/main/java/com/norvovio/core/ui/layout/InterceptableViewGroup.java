package com.norvovio.core.ui.layout;

import android.view.MotionEvent;

/**
 * An interface that ViewGroups with touch handling can support. See {@link
 * com.norvovio.core.ui.layout.InterceptableLinearLayout} for an implementation.
 */
public interface InterceptableViewGroup {

    /**
     * InterceptableLinearLayout calls consumeTouch from onTouchEvent and interceptTouch from
     * onInterceptTouchEvent. It checks isInterceptLocked on every child request to disallow
     * interception.
     */
    public interface OnInterceptTouchListener {

        /**
         * Allows clients to steal touch events.
         *
         * @return True if the event is to be consumed.
         */
        public abstract boolean consumeTouch(MotionEvent motionEvent);

        /**
         * Allows clients to intercept touch events before the children get them.
         *
         * @return True if the event is to be intercepted.
         */
        public abstract boolean interceptTouch(MotionEvent motionEvent);

        /**
         * Indicates that requests from children to disallow intercepts are to be ignored.
         */
        public abstract boolean isInterceptLocked();
    }
}
