/*
 * Subclass that supplies UnifiedSearchListItem's dependencies. The POI manager and geo utilities
 * are fetched at construction. The five views are found by id on the first onFinishInflate,
 * through a notifier this row registered on. Because binding happens there, the row is ready for
 * setItem only after inflation finishes.
 */
package com.norvovio.core.unifiedsearch.ui;

import android.view.View;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvovio.core.R;
import com.norvovio.core.poi.PoiManagerImpl;
import com.norvovio.core.util.GeoLocationUtils;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UnifiedSearchListItem_ extends UnifiedSearchListItem implements OnViewChangedListener {

    /**
     * Keeps a repeat onFinishInflate from binding the views again.
     */
    private boolean initialized = false;

    private final OnViewChangedNotifier inflationNotifier = new OnViewChangedNotifier();

    public UnifiedSearchListItem_(Context context) {
        super(context);
        initInjection();
    }

    public UnifiedSearchListItem_(Context context, AttributeSet attrs) {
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
                    return UnifiedSearchListItem_.this.findViewById(id);
                }
            });
        }
        super.onFinishInflate();
    }

    private void initInjection() {
        // Registration targets the current notifier, so this row's own notifier is swapped in
        // around it; the previous one is restored after the two service lookups.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(inflationNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Both come from the context at construction, so they exist before inflation and before
        // any setItem.
        imageLoader = PoiManagerImpl.obtainInstance(getContext());
        geoUtils = GeoLocationUtils.getInstance(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews rootView) {
        // A missing id leaves its field null; a view of another type makes the cast throw
        // ClassCastException.
        secondInfoLabel = (TextView) rootView.findViewById(R.id.item_second_info_lbl);
        distanceLabel = (TextView) rootView.findViewById(R.id.item_distance_value_lbl);
        image = (ImageView) rootView.findViewById(R.id.item_img);
        nameLabel = (TextView) rootView.findViewById(R.id.item_name_lbl);
        distanceWrap = rootView.findViewById(R.id.item_distance_wrap);
    }
}
