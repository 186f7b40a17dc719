/*
 * Defines the lifecycle of a rental timer view placed over a map and supplies a default
 * implementation in a shared static field. The default builds the view from a layout, binds it as
 * a rental timer widget, and right-aligns it using a margin taken from resources. attach starts a
 * ticker stored in the instance; detach stops that ticker and clears the field, so detach relies
 * on an earlier attach on the same instance.
 */
package com.norvovio.core.map;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.norvovio.core.R;
import com.norvovio.core.rentaltimer.ui.TimerTicker;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.UiHelper;
import com.norvovio.core.widgets.RentalTimerWidget;

public class RentalTimerHolder {

    public interface RentalTimerLifecycle {

        View createView(Activity activity);

        void attach(Activity activity, View view);

        boolean interceptTouch(MotionEvent motionEvent);

        void detach(Activity activity, View view);
    }

    public static class RentalTimerViewFactory implements RentalTimerLifecycle {

        private TimerTicker timer;

        @Override
        public View createView(Activity activity) {
            // The layout is inflated with no parent, so its frame layout params are set by hand
            // below; Gravity.RIGHT together with the right margin places it at the right edge.
            View container = LayoutInflater.from(activity).inflate(R.layout.rental_timer , null);
            UiHelper.bindRentalTimerWidget(activity, container);
            int margin = (int) activity.getResources().getDimension(R.dimen.rental_timer_widget_right_margin);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
            lp.rightMargin = margin;
            container.setLayoutParams(lp);
            return container;
        }

        @Override
        public void attach(Activity activity, View view) {
            // The passed view must be a RentalTimerWidget, or the cast throws ClassCastException.
            timer = UiHelper.startRentalTimer(CoreUtils.getCoreApplication(activity), activity, (RentalTimerWidget) view);
        }

        @Override
        public boolean interceptTouch(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void detach(Activity activity, View view) {
            UiHelper.stopRentalTimer(CoreUtils.getCoreApplication(activity), timer);
            timer = null;
        }
    }

    /**
     * A mutable static default, shared by every caller until it is replaced.
     */
    public static RentalTimerLifecycle defaultLayer = new RentalTimerViewFactory();
}
