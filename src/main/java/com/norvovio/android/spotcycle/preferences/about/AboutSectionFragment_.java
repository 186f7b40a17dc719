/*
 * Binds AboutSectionFragment to its layout through the AndroidAnnotations view-change mechanism.
 * onCreate registers this fragment as a listener on its own notifier. onCreateView inflates the
 * about layout unless the superclass already returned a view. onViewCreated then fires the
 * notifier, and its callback looks up the three text views and the version row, attaches click
 * handlers and calls refresh. findViewById answers from the kept root view, which onDestroyView
 * drops.
 */
package com.norvovio.android.spotcycle.preferences.about;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvovio.android.spotcycle.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AboutSectionFragment_ extends AboutSectionFragment
        implements HasViews, OnViewChangedListener {

    private View rootView;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public AboutSectionFragment_() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Listeners register with whichever notifier is current, so this fragment's own notifier
        // is swapped in for the registration and the previous one is restored afterwards, which
        // leaves outer notifiers untouched.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        registerHolder(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Before onCreateView and after onDestroyView there is no root view, so lookups made then
        // return null.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // A view from the superclass wins, and the layout is inflated without attaching, because
        // the fragment manager adds the returned view to the container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.spot_about_section_fragment, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cleared so that later findViewById calls return null instead of searching a discarded
        // view hierarchy.
        rootView = null;
        super.onDestroyView();
    }


    private void registerHolder(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        versionText = (TextView) hasViews.findViewById(R.id.app_version_summary_lbl);
        attributionsText = (TextView) hasViews.findViewById(R.id.about_section_about_textview);
        termsText = (TextView) hasViews.findViewById(R.id.about_section_term_textview);
        // A lookup returns null when the layout lacks the id, so a listener is attached only to
        // each view that was found.
        if (termsText != null) {
            termsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AboutSectionFragment_.this.handleClick(view);
                }
            });
        }
        if (attributionsText != null) {
            attributionsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AboutSectionFragment_.this.handleClick(view);
                }
            });
        }
        View view_app_version_wrap = hasViews.findViewById(R.id.app_version_wrap);
        if (view_app_version_wrap != null) {
            view_app_version_wrap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AboutSectionFragment_.this.onVersionClicked();
                }
            });
        }
        // Comes after the fields are assigned, because refresh writes into versionText.
        refresh();
    }

}
