/*
 * Concrete map fragment that supplies StationMapFragment's dependencies and views through the
 * AndroidAnnotations API. onCreate installs the fragment's own notifier, lets init_ register the
 * fragment and fill the manager fields from their shared instances, runs the base onCreate, then
 * restores the previous notifier. Once the base view exists, onViewCreated triggers onViewChanged,
 * which looks views up by id on the stored root, attaches click handlers and finally calls
 * afterViews. Each data and sync callback calls BackgroundExecutor.checkBgThread before delegating
 * to the base class.
 */
package com.norvovio.core.stations.ui;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norvovio.core.R;
import com.norvovio.core.bp.BikePathsManager;
import com.norvovio.core.favorites.data.FavoriteGroup;
import com.norvovio.core.map.ui.DirectionsSearch;
import com.norvovio.core.map.ui.DirectionsStepsPager;
import com.norvovio.core.poi.PoiManagerImpl;
import com.norvovio.core.sponsors.SponsorsManagerSingleton;
import com.norvovio.core.stations.data.StationDecorationsManager_;
import com.norvovio.core.stations.data.StationsManager_;
import com.norvovio.core.stations.data.UpdateStatus;
import com.norvovio.core.unifiedsearch.search.UnifiedSearchController;
import com.norvovio.core.unifiedsearch.ui.UnifiedSearchStateHolder;
import com.norvovio.core.util.GeoLocationUtils;
import com.norvovio.core.util.MainAddressUtils;
import com.norvovio.core.widgets.ShadowView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class StationsFragment extends StationMapFragment
        implements HasViews, OnViewChangedListener {

    private View rootView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle bundle) {
        // The notifier must be current before init_ runs, because registerOnViewChangedListener
        // adds the fragment to whichever notifier is installed.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(bundle);
        super.onCreate(bundle);
        // Restoring the previous notifier keeps later registrations out of this fragment's
        // notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Returns null before onCreateView and after onDestroyView, so lookups at those times give
     * null instead of failing.
     */
    @Override
    public View findViewById(int id) {
        if (rootView_ == null) {
            return null;
        }
        return rootView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the root that the base class built, so findViewById can search it.
        rootView_ = super.onCreateView(inflater, container, savedInstanceState);
        return rootView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the base teardown runs, so lookups made during teardown find nothing.
        rootView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with the notifier installed in onCreate, which is the one onViewCreated later
        // notifies.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        stationDecorations = StationDecorationsManager_.getInstance_(getActivity());
        geocoder = MainAddressUtils.getInstance(getActivity());
        // The shared map state: the same object that every createInstance call returns.
        mapState = MapUiStateSingleton.createInstance(getActivity());
        stationsManager = StationsManager_.getInstance_(getActivity());
        searchHandler = UnifiedSearchStateHolder.getInstance(getActivity());
        searchResults = UnifiedSearchController.getInstance(getActivity());
        sponsorsManager = SponsorsManagerSingleton.getSingleton(getActivity());
        bikePathsManager = BikePathsManager.getInstance(getActivity());
        placesManager = PoiManagerImpl.obtainInstance(getActivity());
        locationHelper = GeoLocationUtils.getInstance(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base onViewCreated, so the root is already stored when onViewChanged
        // looks views up.
        onViewChangedNotifier_.notifyViewChanged((HasViews) this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // set fields
        footerShadow = (ShadowView) hasViews.findViewById(R.id.directions_search_shadow_wrap);
        timerButton = (ImageButton) hasViews.findViewById(R.id.rental_timer_btn);
        bottomSheet = (BottomSheet) hasViews.findViewById(R.id.info_bottom_sheet);
        infoPager = (ViewPager) hasViews.findViewById(R.id.info_view_pager);
        toolbar = (Toolbar) hasViews.findViewById(R.id.toolbar);
        refreshStationsView = (RefreshStations) hasViews.findViewById(R.id.refresh_stations);
        toolbarShadow = (ShadowView) hasViews.findViewById(R.id.toolbar_shadow_wrap);
        directionsPager = (DirectionsStepsPager) hasViews.findViewById(R.id.directions_steps_pager);
        directionsButton = (ImageButton) hasViews.findViewById(R.id.directions_fit_to_screen_btn);
        sheetShadow = (ShadowView) hasViews.findViewById(R.id.directions_steps_pager_shadow_wrap);
        secondaryFab = (FloatingActionButton) hasViews.findViewById(R.id.route_btn);
        settingsButton = (ImageButton) hasViews.findViewById(R.id.map_settings_btn);
        refreshButton = (ImageButton) hasViews.findViewById(R.id.refresh_btn);
        suspendedSchemeText = (TextView) hasViews.findViewById(R.id.scheme_suspended_lbl);
        directionsSearch = (DirectionsSearch) hasViews.findViewById(R.id.directions_search);
        locationButton = (ImageButton) hasViews.findViewById(R.id.mylocation_btn);
        favoritesToggleButton = (ImageButton) hasViews.findViewById(R.id.fav_toggle_btn);
        bikesDocksFab = (FloatingActionButton) hasViews.findViewById(R.id.fab_bikes_docks);

        // set listeners
        if (directionsSearch != null) {
            // Clicks on the search bar and on the steps pager both call onPauseHook.
            directionsSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StationsFragment.this.onPauseHook();
                }
            });
        }
        if (directionsPager != null) {
            directionsPager.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StationsFragment.this.onPauseHook();
                }
            });
        }
        if (favoritesToggleButton != null) {
            favoritesToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StationsFragment.this.onFavoritesToggleClicked();
                }
            });
        }
        if (timerButton != null) {
            timerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StationsFragment.this.openRentalTimer();
                }
            });
        }
        if (bikesDocksFab != null) {
            bikesDocksFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StationsFragment.this.onDockBikeClicked();
                }
            });
            // Returning true consumes the long press, so the regular click handler does not also
            // run.
            bikesDocksFab.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    StationsFragment.this.onFavoritesToggled();
                    return true;
                }
            });
        }
        if (refreshButton != null) {
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StationsFragment.this.refreshStations();
                }
            });
        }
        if (settingsButton != null) {
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StationsFragment.this.refreshHome();
                }
            });
        }
        // Called last, after every field and listener is in place.
        afterViews();
    }

    @Override
    public void onStationAdded(long stationId, long cityId) {
        // checkBgThread with no serials asserts that the call is not on the UI thread before the
        // base method runs; every callback below makes the same check.
        BackgroundExecutor.checkBgThread(new String[0]);
        super.onStationAdded(stationId, cityId);
    }

    @Override
    public void onNewDataArrived(UpdateStatus status) {
        BackgroundExecutor.checkBgThread(new String[0]);
        super.onNewDataArrived(status);
    }

    @Override
    public void onUpdateStatusChanged(UpdateStatus status) {
        BackgroundExecutor.checkBgThread(new String[0]);
        super.onUpdateStatusChanged(status);
    }

    @Override
    public void onStationDeleted(long stationId, long cityId) {
        BackgroundExecutor.checkBgThread(new String[0]);
        super.onStationDeleted(stationId, cityId);
    }

    @Override
    public void onSyncStarted(String authority) {
        BackgroundExecutor.checkBgThread(new String[0]);
        super.onSyncStarted(authority);
    }

    @Override
    public void onSyncEnded(FavoriteGroup group) {
        BackgroundExecutor.checkBgThread(new String[0]);
        super.onSyncEnded(group);
    }

    @Override
    public void onFavoritesDeactivated() {
        BackgroundExecutor.checkBgThread(new String[0]);
        super.onFavoritesDeactivated();
    }
}
