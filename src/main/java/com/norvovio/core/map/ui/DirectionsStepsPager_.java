/*
 * Subclass of DirectionsStepsPager that injects geoUtils while constructing and binds the child
 * views once inflation finishes. The constructor registers this instance on its own notifier and
 * fetches GeoLocationUtils. The first onFinishInflate then triggers onViewChanged, which assigns
 * the arrows, pager and summary text and calls setupPager.
 */
package com.norvovio.core.map.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvovio.core.R;
import com.norvovio.core.ui.SmallViewPager;
import com.norvovio.core.util.GeoLocationUtils;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DirectionsStepsPager_
    extends DirectionsStepsPager
    implements OnViewChangedListener
{

    /**
     * Ensures views are bound only once per instance.
     */
    private boolean injected = false;
    private final OnViewChangedNotifier injectionHelper = new OnViewChangedNotifier();

    public DirectionsStepsPager_(Context context, AttributeSet attrs) {
        super(context, attrs);
        initInjection();
    }

    @Override
    public void onFinishInflate() {
        if (!(injected)) {
            injected = true;
            // View.findViewById is final and generic, so a View cannot implement HasViews itself: the
            // lookups go through this adapter.
            injectionHelper.notifyViewChanged(new HasViews() {
                @Override
                public View findViewById(int id) {
                    return DirectionsStepsPager_.this.findViewById(id);
                }
            });
        }
        super.onFinishInflate();
    }

    /**
     * The current notifier is swapped so registration lands on this instance's helper, then
     * restored. geoUtils is set here, before any view is bound.
     */
    private void initInjection() {
        OnViewChangedNotifier previousValue = OnViewChangedNotifier.replaceNotifier(injectionHelper);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        geoUtils = GeoLocationUtils.getInstance(getContext());
        OnViewChangedNotifier.replaceNotifier(previousValue);
    }

    /**
     * setupPager runs only after stepsPager is assigned, because it attaches the controller and
     * the page-change listener to it.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        rightArrow = ((ImageView) hasViews.findViewById(R.id.right_arrow_img));
        leftArrow = ((ImageView) hasViews.findViewById(R.id.left_arrow_img));
        stepsPager = ((SmallViewPager) hasViews.findViewById(R.id.steps_pager));
        timeDistanceText = ((TextView) hasViews.findViewById(R.id.time_distance_txt));
        setupPager();
    }

}
