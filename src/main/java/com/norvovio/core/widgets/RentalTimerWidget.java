/*
 * Timer display that shows a formatted elapsed time and tints its wrapper background with one of
 * two colours, depending on whether a bike is held. The expired flag remembers the last state, so
 * onTick repaints the tint only when it changes. The findViewById lookups in onFinishInflate must
 * run before any tick.
 */
package com.norvovio.core.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvovio.core.R;
import com.norvovio.core.rentaltimer.ui.TimerListener;
import com.norvovio.core.util.CoreUtils;

public class RentalTimerWidget extends LinearLayout implements TimerListener {

    private LinearLayout timerWrap;

    private TextView elapsedTimeValue;

    private boolean expired = false;

    public RentalTimerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        timerWrap = (LinearLayout) findViewById(R.id.rental_timer_wrap);
        elapsedTimeValue = (TextView) findViewById(R.id.rt_elapsed_time_value);
    }

    public void updateTimer(long elapsedTimeMillis, boolean hasBike) {
        // Setting the flag to the opposite of hasBike makes the following onTick see a change and
        // always apply the tint.
        expired = !hasBike;
        onTick(elapsedTimeMillis, hasBike);
    }

    @Override
    public void onTick(long elapsedTimeMillis, boolean hasBike) {
        if (hasBike != expired) {
            timerWrap.getBackground().setColorFilter(getResources()
                    .getColor(hasBike ? R.color.rt_widget_expired_bg
                            : R.color.rt_widget_bg),
                    PorterDuff.Mode.SRC_IN);
            expired = hasBike;
        }

        // The text updates on every tick, whether or not the tint changed.
        elapsedTimeValue.setText(CoreUtils.formatDuration(elapsedTimeMillis));
    }

}
