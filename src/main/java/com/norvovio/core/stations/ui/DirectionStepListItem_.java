/*
 * Wires the fields of DirectionStepListItem in the AndroidAnnotations manner. Each constructor
 * runs init_, which takes the GeoLocationUtils instance and registers this view with its own
 * notifier. When inflation of the children finishes, onFinishInflate fires that notifier once, and
 * onViewChanged looks up the two TextViews by id.
 */
package com.norvovio.core.stations.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.norvovio.core.R;
import com.norvovio.core.util.GeoLocationUtils;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DirectionStepListItem_ extends DirectionStepListItem
    implements OnViewChangedListener
{

    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public DirectionStepListItem_(Context context) {
        super(context);
        init_();
    }

    public DirectionStepListItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }


    @Override
    public void onFinishInflate() {
        // The flag limits the lookup to one run even if onFinishInflate is called again.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // View.findViewById is final and generic, so a View cannot implement HasViews itself:
            // the lookups go through this adapter.
            onViewChangedNotifier_.notifyViewChanged(new HasViews() {
                @Override
                public View findViewById(int id) {
                    return DirectionStepListItem_.this.findViewById(id);
                }
            });
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swapping this view's notifier in for the registration and restoring the previous one
        // keeps the listener bound to this instance, also when views are built during another
        // view's construction.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        geoUtils = GeoLocationUtils.getInstance(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        timeDistanceView = ((TextView) hasViews.findViewById(R.id.direction_step_time_distance_lbl));
        instructionsView = ((TextView) hasViews.findViewById(R.id.direction_step_instructions_lbl));
    }

}
