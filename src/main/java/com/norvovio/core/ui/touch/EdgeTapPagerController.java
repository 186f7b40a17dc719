/*
 * Turns a ViewPager's page on a tap near its left or right edge and performs a click on a tap in
 * the middle. One inner object serves as both the pager's touch listener and the GestureDetector's
 * callback. Each touch goes to the detector, onSingleTapUp records which zone was hit, and onTouch
 * then acts on that zone.
 */
package com.norvovio.core.ui.touch;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.norvovio.core.util.CoreUtils;

/**
 * Turns the pager's page when the user taps near its left or right edge.
 * Set via 'setPager'.
 */
public class EdgeTapPagerController {
    private GestureDetector gestureDetector;

    private EdgeTapListener tapListener = new EdgeTapListener();
    private ViewPager pager;

    public EdgeTapPagerController(Context context) {
        gestureDetector = new GestureDetector(context, tapListener);
    }

    /**
     * The previous pager's touch listener is cleared first, so that pager no longer routes touches
     * here.
     */
    public void setPager(ViewPager pager) {
        if (this.pager != null) {
            this.pager.setOnTouchListener(null);
        }
        this.pager = pager;
        if (this.pager != null) {
            this.pager.setOnTouchListener(tapListener);
        }
    }

    private class EdgeTapListener extends GestureDetector.SimpleOnGestureListener
            implements View.OnTouchListener {

        private int tapZone;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (!(view instanceof ViewPager)) {
                // nothing is done for other views
            }
            // The detector reports true only for the event on which onSingleTapUp returned true,
            // so tapZone is fresh here. Other events return false, and the pager scrolls normally.
            if (gestureDetector.onTouchEvent(motionEvent)) {
                if (tapZone == 0) {
                    view.performClick();
                } else {
                    turnPage();
                }
                return true;
            }
            return false;
        }

        private void turnPage() {
            int currentItem = pager.getCurrentItem();
            currentItem =
                    CoreUtils.clamp(0, pager.getAdapter().getCount() - 1, currentItem + tapZone);
            pager.setCurrentItem(currentItem);
        }

        /**
         * Records whether the tap hit the left or right 20% of the pager's width, or the middle.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            int x = (int) e.getX();
            int width = pager.getMeasuredWidth();
            // A width of 1000 puts the edges at 200 and 800, so x = 200 counts as left and x = 800
            // counts as right.
            int left = (int) (width * 0.2f);
            int right = width - left;
            if (x <= left) {
                tapZone = -1;
            } else if (x >= right) {
                tapZone = 1;
            } else {
                tapZone = 0;
            }
            return true;
        }
    }
}
