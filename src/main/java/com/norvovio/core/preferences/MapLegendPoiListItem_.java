/*
 * Binds the icon and label views of MapLegendPoiListItem once the layout has been inflated. The
 * constructor registers this view as a listener on its own notifier. On the first onFinishInflate
 * the notifier calls onViewChanged, which looks up both views by id through the HasViews adapter.
 * Until inflation completes, both fields stay null.
 */
package com.norvovio.core.preferences;

import android.view.View;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvovio.core.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MapLegendPoiListItem_ extends MapLegendPoiListItem
    implements OnViewChangedListener {

    /**
     * Set on the first onFinishInflate, so a repeated call does not bind the views again.
     */
    private boolean injected_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public MapLegendPoiListItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    @Override
    public void onFinishInflate() {
        if (!injected_) {
            injected_ = true;
            // Runs before super so the views are bound before anything reacts to inflation
            // finishing.
            // View.findViewById is final and generic, so a View cannot implement HasViews itself: the
            // lookups go through this adapter.
            onViewChangedNotifier_.notifyViewChanged(new HasViews() {
                @Override
                public View findViewById(int id) {
                    return MapLegendPoiListItem_.this.findViewById(id);
                }
            });
        }
        super.onFinishInflate();
    }

    /**
     * Registration goes through a static current notifier: this view's notifier is swapped in, the
     * view registers, and the previous notifier is restored so whatever was active in the caller
     * keeps its listeners.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // findViewById returns null for an id missing from the layout; a view of another type
        // under the id fails the cast with ClassCastException.
        label = ((TextView) hasViews.findViewById(R.id.poi_legend_lbl));
        icon = ((ImageView) hasViews.findViewById(R.id.poi_legend_img));
    }

}
