/*
 * Builds the concrete search fragment: onCreate fills the fields UnifiedSearchFragment needs and
 * builds its stores, and onViewChanged finds its views and applies the pending query. Injection
 * sets the controller, state, position and map state before calling initStores, which uses them.
 * After onViewCreated, the notifier calls back onViewChanged on this fragment, which looks up the
 * progress bar, empty text and intercepting layout through the stored root view.
 */
package com.norvovio.core.unifiedsearch.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvovio.core.R;
import com.norvovio.core.map.DeviceCurrentPosition;
import com.norvovio.core.stations.ui.MapUiStateSingleton;
import com.norvovio.core.ui.layout.InterceptableLinearLayout;
import com.norvovio.core.unifiedsearch.search.UnifiedSearchController;

/**
 * Unified search fragment with dependency injection
 */
public final class UnifiedSearchFragmentInjected extends UnifiedSearchFragment
        implements org.androidannotations.api.view.HasViews,
        org.androidannotations.api.view.OnViewChangedListener {

    private View contentView;

    private final org.androidannotations.api.view.OnViewChangedNotifier injectionHelper = new org.androidannotations.api.view.OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier current, so the registration in injectDependencies goes
        // to it; the previous notifier is restored after super.onCreate.
        org.androidannotations.api.view.OnViewChangedNotifier previousViewNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(injectionHelper);
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousViewNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null outside the span between onCreateView and onDestroyView.
        return (contentView == null ? null : contentView.findViewById(id));
    }

    @Override
    public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
        this.contentView = super.onCreateView(inflater, container, savedInstanceState);
        return this.contentView;
    }

    @Override
    public void onDestroyView() {
        contentView = null;
        super.onDestroyView();
    }

    private void injectDependencies(Bundle savedInstanceState) {
        // Registered with the notifier installed in onCreate, so notifyViewChanged in
        // onViewCreated reaches onViewChanged below.
        org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener((org.androidannotations.api.view.OnViewChangedListener) this);
        searchEngine = UnifiedSearchController.getInstance(this.getActivity());
        searchState = UnifiedSearchStateHolder.getInstance(getActivity());
        currentPosition = DeviceCurrentPosition.create(getActivity());
        poiStore = MapUiStateSingleton.createInstance(getActivity());
        // Must come last, since initStores reads currentPosition and searchEngine set just above.
        initStores();
    }

    @Override
    public void onViewCreated(android.view.View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        injectionHelper.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews hasViews) {
        // Lookups go through the stored root view, which exists by the time the view-created
        // notice arrives.
        progressBar = (ProgressBar) hasViews.findViewById(R.id.progressbar);
        emptyTextView = (TextView) hasViews.findViewById(R.id.empty_txt);
        interceptLayout = (InterceptableLinearLayout) hasViews.findViewById(R.id.unified_search_layout);
        // Runs only after all three views are set, as applyPendingQuery uses the intercepting
        // layout and the empty text.
        applyPendingQuery();
    }
}
