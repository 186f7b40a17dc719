/*
 * Subclass of BadgeView that binds badgeLabel through the AndroidAnnotations view-change
 * mechanism. The constructor registers this object with its private notifier. When inflation
 * finishes, the notifier fires once with a lookup adapter, and onViewChanged copies the label into
 * the inherited field.
 */
package com.norvovio.core.menu.ui;

import android.view.View;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BadgeView_
    extends BadgeView
    implements OnViewChangedListener
{

    /**
     * Set on the first onFinishInflate so that a repeated call does not run the binding again.
     */
    private boolean injected_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public BadgeView_(Context context, AttributeSet attrs) {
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
                    return BadgeView_.this.findViewById(id);
                }
            });
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The static register call goes to whichever notifier is current. So this view's own
        // notifier is swapped in for the call, and the previous one is restored right after.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // findViewById returns null if the layout has no such id, and setCount would then fail on
        // the null label.
        badgeLabel = ((TextView) hasViews.findViewById(com.norvovio.core.R.id.badge_lbl));
    }

}
