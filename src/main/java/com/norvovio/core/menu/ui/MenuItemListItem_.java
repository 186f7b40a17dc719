/*
 * Binds the four child views of MenuItemListItem after inflation, using the same registration
 * pattern as BadgeView_. The constructor registers this object on its own notifier. The first
 * onFinishInflate fires that notifier once with an adapter over findViewById. onViewChanged then
 * stores the icon, title, subtitle and badge views into the inherited fields, which setItem reads.
 */
package com.norvovio.core.menu.ui;

import android.view.View;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MenuItemListItem_
    extends MenuItemListItem
    implements OnViewChangedListener
{

    /**
     * Set on the first onFinishInflate so that later calls do not rebind the fields.
     */
    private boolean injected_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public MenuItemListItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    @Override
    public void onFinishInflate() {
        if (!injected_) {
            injected_ = true;
            // View.findViewById is final and generic, so a View cannot implement HasViews itself: the
            // lookups go through this adapter.
            onViewChangedNotifier_.notifyViewChanged(new HasViews() {
                @Override
                public View findViewById(int id) {
                    return MenuItemListItem_.this.findViewById(id);
                }
            });
        }
        // The superclass hook runs only after the fields are bound.
        super.onFinishInflate();
    }

    private void init_() {
        // The static register call targets the current notifier, so this view's notifier is
        // installed for the call and the previous one is put back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        subtitleView = ((TextView) hasViews.findViewById(com.norvovio.core.R.id.item_2_lbl));
        // A missing id gives null here, so any layout inflated into this class must supply all
        // four ids before setItem is called.
        badgeView = ((BadgeView) hasViews.findViewById(com.norvovio.core.R.id.badge_count_badge));
        titleView = ((TextView) hasViews.findViewById(com.norvovio.core.R.id.item_1_lbl));
        iconView = ((ImageView) hasViews.findViewById(com.norvovio.core.R.id.item_img));
    }

}
