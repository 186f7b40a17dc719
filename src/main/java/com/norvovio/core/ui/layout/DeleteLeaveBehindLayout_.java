/*
 * Binds the four child views of DeleteLeaveBehindLayout by id after inflation. Each constructor
 * registers the instance as a listener on its own OnViewChangedNotifier. onFinishInflate then
 * fires that notifier once, which calls onViewChanged to look the views up.
 */
package com.norvovio.core.ui.layout;

import android.view.View;
import android.content.Context;
import android.util.AttributeSet;

import com.norvovio.core.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DeleteLeaveBehindLayout_
        extends DeleteLeaveBehindLayout
        implements OnViewChangedListener
{

    /**
     * Guards against binding twice if onFinishInflate runs more than once.
     */
    private boolean mAlreadyInflated = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public DeleteLeaveBehindLayout_(Context context) {
        super(context);
        init_();
    }

    public DeleteLeaveBehindLayout_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    @Override
    public void onFinishInflate() {
        if (!mAlreadyInflated) {
            mAlreadyInflated = true;
            // View.findViewById is final and generic, so a View cannot implement HasViews itself: the
            // lookups go through this adapter.
            onViewChangedNotifier_.notifyViewChanged(new HasViews() {
                @Override
                public View findViewById(int id) {
                    return DeleteLeaveBehindLayout_.this.findViewById(id);
                }
            });
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Registration goes to whichever notifier is current. This instance's notifier is swapped
        // in briefly and the previous one restored, which keeps each instance's registrations
        // separate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(((OnViewChangedListener) this));
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any id missing from the inflated children leaves its field null.
        undoLabel = hasViews.findViewById(R.id.delete_undo_lbl);
        label = hasViews.findViewById(R.id.delete_lbl);
        rightIcon = hasViews.findViewById(R.id.right_delete_img);
        leftIcon = hasViews.findViewById(R.id.left_delete_img);
    }

}
