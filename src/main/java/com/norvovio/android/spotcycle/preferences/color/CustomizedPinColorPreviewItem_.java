/*
 * Inflates the color row's child layout into the row itself and binds its views. Each constructor
 * registers the row on a private notifier. When inflation finishes, onFinishInflate inflates the
 * child layout once and fires that notifier through a HasViews adapter. onViewChanged then assigns
 * the name and swatch views and calls bind.
 */
package com.norvovio.android.spotcycle.preferences.color;

import android.view.View;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norvovio.android.spotcycle.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CustomizedPinColorPreviewItem_
        extends CustomizedPinColorPreviewItem
        implements OnViewChangedListener {

    /**
     * Guards against inflating the child layout a second time if onFinishInflate runs again.
     */
    private boolean initialized = false;
    private final OnViewChangedNotifier viewHelper = new OnViewChangedNotifier();

    public CustomizedPinColorPreviewItem_(Context context) {
        super(context);
        registerHolder();
    }

    public CustomizedPinColorPreviewItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerHolder();
    }

    @Override
    public void onFinishInflate() {
        if (!initialized) {
            initialized = true;
            // Inflates the child layout with this RelativeLayout as its parent, so its views
            // become this row's children.
            inflate(getContext(), R.layout.customized_pin_color_preview_item, this);
            // View.findViewById is final and generic, so a View cannot implement HasViews itself: the
            // lookups go through this adapter.
            viewHelper.notifyViewChanged(new HasViews() {
                @Override
                public View findViewById(int id) {
                    return CustomizedPinColorPreviewItem_.this.findViewById(id);
                }
            });
        }
        super.onFinishInflate();
    }

    private void registerHolder() {
        // The private notifier is current only while the row registers, and the previous notifier
        // is restored right after.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewHelper);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        nameText = (TextView) hasViews.findViewById(R.id.pin_listitem_colorname);
        colorPreview = hasViews.findViewById(R.id.pin_listitem_colorpreview);
        bind();
    }

}
