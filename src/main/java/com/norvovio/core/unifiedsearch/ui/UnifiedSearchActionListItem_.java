/*
 * Subclass that, on the first onFinishInflate, finds the inner result row and the leave-behind
 * layout by id and assigns them to UnifiedSearchActionListItem's fields. It uses a notifier it
 * registered on at construction.
 */
package com.norvovio.core.unifiedsearch.ui;

import android.view.View;
import android.content.Context;
import android.util.AttributeSet;

import com.norvovio.core.R;
import com.norvovio.core.ui.layout.DeleteLeaveBehindLayout;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UnifiedSearchActionListItem_ extends UnifiedSearchActionListItem implements OnViewChangedListener {

    /**
     * Guards against binding twice if onFinishInflate runs again.
     */
    private boolean initialized = false;

    private final OnViewChangedNotifier inflationNotifier = new OnViewChangedNotifier();

    public UnifiedSearchActionListItem_(Context context) {
        super(context);
        initInjection();
    }

    public UnifiedSearchActionListItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        initInjection();
    }

    @Override
    public void onFinishInflate() {
        if (!initialized) {
            initialized = true;
            // View.findViewById is final and generic, so a View cannot implement HasViews itself: the
            // lookups go through this adapter.
            inflationNotifier.notifyViewChanged(new HasViews() {
                @Override
                public View findViewById(int id) {
                    return UnifiedSearchActionListItem_.this.findViewById(id);
                }
            });
        }
        // The fields are bound before the parent's onFinishInflate runs, so code reached from it
        // already sees them.
        super.onFinishInflate();
    }

    private void initInjection() {
        // Registration targets the current notifier, so this item's own notifier is swapped in for
        // it and the previous one restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(inflationNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews rootView) {
        // The view under in_front_layout must be a UnifiedSearchListItem, or the cast throws
        // ClassCastException; a missing id leaves the field null.
        listItem = (UnifiedSearchListItem) rootView.findViewById(R.id.in_front_layout);
        leaveBehindLayout = (DeleteLeaveBehindLayout) rootView.findViewById(R.id.leave_behind_layout);
    }
}
