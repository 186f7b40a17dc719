/*
 * Subclass that wires FavoritePlacesSearchFragment's dependencies before the parent's onCreate and
 * keeps the root view so findViewById works on the fragment. View-changed listeners registered
 * during onCreate attach to this fragment's own notifier, which fires once the view is created.
 */
package com.norvovio.core.unifiedsearch.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvovio.core.stations.ui.MapUiStateSingleton;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FavoritePlacesSearchFragment_ extends FavoritePlacesSearchFragment implements HasViews {

    private View rootView;

    private final OnViewChangedNotifier inflationNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this fragment's notifier for the length of onCreate sends listener
        // registration to it; the previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(inflationNotifier);
        initInjection(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null before onCreateView and after onDestroyView.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        rootView = null;
        super.onDestroyView();
    }

    private void initInjection(Bundle savedInstanceState) {
        // The map UI state and the search state come first; initStorage then loads the favorites
        // storage through the activity.
        favoritePlaceStore = MapUiStateSingleton.createInstance(getActivity());
        selectionHolder = UnifiedSearchStateHolder.getInstance(getActivity());
        initStorage();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        inflationNotifier.notifyViewChanged(this);
    }
}
