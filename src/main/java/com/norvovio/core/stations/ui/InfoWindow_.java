/*
 * Extends InfoWindow using the AndroidAnnotations view-binding API. The constructor fetches shared
 * helpers while this view's own notifier is installed, which registers the view as a listener on
 * that notifier. On the first onFinishInflate the notifier calls onViewChanged. That method looks
 * up each child by id into the parent's fields, attaches click listeners that call the parent's
 * fire methods, and then calls applyStyles.
 */
package com.norvovio.core.stations.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvovio.core.R;
import com.norvovio.core.sponsors.SponsorsManagerSingleton;
import com.norvovio.core.util.GeoLocationUtils;
import com.norvovio.core.util.MainAddressUtils;
import com.norvovio.core.widgets.WLTextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class InfoWindow_
		extends InfoWindow
		implements OnViewChangedListener {
	/**
	 * Keeps binding to one pass if onFinishInflate is called again.
	 */
	private boolean injected = false;
	private final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();

	public InfoWindow_(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Runs while the view is constructed, before inflation finishes, so the helpers exist
		// before onViewChanged and applyStyles use them.
		updateRingColors();
	}

	@Override
	public void onFinishInflate() {
		if (!injected) {
			injected = true;
			// View.findViewById is final and generic, so a View cannot implement HasViews itself:
			// the lookups go through this adapter.
			viewNotifier.notifyViewChanged(new HasViews() {
				@Override
				public View findViewById(int id) {
					return InfoWindow_.this.findViewById(id);
				}
			});
		}

		// notifyViewChanged calls its listeners synchronously, so the parent's onFinishInflate
		// already sees every field bound.
		super.onFinishInflate();
	}

    private void updateRingColors() {
        // Installs this view's notifier so the registration below attaches to it and not to
        // whatever notifier was current. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier);

        OnViewChangedNotifier.registerOnViewChangedListener(this);

		addressHelper = MainAddressUtils.getInstance(getContext());
        sponsorRepository = SponsorsManagerSingleton.getSingleton(getContext());
        geoUtils = GeoLocationUtils.getInstance(getContext());

        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

	@Override
	public void onViewChanged(HasViews potentialView) {
		// An id missing from the layout leaves its field null; only the views that get click
		// listeners are null-checked below.
		rentLabel = (TextView) potentialView.findViewById(R.id.toolbar_edit_pin_lbl);
		extraRow = potentialView.findViewById(R.id.toolbar_sponsor_divider);
		rentIcon = (ImageView) potentialView.findViewById(R.id.toolbar_edit_pin_img);
		bikesCountText = (TextView) potentialView.findViewById(R.id.bikes_txt);
		detailsContainer = potentialView.findViewById(R.id.toolbar_to_here_wrap);
		sponsorRow = potentialView.findViewById(R.id.sponsor_wrap);
		bikesLabel = (TextView) potentialView.findViewById(R.id.toolbar_from_here_lbl);
		sponsorPlaceholderText = (TextView) potentialView.findViewById(R.id.info_window_sponsor_lbl);
		sponsorLogo = (ImageView) potentialView.findViewById(R.id.sponsor_img);
		favoriteProgress = (ProgressBar) potentialView.findViewById(R.id.fav_progressbar);
		bikesIcon = (ImageView) potentialView.findViewById(R.id.from_here_img);
		walkIcon = (ImageView) potentialView.findViewById(R.id.remove_pin_img);
		addressRow = potentialView.findViewById(R.id.toolbar_remove_pin_wrap);
		favoriteLabel = (TextView) potentialView.findViewById(R.id.fav_item_lbl);
		serviceStatusRow = potentialView.findViewById(R.id.toolbar_docks_wrap);
		primaryRow = potentialView.findViewById(R.id.toolbar_wrap);
		docksLabel = (TextView) potentialView.findViewById(R.id.toolbar_to_here_lbl);
		docksCountText = (TextView) potentialView.findViewById(R.id.docks_txt);
		favoriteRow = potentialView.findViewById(R.id.toolbar_edit_pin_wrap);
		poiAddressText = (TextView) potentialView.findViewById(R.id.distance_txt);
		poiAddressDivider = potentialView.findViewById(R.id.distance_layout);
		headerSubtitleText = (TextView) potentialView.findViewById(R.id.distance_lbl);
		favoriteIcon = (ImageView) potentialView.findViewById(R.id.fav_img);
		poiAddressRow = potentialView.findViewById(R.id.distance_divider);
		walkLabel = (TextView) potentialView.findViewById(R.id.toolbar_remove_pin_lbl);
		favoriteButton = potentialView.findViewById(R.id.toolbar_fav_wrap);
		line2Text = (WLTextView) potentialView.findViewById(R.id.header_line2_txt);
		docksRing = potentialView.findViewById(R.id.docks_txt_wrap);
		headerContainer = (LinearLayout) potentialView.findViewById(R.id.header_wrap);
		docksIcon = (ImageView) potentialView.findViewById(R.id.to_here_img);
		line1Text = (TextView) potentialView.findViewById(R.id.header_line1_txt);
		routeRow = potentialView.findViewById(R.id.toolbar_from_here_wrap);
		bikesRing = potentialView.findViewById(R.id.bikes_txt_wrap);
		rentButton = (TextView) potentialView.findViewById(R.id.rent_bike_btn);
		serviceRow = potentialView.findViewById(R.id.toolbar_bikes_wrap);
		// Each clickable view that exists forwards its click to exactly one parent fire method and
		// passes no data.
		if (addressRow != null) {
			addressRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					fireShareRequested();
				}
			});

		}
		if (routeRow != null) {
			routeRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					fireRouteRequested();
				}
			});
		}
		if (favoriteRow != null) {
			favoriteRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					fireCollapsed();
				}
			});
		}
		if (headerContainer != null) {
			headerContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					fireOpened();
				}
			});
		}
		if (rentButton != null) {
			rentButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					fireClosed();
				}
			});
		}
		if (sponsorRow != null) {
			sponsorRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					fireExpanded();
				}
			});
		}
		if (detailsContainer != null) {
			detailsContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					fireFavoriteToggled();
				}
			});
		}
		if (favoriteButton != null) {
			favoriteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					fireSponsorTapped();
				}
			});
		}
		// Runs only after every field and listener is assigned.
		applyStyles();
	}

}
