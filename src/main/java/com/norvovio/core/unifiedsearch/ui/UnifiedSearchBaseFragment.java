/*
 * Builds the concrete recent-searches fragment, wiring its dependencies during onCreate and
 * keeping its root view for id lookups. While injection and super.onCreate run, its own
 * view-change notifier is installed as current, and the previous one is put back afterwards. After
 * the view is created, listeners registered on that notifier are told to look up their views from
 * this fragment.
 */
package com.norvovio.core.unifiedsearch.ui;

import android.os.Bundle;
import android.view.View;

/**
 * Unified search fragment with dependency injection
 *
 */
public final class UnifiedSearchBaseFragment extends RecentSearchesSearchFragment
        implements org.androidannotations.api.view.HasViews {

    private View contentView;
    private final org.androidannotations.api.view.OnViewChangedNotifier injectionHelper = new org.androidannotations.api.view.OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installed before injection so any listener registered during injection or super.onCreate
        // lands in this fragment's notifier.
        org.androidannotations.api.view.OnViewChangedNotifier previousViewNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(injectionHelper);
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousViewNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null before onCreateView and after onDestroyView.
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
        // Runs before super.onCreate, so the superclass sees the shared selection holder and
        // initialised storage.
        selectionHolder = UnifiedSearchStateHolder.getInstance(getActivity());
        initStorage();
    }

    @Override
    public void onViewCreated(android.view.View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        injectionHelper.notifyViewChanged(this);
    }
}
