/*
 * Subclass of the full-screen city picker that keeps track of its content view and tells
 * view-change listeners once that view exists. During onCreate it installs its own notifier so
 * registrations go there, then restores the previous one. Since the reference is cleared on view
 * destruction, findViewById returns null outside the view's lifetime.
 */
package com.norvovio.android.spotcycle.cities.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SelectCityFragment_ extends SelectCityFragment implements HasViews {


    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only while init_ and super.onCreate run is this fragment's notifier the active one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public View findViewById(int id) {
        // Searches only the tracked content view, never the activity.
        return (contentView_ == null) ? null : contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Dropped before super so no destroyed view is returned by later lookups.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notification happens only after super has processed the new view.
        onViewChangedNotifier_.notifyViewChanged((HasViews) this);
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, SelectCityFragment> {


        @Override
        public SelectCityFragment build() {
            // Arguments gathered by the builder are attached before the fragment is returned.
            SelectCityFragment_ fragment_ = new SelectCityFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
