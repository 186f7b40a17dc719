/*
 * Fills in the icon and label of MapLegendRenderableStationListItem after inflation. Construction
 * registers the view as a listener on its private notifier. The first onFinishInflate then makes
 * that notifier call onViewChanged, which finds both views by id. Before that point, both fields
 * are null and setItem cannot be used.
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

public final class MapLegendRenderableStationListItem_ extends MapLegendRenderableStationListItem
    implements OnViewChangedListener {

    /**
     * Becomes true on the first onFinishInflate, so later calls skip the binding.
     */
    private boolean injected = false;
    private final OnViewChangedNotifier annotationState = new OnViewChangedNotifier();

    public MapLegendRenderableStationListItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnnotations();
    }

    @Override
    public void onFinishInflate() {
        if (!injected) {
            injected = true;
            // Binds views before super so they are set by the time inflation is reported finished.
            // View.findViewById is final and generic, so a View cannot implement HasViews itself: the
            // lookups go through this adapter.
            annotationState.notifyViewChanged(new HasViews() {
                @Override
                public View findViewById(int id) {
                    return MapLegendRenderableStationListItem_.this.findViewById(id);
                }
            });
        }
        super.onFinishInflate();
    }

    /**
     * The notifier is static, shared state: this view's notifier is installed, the view registers
     * with it, and the caller's previous notifier is put back.
     */
    private void initAnnotations() {
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(annotationState);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Missing ids give null views; views of a different type throw ClassCastException on the
        // cast.
        icon = ((ImageView) hasViews.findViewById(R.id.pin_legend_img));
        label = ((TextView) hasViews.findViewById(R.id.pin_legend_lbl));
    }

}
