/*
 * Subclass of RentalTimerActivity that makes the screen fullscreen without a title, finds its
 * views and wires their clicks. During onCreate it installs its own androidannotations
 * OnViewChangedNotifier and registers itself with it. Every setContentView override then fires
 * onViewChanged, which assigns the parent's view fields, attaches the close, start/stop and
 * settings handlers, and finally builds the rings. The previous global notifier is restored once
 * the parent's onCreate returns.
 */
package com.norvovio.core.rentaltimer.ui;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norvovio.core.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RentalTimerActivity_ extends RentalTimerActivity
    implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier annotationHelper = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was installed before; it is put back once
        // super.onCreate returns, so later activities do not register with this one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.annotationHelper);
        this.setupWindow(savedInstanceState);
        // setupWindow runs before super.onCreate because Android requires requestWindowFeature to
        // be called before any content view is set.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void setupWindow(Bundle bundle) {
        // Registers with whichever notifier is current, which is annotationHelper only because
        // onCreate swapped it in first.
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The notification comes after super.setContentView, so the views it looks up already
        // exist.
        annotationHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        annotationHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        annotationHelper.notifyViewChanged(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below API level 5, a first, non-repeated back press is routed to onBackPressed; the key
        // is still passed on to the parent.
        if (android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.ECLAIR ) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                onBackPressed();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * HasViews asks for the plain View-returning form; Activity's own findViewById is generic.
     */
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews sourceView) {
        // Each lookup yields null when the layout lacks that id, hence the null checks before the
        // listeners are attached.
        closeButton = ((ImageButton) sourceView.findViewById(R.id.rt_close_btn));
        timerRing = ((View) sourceView.findViewById(R.id.timer_ring));
        startStopButton = ((FloatingActionButton) sourceView.findViewById(R.id.rt_start_stop_btn));
        settingsButton = ((ImageButton) sourceView.findViewById(R.id.rt_settings_btn));
        elapsedTimeView = ((TextView) sourceView.findViewById(R.id.rt_elapsed_time_value));

        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RentalTimerActivity_.this.close();
                }
            });
        }
        if (startStopButton != null) {
            startStopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RentalTimerActivity_.this.toggleTimer();
                }
            });
        }
        if (settingsButton != null) {
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RentalTimerActivity_.this.openSettings();
                }
            });
        }

        // Runs last because setupRings draws into timerRing, which is assigned just above.
        setupRings();
    }

}
