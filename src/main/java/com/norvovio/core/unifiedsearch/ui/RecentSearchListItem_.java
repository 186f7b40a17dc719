/*
 * Subclass that finds the row's three child views by id once inflation finishes and assigns them
 * to RecentSearchListItem's fields. It registers itself on its own notifier at construction, and
 * the first onFinishInflate fires that notifier.
 */
package com.norvovio.core.unifiedsearch.ui;

import android.view.View;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norvovio.core.R;
import com.norvovio.core.ui.layout.DeleteLeaveBehindLayout;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RecentSearchListItem_ extends RecentSearchListItem implements OnViewChangedListener {

    /**
     * Keeps a second onFinishInflate from binding the views again.
     */
    private boolean initialized = false;

    private final OnViewChangedNotifier inflationNotifier = new OnViewChangedNotifier();

    public RecentSearchListItem_(Context context) {
        super(context);
        initInjection();
    }

    public RecentSearchListItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        initInjection();
    }

    @Override
    public void onFinishInflate() {
        if (!initialized) {
            initialized = true;
            // Binding happens before super.onFinishInflate, so code reached from there already
            // sees the fields.
            // View.findViewById is final and generic, so a View cannot implement HasViews itself: the
            // lookups go through this adapter.
            inflationNotifier.notifyViewChanged(new HasViews() {
                @Override
                public View findViewById(int id) {
                    return RecentSearchListItem_.this.findViewById(id);
                }
            });
        }
        super.onFinishInflate();
    }

    private void initInjection() {
        // Registration goes to whichever notifier is current, so this item's notifier is swapped
        // in around the call and the earlier one restored, leaving any outer registration
        // undisturbed.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(inflationNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews rootView) {
        // An id missing from the layout leaves its field null; a view of another type under
        // leave_behind_layout or recent_search_lbl makes the cast throw ClassCastException.
        inFrontLayout = rootView.findViewById(R.id.in_front_layout);
        leaveBehindLayout = (DeleteLeaveBehindLayout) rootView.findViewById(R.id.leave_behind_layout);
        criteriaLabel = (TextView) rootView.findViewById(R.id.recent_search_lbl);
    }
}
