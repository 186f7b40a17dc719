/*
 * Subclass of the city selection dialog that keeps track of the fragment's content view and tells
 * view-change listeners once the view exists. onCreate installs this instance's notifier around
 * initialization so that any registrations made meanwhile go to it. The content view reference is
 * cleared in onDestroyView, so findViewById returns null outside the view's lifetime.
 */
package com.norvovio.android.spotcycle.cities.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SelectCityDialogFragment_ extends SelectCityDialogFragment implements HasViews {


    /**
     * Holds whatever super.onCreateView returns, and is null before creation and after
     * destruction.
     */
    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is restored afterwards, so any registration goes to this
        // fragment's notifier only while init_ and super.onCreate run.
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
        return (contentView_ == null) ? null : contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so lookups made during teardown already return null.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are notified only after super has finished setting up the view.
        onViewChangedNotifier_.notifyViewChanged((HasViews) this);
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, SelectCityDialogFragment> {


        @Override
        public SelectCityDialogFragment build() {
            // The builder's collected arguments become the fragment's arguments.
            SelectCityDialogFragment_ fragment_ = new SelectCityDialogFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
