/*
 * Subclass that wires views and dependencies into the legend fragment. onCreate installs its own
 * view-change notifier, registers itself and fetches the BikePathsManager, then restores the
 * previous notifier. onCreateView keeps the inflated root so that findViewById can search it.
 * onViewCreated fires the notifier, which calls onViewChanged to bind the four title views and
 * then initLegend.
 */
package com.norvovio.core.stations.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvovio.core.R;
import com.norvovio.core.bp.BikePathsManager;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MapLegendFragmentInjector extends MapLegendFragment implements HasViews, OnViewChangedListener {
    private View injectedView;
    private final OnViewChangedNotifier annotationInjector = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes the registration in initDependencies land on this fragment's notifier;
        // restoring afterwards leaves any outer injection context intact.
        OnViewChangedNotifier previousInjectorContext = OnViewChangedNotifier.replaceNotifier(this.annotationInjector);
        initDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousInjectorContext);
    }

    @Override
    public View findViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, because no root is held then.
        return this.injectedView == null ? null : this.injectedView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.injectedView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.injectedView == null) {
            // Falls back to the legend layout when the superclass supplies no view.
            this.injectedView = inflater.inflate(R.layout.map_legend_dialog, container, false);
        }
        return this.injectedView;
    }

    @Override
    public void onDestroyView() {
        // Dropping the root lets the destroyed view hierarchy be released while the fragment lives
        // on.
        this.injectedView = null;
        super.onDestroyView();
    }

    private void initDependencies(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        this.bikePathManager = BikePathsManager.getInstance(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after the superclass finishes, so onViewChanged and initLegend see a fully created
        // view.
        this.annotationInjector.notifyViewChanged((HasViews) this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.directionStationsTitle = (TextView) hasViews.findViewById(R.id.direction_stations_title);
        this.bikeStationsTitle = (TextView) hasViews.findViewById(R.id.bike_stations_title);
        this.otherTitle = (TextView) hasViews.findViewById(R.id.other_title);
        this.poisTitle = (TextView) hasViews.findViewById(R.id.pois_title);
        initLegend();
    }
}
