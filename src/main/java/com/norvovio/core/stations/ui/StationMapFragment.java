package com.norvovio.core.stations.ui;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norvovio.core.CoreApplication;
import com.norvovio.core.R;
import com.norvovio.core.bp.model.BikePathLegend;
import com.norvovio.core.bp.BikePathsManagerBase;
import com.norvovio.core.cities.CityProvider;
import com.norvovio.core.cities.model.City;
import com.norvovio.core.data.WLAddress;
import com.norvovio.core.directions.SearchDirectionStep;
import com.norvovio.core.directions.SearchDirectionsResponse;
import com.norvovio.core.favoriteplaces.FavoritePlace;
import com.norvovio.core.favoriteplaces.FavoritePlaceManager;
import com.norvovio.core.favorites.data.FavoriteGroup;
import com.norvovio.core.favorites.data.FavoriteGroupsListener;
import com.norvovio.core.favorites.data.FavoriteGroupsManager;
import com.norvovio.core.favorites.update.UpdateFavoriteGroupTask;
import com.norvovio.core.map.BikePathOverlay;
import com.norvovio.core.map.CurrentPosition;
import com.norvovio.core.map.DirectionsMapOverlay;
import com.norvovio.core.map.RentalTimerHolder;
import com.norvovio.core.map.overlay.PoiOverlay;
import com.norvovio.core.map.overlay.SingleIconOverlay;
import com.norvovio.core.map.overlay.SponsorsPinsOverlay;
import com.norvovio.core.map.overlay.StationsOverlay;
import com.norvovio.core.map.ui.DirectionsSearch;
import com.norvovio.core.map.ui.DirectionsStepsPager;
import com.norvovio.core.poi.PoiManager;
import com.norvovio.core.poi.model.Poi;
import com.norvovio.core.rentaltimer.ui.RentalTimerActivity;
import com.norvovio.core.shared.PinMode;
import com.norvovio.core.sponsors.SponsorsManager;
import com.norvovio.core.sponsors.data.SponsorPin;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.stations.data.StationDecorationsManager;
import com.norvovio.core.stations.data.StationsDataUpdateListener;
import com.norvovio.core.stations.data.StationsManager;
import com.norvovio.core.stations.data.UpdateStatus;
import com.norvovio.core.ui.Activatable;
import com.norvovio.core.ui.BackKeyListener;
import com.norvovio.core.ui.TextInputDialogFragment;
import com.norvovio.core.ui.hint.HintDialogFragment;
import com.norvovio.core.ui.view.ProxyDrawView;
import com.norvovio.core.unifiedsearch.search.SearchController;
import com.norvovio.core.unifiedsearch.ui.UnifiedSearchFragment.SearchMode;
import com.norvovio.core.unifiedsearch.ui.UnifiedSearchState;
import com.norvovio.core.util.AddressUtils;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.OnChangeListener;
import com.norvovio.core.util.PointOfInterest;
import com.norvovio.core.util.PrefsStore;
import com.norvovio.core.util.ViewUtils;
import com.norvovio.core.util.WLGeoUtils;
import com.norvovio.core.widgets.ShadowView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.androidannotations.api.UiThreadExecutor;

import java.util.ArrayDeque;


/**
 * The home map: station pins, the station card in the bottom sheet, the directions editor and the
 * route view. The three map modes are presenters (MapState): stationsPresenter shows the stations,
 * directionsPresenter edits the directions endpoints and routePresenter shows a fetched route; the
 * fragment creates them with the overlays, the sheet and the card pager, forwards the map,
 * sheet, data and dialog callbacks to the active one, and switches between them.
 * <p>
 * StationsFragment, the generated subclass, sets the managers before onCreate and binds the
 * views before afterViews.
 * <p>
 * Lifecycle: onCreate creates the presenters and registers the favourites and city listeners;
 * afterViews builds the sheet, card pager and animators and sets up each presenter's views;
 * initMap creates the overlays and registers the map, sponsor pin, station decoration, POI, bike
 * path and favourite place listeners; once both exist the active presenter is shown. onResume
 * registers the stations data listener (timed refresh) and the location updates, onPause
 * removes them.
 */
public abstract class StationMapFragment extends IcsMapFragment implements
        StationsDataUpdateListener,
        FavoriteGroupsListener,
        UpdateFavoriteGroupTask.UpdateListener,
        HintDialogFragment.HintDialogListener,
        TextInputDialogFragment.InputListener,
        MapCallback,
        BackKeyListener,
        CityProvider.CityListener,
        InfoWindowPagerController.Listener,
        BottomSheet.BottomSheetListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLongClickListener,
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMarkerDragListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveStartedListener {

    private static final String TAG = "MapFragment";

    /**
     * Task id of everything posted to the main thread from the data callbacks.
     */
    private static final String UI_TASK_ID = "StationMapFragment";

    //region Managers, set by StationsFragment before onCreate
    StationDecorationsManager stationDecorations;
    AddressUtils geocoder;
    MapUiState mapState;
    StationsManager stationsManager;
    UnifiedSearchState searchHandler;
    SearchController searchResults;
    SponsorsManager sponsorsManager;
    BikePathsManagerBase bikePathsManager;
    PoiManager placesManager;
    WLGeoUtils locationHelper;
    //endregion

    //region Views, bound by StationsFragment
    ShadowView footerShadow;
    ImageButton timerButton;
    BottomSheet bottomSheet;
    ViewPager infoPager;
    Toolbar toolbar;
    RefreshStations refreshStationsView;
    ShadowView toolbarShadow;
    DirectionsStepsPager directionsPager;
    ImageButton directionsButton;
    ShadowView sheetShadow;
    FloatingActionButton secondaryFab;
    ImageButton settingsButton;
    ImageButton refreshButton;
    TextView suspendedSchemeText;
    DirectionsSearch directionsSearch;
    ImageButton locationButton;
    ImageButton favoritesToggleButton;
    FloatingActionButton bikesDocksFab;
    //endregion

    //region Presenters
    /**
     * The stations map (mode 0).
     */
    DirectionsMapState stationsPresenter;
    /**
     * The directions editor (mode 1).
     */
    DirectionsController directionsPresenter;
    /**
     * The route with its steps (mode 2).
     */
    DirectionsViewDelegate routePresenter;
    MapState activePresenter;
    //endregion

    //region Application managers
    CityProvider cityManager;
    FavoriteGroupsManager favoriteGroupsManager;
    FavoritePlaceManager favoritePlacesManager;
    CurrentPosition currentPosition;
    private MyLocationController myLocationController;
    private RentalTimerHelper rentalTimerHelper;
    /** The running rental timer's widget, beside the toolbar's timer button. */
    private View rentalTimerView;
    //endregion

    //region Overlays, created in initMap
    /**
     * The station pins; in the directions modes it also highlights the suggested and endpoint
     * stations.
     */
    StationsOverlay directionsOverlay;
    /**
     * The route: polyline, step markers and the two endpoint markers.
     */
    DirectionsMapOverlay parkingOverlay;
    AddressOverlay addressOverlay;
    FavoritePlacesOverlay favoritePlacesOverlay;
    private BikePathOverlay bikePathOverlay;
    private PoiOverlay poiOverlay;
    private SponsorsPinsOverlay sponsorsPinsOverlay;
    private LocationMarker locationMarker;
    //endregion

    //region Sheet, card pager and animators, created in afterViews
    private BottomSheetHelper sheetHelper;
    InfoWindowPagerController infoWindowHelper;
    InfoSheet infoWindow;
    SlideAnimator toolbarAnimator;
    SlideAnimator toolbarShadowAnimator;
    SlideAnimator fabAnimator;
    Activatable mapModeOptions;
    //endregion

    int screenHeight;
    /**
     * Height of the toolbar over the map, the map's top padding while it shows.
     */
    int topPadding;
    /**
     * The map padding last applied: left, top, right, bottom.
     */
    int[] mapPadding = new int[4];
    /**
     * True while a hint dialog is open, so only one shows at a time.
     */
    boolean hintShown;
    /**
     * Tag of the camera move waiting for the map to be laid out; 0 when none waits.
     */
    int pendingCameraTag;
    private CameraUpdate pendingCameraUpdate;
    /**
     * Tags of the camera moves the fragment started, oldest first, each until the map reports it
     * started; 0 for a move without a tag.
     */
    private final ArrayDeque<Integer> startedCameraTags = new ArrayDeque<>();

    private boolean viewsReady;
    private boolean presenterShown;
    private boolean presenterEntered;
    private long addressRequestId;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The FAB slides between where the layout put it and below the screen.
            if (fabAnimator != null && bikesDocksFab != null) {
                fabAnimator.setOffsetRange(bikesDocksFab.getTop(), screenHeight - bikesDocksFab.getTop());
            }
            runPendingCameraMove();
        }
    };

    private final WLGeoUtils.LocationCallback locationCallback = new WLGeoUtils.LocationCallback() {
        @Override
        public void onLocation(Location location) {
            if (myLocationController != null && presenterShown) {
                myLocationController.onLocationChanged(location);
            }
            // distances in the card follow the device
            if (infoWindowHelper != null) {
                infoWindowHelper.refreshPager();
            }
        }
    };

    private final OnChangeListener<SponsorsManager> sponsorsListener = new OnChangeListener<SponsorsManager>() {
        @Override
        public void onChange(SponsorsManager manager) {
            if (map != null && sponsorsPinsOverlay != null) {
                sponsorsPinsOverlay.updatePins(manager.getPins());
            }
            if (infoWindowHelper != null) {
                infoWindowHelper.refreshPager();
            }
        }
    };

    private final OnChangeListener<StationDecorationsManager> decorationsListener = new OnChangeListener<StationDecorationsManager>() {
        @Override
        public void onChange(StationDecorationsManager manager) {
            if (map != null && directionsOverlay != null) {
                directionsOverlay.setDecoratedTerminals(manager.getDecoratedStations());
            }
        }
    };

    final OnChangeListener<PoiManager> poiListener = new OnChangeListener<PoiManager>() {
        @Override
        public void onChange(PoiManager manager) {
            if (map != null && poiOverlay != null) {
                poiOverlay.updatePois(manager.getPoiIndex());
            }
        }
    };

    private final OnChangeListener<FavoritePlaceManager> placesListener = new OnChangeListener<FavoritePlaceManager>() {
        @Override
        public void onChange(FavoritePlaceManager manager) {
            if (map != null && favoritePlacesOverlay != null) {
                favoritePlacesOverlay.clearMarkers();
                favoritePlacesOverlay.addMarkers(manager.getAllPlaces());
                favoritePlacesOverlay.setSelected(selectedAs(FavoritePlace.class));
            }
        }
    };

    private final BikePathsManagerBase.BikePathListener bikePathListener = new BikePathsManagerBase.BikePathListener() {
        @Override
        public void onLegendLoaded(BikePathLegend legend) {
            updateBikePaths();
        }

        @Override
        public void onBikePathsUnavailable() {
            updateBikePaths();
        }

        @Override
        public void onLoadFailed() {
            updateBikePaths();
        }
    };

    //region Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CoreApplication app = getCoreApplication();
        cityManager = app.getCityRepository();
        favoriteGroupsManager = app.getFavoriteGroupsManager();
        favoritePlacesManager = app.getFavoritePlacesConfig();
        currentPosition = CurrentPosition.fromDevice(getActivity());
        myLocationController = MyLocationController.getInstance(getActivity());
        rentalTimerHelper = new RentalTimerHelper();
        mapModeOptions = new MapModeOptions();

        screenHeight = ViewUtils.getScreenHeight(getActivity());
        topPadding = (int) getResources().getDimension(R.dimen.action_bar_height);

        stationsPresenter = new DirectionsMapState(this);
        directionsPresenter = new DirectionsController(this);
        routePresenter = new DirectionsViewDelegate(this);
        // The mode shown last (kept by the shared map state) becomes active again; the stations
        // map otherwise.
        activePresenter = stationsPresenter;
        stationsPresenter.activate();
        directionsPresenter.activate();
        routePresenter.activate();

        favoriteGroupsManager.addListener(this);
        cityManager.addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.station_map_fragment, container, false);
        ViewGroup mapContainer = (ViewGroup) root.findViewById(R.id.map_container);
        mapContainer.addView(mapView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        return root;
    }

    /**
     * Called by StationsFragment once every view field is bound.
     */
    protected void afterViews() {
        // A new view shows its toolbar, so the map is not expanded.
        mapState.setMapReady(false);
        sheetHelper = new BottomSheetHelper(bottomSheet, 0, topPadding);
        sheetHelper.setListener(this);
        sheetHelper.setHiddenInstant();
        infoWindowHelper = new InfoWindowPagerController(getActivity(), getCoreApplication(), sheetHelper, infoPager);
        infoWindowHelper.setListener(this);
        infoWindow = new InfoSheet();

        toolbarAnimator = new SlideAnimator(toolbar, Gravity.TOP, 0, topPadding);
        toolbarShadowAnimator = new SlideAnimator(toolbarShadow, Gravity.TOP, 0, topPadding);
        fabAnimator = new SlideAnimator(bikesDocksFab, Gravity.BOTTOM, 0, screenHeight);
        ViewGroup toolbarButtons = (ViewGroup) timerButton.getParent();
        rentalTimerView = RentalTimerHolder.defaultLayer.createView(getActivity());
        toolbarButtons.addView(rentalTimerView, toolbarButtons.indexOfChild(timerButton));

        for (MapState presenter : presenters()) {
            presenter.setupViews();
            presenter.onCreate();
        }

        viewsReady = true;
        updateStationsUI();
        showActivePresenter();
    }

    @Override
    protected void initMap() {
        Context context = getActivity() != null ? getActivity() : mApp;

        map.setOnMarkerClickListener(this);
        map.setOnMapClickListener(this);
        map.setOnMapLongClickListener(this);
        map.setOnInfoWindowClickListener(this);
        map.setOnMarkerDragListener(this);
        map.setOnCameraIdleListener(this);
        map.setOnCameraMoveStartedListener(this);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        map.setMapType(PrefsStore.getMapType());

        bikePathOverlay = new BikePathOverlay(context, cityManager, bikePathsManager, map, 0);
        poiOverlay = new PoiOverlay(context, map);
        sponsorsPinsOverlay = new SponsorsPinsOverlay(context, map);
        favoritePlacesOverlay = new FavoritePlacesOverlay(context, map);
        addressOverlay = new AddressOverlay(context, map);
        parkingOverlay = new DirectionsMapOverlay(context, map, getResources().getColor(R.color.directions_route));
        directionsOverlay = new StationsOverlay(mApp, map);
        locationMarker = new LocationMarker(context, map);

        // camera: where the map was, else the current city
        CameraPosition lastPosition = mapState.getCameraPosition();
        City city = cityManager.getCurrentCity();
        if (lastPosition != null) {
            startedCameraTags.add(0);
            map.moveCamera(CameraUpdateFactory.newCameraPosition(lastPosition));
        } else if (city != null) {
            startedCameraTags.add(0);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(city.getCenter(), 15.0F));
        }
        if (city != null) {
            mapState.setCityId(city.getCityId());
        }

        directionsOverlay.setPinMode(mapState.getPinMode());
        directionsOverlay.setShowBikeKey(PrefsStore.isMapShowBikeKeyDispenser());
        directionsOverlay.setFavoriteStations(favoriteGroupsManager.getFavoriteStations());
        directionsOverlay.setDecoratedTerminals(stationDecorations.getDecoratedStations());
        directionsOverlay.setFavoritesOnly(mapState.isFavoritesOnly());
        if (stationsManager.hasStations()) {
            directionsOverlay.setStations(stationsManager.getStations());
        }
        addressOverlay.addMarkers(mapState.getAddresses());

        // -1 is never a listener version, so each listener is called at once with the current data
        sponsorsManager.setOnChangeListener(sponsorsListener);
        stationDecorations.setStationDecorationsChangeListener(decorationsListener);
        placesManager.addTypeListener(poiListener, -1);
        favoritePlacesManager.addChangeListener(placesListener, -1);
        bikePathsManager.addListenerAndRefresh(bikePathListener);
        sponsorsPinsOverlay.updatePins(sponsorsManager.getPins());
        poiOverlay.updatePois(placesManager.getPoiIndex());
        sponsorsManager.refresh();
        updateBikePaths();

        showActivePresenter();
    }

    @Override
    public void onResume() {
        super.onResume();
        stationsManager.registerDataUpdateListener(this);
        // data that arrived while no listener was registered (e.g. another city picked meanwhile)
        if (directionsOverlay != null && stationsManager.hasStations()) {
            directionsOverlay.setStations(stationsManager.getStations());
        }
        if (rentalTimerView != null) {
            RentalTimerHolder.defaultLayer.attach(getActivity(), rentalTimerView);
        }
        if (presenterShown) {
            resumeActivePresenter();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stationsManager.unregisterDataUpdateListener();
        if (rentalTimerView != null) {
            RentalTimerHolder.defaultLayer.detach(getActivity(), rentalTimerView);
        }
        if (presenterShown) {
            activePresenter.onPause();
            activePresenter.onHide();
            activePresenter.cancelPendingRequest();
            activePresenter.onPauseFragment();
        }
    }

    @Override
    protected void startMapUpdates() {
        if (locationButton != null && locationMarker != null) {
            myLocationController.attach(map, this, locationMarker, locationButton);
        }
        locationHelper.addLocationCallback(locationCallback);
    }

    @Override
    protected void stopMapUpdates() {
        locationHelper.removeLocationCallback(locationCallback);
        if (locationButton != null && locationMarker != null) {
            myLocationController.detach();
        }
    }

    @Override
    public void onDestroyView() {
        View root = getView();
        if (root != null) {
            ViewUtils.removeGlobalLayoutListener(root, layoutListener);
        }
        if (presenterShown) {
            activePresenter.onStop();
        }
        if (viewsReady) {
            for (MapState presenter : presenters()) {
                presenter.dismissDialog();
                presenter.onDestroyCleanup();
                presenter.onDestroyView();
            }
        }
        if (infoWindowHelper != null) {
            infoWindowHelper.setListener(null);
        }
        presenterShown = false;
        viewsReady = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        UiThreadExecutor.cancelAll(UI_TASK_ID);
        // The presenters' teardown touches the overlays, so it runs only once they were shown.
        if (presenterEntered) {
            activePresenter.onPanelHidden();
            for (MapState presenter : presenters()) {
                presenter.onDestroy();
            }
        }
        for (MapState presenter : presenters()) {
            presenter.onDetach();
        }
        favoriteGroupsManager.removeListener(this);
        cityManager.removeListener(this);
        // The sponsor and decoration managers outlive the fragment and take no null listener:
        // their listeners do nothing once the map is gone.
        placesManager.addTypeListener(null, -1);
        favoritePlacesManager.addChangeListener(null, -1);
        bikePathsManager.removeListener(bikePathListener);
        super.onDestroy();
    }

    @Override
    protected void clearMap() {
        directionsOverlay.destroy();
        parkingOverlay.clearMarkers();
        addressOverlay.clearMarkers();
        favoritePlacesOverlay.clearMarkers();
        map.clear();
    }

    @Override
    protected void onInterceptTouch(MotionEvent event) {
        if (myLocationController != null && presenterShown) {
            myLocationController.onTouch(event);
        }
    }

    @Override
    protected void onMapShown() {
        updateMapControls(false);
    }

    private MapState[] presenters() {
        return new MapState[]{stationsPresenter, directionsPresenter, routePresenter};
    }

    /**
     * Shows the active presenter once the views and the map exist: entered the first time, started
     * again when the view is created anew.
     */
    private void showActivePresenter() {
        if (map == null || !viewsReady || presenterShown) {
            return;
        }
        presenterShown = true;

        if (!presenterEntered) {
            presenterEntered = true;
            // The route view needs a route; without one the editor is shown instead.
            if (activePresenter == routePresenter && mapState.getDirectionsRequest() == null) {
                activePresenter = directionsPresenter;
            }
            enterPresenter(activePresenter, null);
            showStartLocation();
        } else {
            activePresenter.onStart();
            applyFavoritesFilter();
            updateMapControls(false);
        }

        showInterest(mapState.getSelectedInterest());
        updateMapPadding(false);
        runPendingCameraMove();

        if (isResumed()) {
            resumeActivePresenter();
        }
    }

    private void resumeActivePresenter() {
        activePresenter.onResume();
        activePresenter.onShow();
        activePresenter.onBecomeVisible();
        activePresenter.onResumeView();
        activePresenter.onResumeFragment();
        consumeSearchResult();
        updateStationsUI();
    }

    /**
     * A location handed over by the start screen is shown once.
     */
    private void showStartLocation() {
        if (!mapState.isSearchPending()) {
            return;
        }
        mapState.setSearchPending(false);
        Double lat = mapState.getLocationLat();
        Double lng = mapState.getLocationLng();
        if (lat != null && lng != null) {
            moveCameraDeferred(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15.0F), 1);
        }
        mapState.clearLocation();
    }
    //endregion

    //region Presenters
    /**
     * Leaves the active presenter for next and enters next. Nothing happens when next is already
     * active.
     */
    public void switchPresenter(MapState next) {
        if (next == null || next == activePresenter) {
            return;
        }
        MapState previous = activePresenter;
        Logger.logInfo(TAG, String.format("switchPresenter %s -> %s", previous.getClass().getSimpleName(), next.getClass().getSimpleName()));

        if (presenterShown) {
            previous.onHide();
            previous.onLeft(next);
            previous.onDeactivate(next);
            previous.onClose(next);
            previous.onPanelClosed(next);
            previous.setActive(false);
        }

        activePresenter = next;

        if (presenterShown) {
            enterPresenter(next, previous);
            if (isResumed()) {
                next.onResume();
                next.onBecomeVisible();
                next.onResumeView();
            }
            updateMapPadding(false);
        } else {
            mapState.setModeId(modeIdOf(next));
        }
    }

    private void enterPresenter(MapState next, MapState previous) {
        next.onEntered(previous);
        next.activate();
        next.onActivate();
        next.onOpen(previous);
        next.onPanelChanged(previous);
        next.showEditTitle();
        next.onShow();
        next.setActive(true);
        applyFavoritesFilter();
        updateMapControls(false);
    }

    private int modeIdOf(MapState presenter) {
        return presenter == stationsPresenter ? 0 : presenter == directionsPresenter ? 1 : 2;
    }

    /**
     * Recomputes the suggested stations while the directions editor is shown.
     */
    private void refreshSuggestions(boolean afterRefresh) {
        if (activePresenter == directionsPresenter && directionsOverlay != null && stationsManager.hasStations()) {
            directionsPresenter.updateSuggestions(afterRefresh);
        }
    }
    //endregion

    //region Access for the presenters
    public HomeActivity<StationListItem> getHomeActivity() {
        return mActivity;
    }

    public GoogleMap getGoogleMap() {
        return map;
    }

    public boolean isExpanded() {
        return mapState.isMapReady();
    }

    /**
     * Hides the toolbar over the map, so the map takes the whole fragment.
     */
    public void expand() {
        if (isExpanded()) {
            return;
        }
        mapState.setMapReady(true);
        if (toolbarShadowAnimator != null) {
            toolbarShadowAnimator.animateHide();
        }
        if (presenterShown) {
            activePresenter.onSlideUp();
        }
        updateMapPadding(true);
    }

    /**
     * Brings the toolbar back over the map.
     */
    public void collapse() {
        if (!isExpanded()) {
            return;
        }
        mapState.setMapReady(false);
        if (toolbarShadowAnimator != null) {
            toolbarShadowAnimator.restoreOffset();
        }
        if (presenterShown) {
            activePresenter.onSlideDown();
        }
        updateMapPadding(true);
    }
    //endregion

    //region Camera
    public void moveCamera(CameraUpdate update) {
        if (map != null) {
            startedCameraTags.add(0);
            map.animateCamera(update);
        }
    }

    /**
     * Moves the camera now when the map is laid out; otherwise the move waits under its tag and a
     * later deferred move replaces it.
     */
    public void moveCameraDeferred(CameraUpdate update, int tag) {
        View root = getView();
        if (map != null && root != null && ViewCompat.isLaidOut(root)) {
            pendingCameraTag = 0;
            pendingCameraUpdate = null;
            startedCameraTags.add(tag);
            map.animateCamera(update);
        } else {
            pendingCameraTag = tag;
            pendingCameraUpdate = update;
        }
    }

    private void runPendingCameraMove() {
        if (pendingCameraUpdate != null) {
            moveCameraDeferred(pendingCameraUpdate, pendingCameraTag);
        }
    }

    @Override
    public void onMapChanged(CameraUpdate update, int reason) {
        moveCameraDeferred(update, reason);
    }

    /**
     * A move the fragment started itself reaches the location controller with the tag it was asked
     * with (2: the controller's own moves, which keep following the device); gestures and other
     * moves with the map's reason.
     */
    @Override
    public void onCameraMoveStarted(int reason) {
        Integer started = reason == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION
                ? startedCameraTags.poll() : null;
        int tag = started != null && started != 0 ? started : reason;
        if (myLocationController != null && presenterShown) {
            myLocationController.onCameraMoveStarted(tag);
        }
    }

    @Override
    public void onCameraIdle() {
        if (map == null) {
            return;
        }
        CameraPosition position = map.getCameraPosition();
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        mapState.setCameraPosition(position);
        mapState.setCenter(position.target);
        mapState.setBounds(bounds);
        // searches look around what the map shows
        searchResults.setLocation(position.target, bounds);

        directionsOverlay.onZoomChanged();
        poiOverlay.refresh();
        sponsorsPinsOverlay.refresh();
        if (myLocationController != null && presenterShown) {
            myLocationController.onCameraChanged(position);
        }
    }
    //endregion

    //region Map controls and padding
    /**
     * Shows the buttons of the active mode and the state of the stations data.
     */
    public void updateMapControls(boolean animate) {
        if (!viewsReady) {
            return;
        }
        boolean stations = activePresenter == stationsPresenter;
        boolean editor = activePresenter == directionsPresenter;
        boolean route = activePresenter == routePresenter;

        ViewUtils.setVisible(bikesDocksFab, stations || route && mapModeOptions.isActive());
        ViewUtils.setVisible(favoritesToggleButton, stations);
        ViewUtils.setVisible(refreshButton, stations);
        ViewUtils.setVisible(settingsButton, stations);
        ViewUtils.setVisible(footerShadow, editor);
        ViewUtils.setVisible(secondaryFab, editor);
        ViewUtils.setVisible(suspendedSchemeText, stationsManager.isSchemeSuspended());

        if (rentalTimerHelper.isVisibleAllowed()) {
            ViewUtils.setVisible(timerButton, stations);
        } else {
            rentalTimerHelper.hideRentalTimerButton(this);
        }

        if (bikesDocksFab != null) {
            bikesDocksFab.setImageResource(mapState.getPinMode() == PinMode.BIKE ? R.drawable.ic_bikes : R.drawable.ic_docks);
        }
        if (favoritesToggleButton != null) {
            favoritesToggleButton.setSelected(mapState.isFavoritesOnly());
        }
    }

    /**
     * Pads the map by the toolbar, the sheet and the active mode's panels, so the camera frames
     * what is not covered.
     */
    public void updateMapPadding(boolean animate) {
        int[] padding = {0, isExpanded() ? 0 : topPadding, 0, sheetHelper != null ? sheetHelper.getCurrentHeight() : 0};
        if (presenterShown) {
            activePresenter.adjustOffset(padding);
            activePresenter.adjustPadding(padding);
        }
        mapPadding = padding;
        if (map != null) {
            map.setPadding(padding[0], padding[1], padding[2], padding[3]);
        }
    }

    /**
     * Refreshes the status strip, the suspended-scheme label and the buttons after station data
     * changed.
     */
    public void updateStationsUI() {
        if (!viewsReady) {
            return;
        }
        if (refreshStationsView != null) {
            refreshStationsView.setUpdateStatusState(stationsManager.getUpdateStatus().getCurrentState());
        }
        updateMapControls(false);
    }

    private void updateBikePaths() {
        if (bikePathOverlay != null) {
            String cityId = cityManager.getCurrentCityId();
            bikePathOverlay.setVisible(cityId != null && PrefsStore.isBpEnabled(cityId) && bikePathsManager.isCityWithBikePaths());
        }
    }

    @Override
    protected void prepareOptionsMenu(Menu menu) {
        super.prepareOptionsMenu(menu);
        // Search belongs to the stations map; the directions modes show their own titles.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            searchItem.setVisible(activePresenter == stationsPresenter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (presenterShown && activePresenter.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region Selection
    /**
     * Shows interest as the selection: its marker is selected and the card shows it. null clears
     * the selection and hides the card.
     */
    public void showInterest(PointOfInterest interest) {
        PointOfInterest previous = mapState.getSelectedInterest();
        mapState.setSelectedInterest(interest);
        if (previous != null && previous != interest && presenterShown) {
            activePresenter.onPoiDeselected(previous);
        }
        selectOnMap(interest);

        if (infoWindowHelper != null) {
            infoWindowHelper.setInterest(interest);
            if (interest == null) {
                sheetHelper.animateHidden();
            } else {
                showSheet();
            }
        }
        updateMapPadding(false);
    }

    /**
     * Shows the selection again on the markers and in the card, leaving the sheet as it is.
     */
    void refreshInterest() {
        PointOfInterest selected = mapState.getSelectedInterest();
        selectOnMap(selected);
        if (infoWindowHelper != null) {
            infoWindowHelper.setInterest(selected);
        }
    }

    /**
     * Selects interest from a long press (StationMapHelper.handleLongPress).
     */
    public void selectInterest(PointOfInterest interest) {
        if (!activePresenter.canLongPress(interest)) {
            return;
        }
        if (activePresenter.onInterestLongPress(interest)) {
            handleInterestType(interest);
            showInterest(interest);
        }
    }

    public void clearSelection() {
        activePresenter.clearSelection();
    }

    /**
     * Clears a selection that the current data no longer holds: a station that is gone or a step
     * of a route that is no longer shown.
     */
    public void clearInvalidSelection() {
        PointOfInterest selected = mapState.getSelectedInterest();
        boolean valid = true;
        if (selected instanceof Station) {
            valid = stationsManager.getStationById(((Station) selected).getId()) != null;
        } else if (selected instanceof SearchDirectionStep) {
            SearchDirectionsRequest request = mapState.getDirectionsRequest();
            SearchDirectionsResponse response = request == null ? null : request.response();
            valid = response != null && response.getFirstRoute() != null
                    && response.getFirstRoute().getDirectionSteps().contains(selected);
        }
        if (!valid) {
            clearSelection();
        }
    }

    /**
     * Does what a type needs before it is shown: an address gets its pin and its address looked
     * up, a favourite place its pin, a step becomes the selected step.
     */
    public void handleInterestType(PointOfInterest interest) {
        if (interest instanceof WLAddress) {
            WLAddress address = (WLAddress) interest;
            if (!mapState.getAddresses().contains(address)) {
                mapState.getAddresses().add(address);
            }
            if (addressOverlay != null) {
                addressOverlay.addAddress(address);
            }
            // a dropped pin (or one whose look-up failed) asks for its address
            if (address.isPosition() || address.isPositionError()) {
                fetchAddress(address);
            }
        } else if (interest instanceof FavoritePlace) {
            if (favoritePlacesOverlay != null) {
                favoritePlacesOverlay.addPlace((FavoritePlace) interest);
            }
        } else if (interest instanceof SearchDirectionStep) {
            mapState.setSelectedStep((SearchDirectionStep) interest);
        }
    }

    /**
     * True when the card should open at full height for interest: it keeps the height the user
     * left it at.
     */
    public boolean shouldExpandInfoWindow(PointOfInterest interest) {
        return interest != null && BottomSheetHelper.SheetState.OPEN == mapState.getSheetState();
    }

    /**
     * Hides the card and keeps the selection.
     */
    public void hideSheet() {
        if (sheetHelper != null) {
            sheetHelper.animateHidden();
        }
    }

    /**
     * Shows the card of the selection again at its small height.
     */
    public void showSheet() {
        if (sheetHelper != null && mapState.getSelectedInterest() != null) {
            sheetHelper.showFromHidden();
        }
    }

    private void selectOnMap(PointOfInterest interest) {
        if (directionsOverlay != null) {
            directionsOverlay.setSelectedStation(interest instanceof Station ? (Station) interest : null);
            addressOverlay.setSelected(interest instanceof WLAddress ? (WLAddress) interest : null);
            favoritePlacesOverlay.setSelected(interest instanceof FavoritePlace ? (FavoritePlace) interest : null);
            poiOverlay.setSelected(interest instanceof Poi ? (Poi) interest : null);
            sponsorsPinsOverlay.setSelected(interest instanceof SponsorPin ? (SponsorPin) interest : null);
        }
    }

    private <T> T selectedAs(Class<T> type) {
        PointOfInterest selected = mapState.getSelectedInterest();
        return type.isInstance(selected) ? type.cast(selected) : null;
    }

    private PointOfInterest interestForMarker(Marker marker) {
        if (directionsOverlay == null || marker == null) {
            return null;
        }
        PointOfInterest interest = directionsOverlay.getStationForMarker(marker);
        if (interest == null) {
            interest = addressOverlay.getInterestForMarker(marker);
        }
        if (interest == null) {
            interest = favoritePlacesOverlay.getInterestForMarker(marker);
        }
        if (interest == null) {
            interest = poiOverlay.getInterestForMarker(marker);
        }
        if (interest == null) {
            interest = sponsorsPinsOverlay.getInterestForMarker(marker);
        }
        if (interest == null) {
            interest = parkingOverlay.stepForMarker(marker);
        }
        return interest;
    }

    /**
     * A point chosen in unified search is taken once: by the directions editor when a field asked
     * for it, else it is selected and shown.
     */
    private void consumeSearchResult() {
        PointOfInterest poi = mapState.getSelectedPoi();
        if (poi != null) {
            SearchMode mode = searchHandler.getDirection();
            boolean forDirections = mode == SearchMode.DIRECTION_FROM || mode == SearchMode.DIRECTION_TO;
            boolean select = !forDirections || activePresenter.onUnifiedSearchDirection(poi);
            if (select && activePresenter.selectPoi(poi)) {
                handleInterestType(poi);
                showInterest(poi);
                if (poi.getPosition() != null) {
                    moveCameraDeferred(CameraUpdateFactory.newLatLng(poi.getPosition()), 3);
                }
            }
            mapState.setSelectedPoi(null);
        }
        // A search left without a choice ends here too, so the search action opens again.
        searchHandler.setDirection(null);
    }
    //endregion

    //region Addresses
    /**
     * The address already on the map at position, else a new pin there. name and address, when
     * given, describe it before the look-up.
     */
    public WLAddress resolveAddress(String name, Address address, LatLng position) {
        for (WLAddress known : mapState.getAddresses()) {
            if (position != null && position.equals(known.getPosition())) {
                return known;
            }
        }
        WLAddress result = new WLAddress(position);
        if (address != null) {
            result.setPositionResolved(address);
        }
        Logger.logInfo(TAG, String.format("resolveAddress name=%s position=%s", name, position));
        mapState.getAddresses().add(result);
        if (addressOverlay != null) {
            addressOverlay.addAddress(result);
        }
        return result;
    }

    /**
     * Looks up the address of the pin's position; the card and the active mode hear the result.
     */
    public void fetchAddress(final WLAddress address) {
        LatLng position = address.getPosition();
        if (position == null) {
            return;
        }
        final LatLng requested = position;
        AddressUtils.AddressRequest request = geocoder.createRequest(getCoreApplication(), new AddressUtils.AddressCallback() {
            @Override
            public void onAddressResult(int code, LatLng position, Address result, long requestId) {
                if (code == AddressUtils.RESULT_FETCHING) {
                    return;
                }
                // the pin moved since this look-up started; a newer look-up brings its address
                if (!requested.equals(address.getPosition())) {
                    return;
                }
                if (code == AddressUtils.RESULT_NO_INTERNET) {
                    address.setErrorInternet();
                } else if (code == AddressUtils.RESULT_ERROR || result == null) {
                    address.setErrorResolving();
                } else {
                    address.setPositionResolved(result);
                }
                onAddressFetched(address);
            }
        });
        request.updateRequest(position, ++addressRequestId);
    }

    /**
     * Looks up the address of a new favourite place and stores it with the place.
     */
    public void fetchFavoriteAddress(final FavoritePlace place) {
        LatLng position = place.getPosition();
        if (position == null) {
            return;
        }
        AddressUtils.AddressRequest request = geocoder.createRequest(getCoreApplication(), new AddressUtils.AddressCallback() {
            @Override
            public void onAddressResult(int code, LatLng position, Address result, long requestId) {
                if (code != AddressUtils.RESULT_OK || result == null) {
                    return;
                }
                FavoritePlace updated = favoritePlacesManager.updateAddress(place.getId(), result);
                if (updated != null && favoritePlacesOverlay != null) {
                    favoritePlacesOverlay.updatePlace(updated);
                    if (place.equals(mapState.getSelectedInterest())) {
                        showInterest(updated);
                    }
                }
            }
        });
        request.updateRequest(position, ++addressRequestId);
    }

    private void onAddressFetched(WLAddress address) {
        if (!presenterShown) {
            return;
        }
        activePresenter.onAddressFetched(address);
        activePresenter.onAddressChosen(address);
        if (address == mapState.getSelectedInterest()) {
            infoWindowHelper.setInterest(address);
        }
    }

    /**
     * Once, when there is more than one favourite place: the card pages through them.
     */
    public void showSwipeHint(FavoritePlace place) {
        if (!PrefsStore.isViewedSwipeFavoriteHint() && favoritePlacesManager.getAllPlaces().size() > 1) {
            PrefsStore.markSwipeFavoriteHintViewed();
            Toast.makeText(getActivity(), R.string.map_swipe_favorites_hint, Toast.LENGTH_LONG).show();
        }
    }
    //endregion

    //region Favourites filter
    private void toggleFavoritesFilter() {
        String cityId = cityManager.getCurrentCityId();
        if (cityId == null) {
            return;
        }
        PrefsStore.setMapShowFavorites(!PrefsStore.isMapShowFavorites(cityId), cityId);
        // turns the filter off again, with the app's message, when there is no favourite station
        favoriteGroupsManager.checkForEmptyFavoriteFilter(R.string.no_stations_in_group);
        applyFavoritesFilter();
        activePresenter.onFavoritesFilterChanged();
        updateMapControls(false);
    }

    /**
     * The stored filter applies on the stations map; the directions modes show every station.
     */
    private void applyFavoritesFilter() {
        String cityId = cityManager.getCurrentCityId();
        if (activePresenter == stationsPresenter) {
            mapState.setFavoritesOnly(cityId != null && PrefsStore.isMapShowFavorites(cityId));
        } else {
            StationMapHelper.clearFavoritesFilter(getCoreApplication(), this);
        }
        if (directionsOverlay != null) {
            directionsOverlay.setFavoritesOnly(mapState.isFavoritesOnly());
        }
    }
    //endregion

    //region Click handlers bound by StationsFragment
    /**
     * directions_search and directions_steps_pager: a tap on the panel itself is taken here, so it
     * does not reach the map below.
     */
    protected void onPauseHook() {
    }

    /**
     * fav_toggle_btn: the favourite stations filter.
     */
    protected void onFavoritesToggleClicked() {
        toggleFavoritesFilter();
    }

    /**
     * rental_timer_btn: opens the rental timer.
     */
    protected void openRentalTimer() {
        RentalTimerActivity.launch(getActivity());
    }

    /**
     * fab_bikes_docks: the pins show bikes or docks.
     */
    protected void onDockBikeClicked() {
        PinMode pinMode = mapState.getPinMode() == PinMode.BIKE ? PinMode.DOCK : PinMode.BIKE;
        mapState.setPinMode(pinMode);
        if (directionsOverlay != null) {
            directionsOverlay.setPinMode(pinMode);
        }
        updateMapControls(false);
    }

    /**
     * Long press on fab_bikes_docks: the favourite stations filter.
     */
    protected void onFavoritesToggled() {
        toggleFavoritesFilter();
    }

    /**
     * refresh_btn: downloads the stations now.
     */
    protected void refreshStations() {
        stationsManager.executeUpdateNow();
    }

    /**
     * map_settings_btn: the map settings.
     */
    protected void refreshHome() {
        getHomeActivity().displayDefaultFragment();
    }
    //endregion

    //region Map callbacks
    @Override
    public boolean onMarkerClick(Marker marker) {
        PointOfInterest interest = interestForMarker(marker);
        if (interest == null) {
            return false;
        }
        if (activePresenter.canSelectMarker(marker, interest) && activePresenter.canSelectInterest(interest)
                && activePresenter.canSelect(interest) && activePresenter.onInterestSelected(interest)) {
            handleInterestType(interest);
            showInterest(interest);
        }
        return true;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        PointOfInterest interest = interestForMarker(marker);
        if (interest != null) {
            activePresenter.onInfoWindowClick(marker, interest);
        }
    }

    /**
     * A tap on the map clears the selection; with nothing selected it hides or brings back the
     * toolbar.
     */
    @Override
    public void onMapClick(LatLng point) {
        if (mapState.getSelectedInterest() != null) {
            if (activePresenter.onClearSelection()) {
                clearSelection();
            }
        } else if (isExpanded()) {
            collapse();
        } else {
            expand();
        }
    }

    /**
     * A long press selects the station nearest to the device with bikes (or docks).
     */
    @Override
    public void onMapLongClick(LatLng point) {
        if (directionsOverlay != null) {
            StationMapHelper.handleLongPress(this, directionsOverlay);
        }
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    /**
     * A dragged address pin takes its new position and looks up its address again.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        WLAddress address = addressOverlay != null ? addressOverlay.getInterestForMarker(marker) : null;
        if (address != null) {
            address.setPosition(marker.getPosition());
            activePresenter.onMarkerPoiChanged(marker, address);
            fetchAddress(address);
            if (address == mapState.getSelectedInterest()) {
                infoWindowHelper.setInterest(address);
            }
        }
    }
    //endregion

    //region Sheet and card pager
    @Override
    public void onHeightChanged(BottomSheet sheet, int fromHeight, int toHeight, boolean animationPending) {
        mapState.setSheetState(sheetHelper.getMode());
        if (presenterShown) {
            activePresenter.onSheetHeightsChanged(new int[]{0, topPadding, 0, toHeight});
        }
        if (!animationPending) {
            updateMapPadding(false);
        }
    }

    /**
     * The card was swiped to another point: it becomes the selection and the camera follows.
     */
    @Override
    public void onPointSelected(PointOfInterest item) {
        mapState.setSelectedInterest(item);
        selectOnMap(item);
        if (item != null && item.getPosition() != null) {
            moveCamera(CameraUpdateFactory.newLatLng(item.getPosition()));
        }
    }

    @Override
    public void onDataChanged() {
        updateMapPadding(false);
    }
    //endregion

    //region Data callbacks (called off the main thread; the work is posted to it)
    @Override
    public void onNewDataArrived(final UpdateStatus status) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (directionsOverlay != null) {
                    directionsOverlay.setStations(stationsManager.getStations());
                }
                // the selection shows the new data of its station
                Station selected = selectedAs(Station.class);
                Station current = selected != null ? stationsManager.getStationById(selected.getId()) : null;
                if (current != null) {
                    mapState.setSelectedInterest(current);
                }
                if (infoWindowHelper != null) {
                    infoWindowHelper.onStationsUpdated();
                    infoWindowHelper.refreshPager();
                }
                refreshSuggestions(true);
                clearInvalidSelection();
                updateStationsUI();
            }
        });
    }

    @Override
    public void onUpdateStatusChanged(final UpdateStatus status) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                updateStationsUI();
            }
        });
    }

    @Override
    public void onSyncStarted(String name) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (infoWindowHelper != null) {
                    infoWindowHelper.refreshPager();
                }
            }
        });
    }

    @Override
    public void onSyncEnded(FavoriteGroup fromServer) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (directionsOverlay != null) {
                    directionsOverlay.setFavoriteStations(favoriteGroupsManager.getFavoriteStations());
                }
                if (infoWindowHelper != null) {
                    infoWindowHelper.refreshPager();
                }
            }
        });
    }

    @Override
    public void onStationAdded(long group, final long station) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (directionsOverlay != null) {
                    directionsOverlay.addFavorite(station);
                }
                Station selected = selectedAs(Station.class);
                if (infoWindowHelper != null && selected != null && selected.getId() == station) {
                    infoWindowHelper.onFavoriteAdded(station);
                }
            }
        });
    }

    @Override
    public void onStationDeleted(long group, final long station) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (directionsOverlay != null) {
                    directionsOverlay.removeFavorite(station);
                }
                if (infoWindowHelper != null) {
                    infoWindowHelper.onFavoriteRemoved(station);
                }
                favoriteGroupsManager.checkForEmptyFavoriteFilter(R.string.no_stations_in_group);
                applyFavoritesFilter();
                updateMapControls(false);
            }
        });
    }

    @Override
    public void onFavoritesDeactivated() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                StationMapHelper.clearFavoritesFilter(getCoreApplication(), StationMapFragment.this);
                if (directionsOverlay != null) {
                    directionsOverlay.setFavoritesOnly(false);
                    directionsOverlay.setFavoriteStations(favoriteGroupsManager.getFavoriteStations());
                }
                updateMapControls(false);
            }
        });
    }

    @Override
    public void onUpdateFinished(boolean success, Station station, UpdateFavoriteGroupTask task, String errorMessage) {
        if (!success && errorMessage != null && getActivity() != null) {
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
        }
        if (infoWindowHelper != null) {
            infoWindowHelper.refreshPager();
        }
    }

    @Override
    public void onCityChanged(final City city) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                mapState.setBusy(false);
                // moves only when the map showed another city before
                StationMapHelper.centerOnCity(getCoreApplication(), StationMapFragment.this);
                if (city != null) {
                    mapState.setCityId(city.getCityId());
                }
                clearSelection();
                if (directionsOverlay != null) {
                    directionsOverlay.setFavoriteStations(favoriteGroupsManager.getFavoriteStations());
                }
                applyFavoritesFilter();
                updateBikePaths();
                updateStationsUI();
            }
        });
    }

    @Override
    public void onCityNotFound(String cityRequested) {
    }

    @Override
    public void onCitiesIndexChanged() {
    }

    /**
     * Runs task on the main thread while the fragment is attached and has its map; the map and
     * its overlays outlive the fragment's view while it is on the back stack.
     */
    private void runOnUi(final Runnable task) {
        UiThreadExecutor.runTask(UI_TASK_ID, new Runnable() {
            @Override
            public void run() {
                if (map != null && directionsOverlay != null && getActivity() != null) {
                    task.run();
                }
            }
        }, 0L);
    }
    //endregion

    //region Dialogs and back key, forwarded to the active mode
    @Override
    public void onHintDialog(int pressedButton, int dialogId) {
        activePresenter.onHintDialog(pressedButton, dialogId);
    }

    @Override
    public void styleProxyDrawView(ProxyDrawView proxyDrawView, int dialogId) {
        activePresenter.styleProxyDrawView(proxyDrawView, dialogId);
    }

    @Override
    public void onInputDialogInput(String input, int dialogId) {
        activePresenter.onDialogResult(input, dialogId);
    }

    @Override
    public boolean onBackKeyPressed() {
        return presenterShown && activePresenter.onBackPressed();
    }
    //endregion

    /**
     * The card's sheet as the modes drive it.
     */
    final class InfoSheet {
        BottomSheetHelper.SheetState getState() {
            return sheetHelper.getMode();
        }

        BottomSheetHelper.SheetState getSheetState() {
            return getState();
        }

        boolean isSheetOpen() {
            BottomSheetHelper.SheetState state = getState();
            return state != null && state != BottomSheetHelper.SheetState.HIDDEN;
        }

        /**
         * To the full height; a hidden card (hideSheet may still be sliding it away) comes up
         * from nothing.
         */
        void expand() {
            sheetHelper.restoreHeight();
        }

        /**
         * To the small height; a hidden card comes up from nothing, as for a new selection.
         */
        void collapse() {
            if (getState() == BottomSheetHelper.SheetState.HIDDEN) {
                sheetHelper.setHiddenInstant();
                sheetHelper.showFromHidden();
            } else {
                sheetHelper.animateToMin();
            }
        }

        void hide() {
            sheetHelper.animateHidden();
        }

        /**
         * Open goes to the small height, showing to hidden.
         */
        void close() {
            sheetHelper.toggleState();
        }

        /**
         * Hidden at once, without animation.
         */
        void reset() {
            sheetHelper.setHiddenInstant();
        }
    }

    /**
     * The bikes/docks options are in use while the city has stations.
     */
    private final class MapModeOptions implements Activatable {
        @Override
        public boolean isActive() {
            return stationsManager.hasStations();
        }
    }

    /**
     * Address pins (search results, dropped pins); they can be dragged.
     */
    static final class AddressOverlay extends SingleIconOverlay<WLAddress> {
        AddressOverlay(Context context, GoogleMap map) {
            super(context, map, R.drawable.ic_address_pin, true);
        }

        void addAddress(WLAddress address) {
            getOrCreateMarker(address);
        }

        void removeAddress(WLAddress address) {
            if (getMarkerForInterest(address) != null) {
                removeMarker(address);
            }
        }
    }

    /**
     * Favourite place pins.
     */
    static final class FavoritePlacesOverlay extends SingleIconOverlay<FavoritePlace> {
        FavoritePlacesOverlay(Context context, GoogleMap map) {
            super(context, map, R.drawable.ic_favorite_place_pin, false);
        }

        void addPlace(FavoritePlace place) {
            getOrCreateMarker(place);
        }

        void removePlace(FavoritePlace place) {
            if (getMarkerForInterest(place) != null) {
                removeMarker(place);
            }
        }

        /**
         * Places are equal by id, so the pin of the old copy is replaced by one for place.
         */
        void updatePlace(FavoritePlace place) {
            boolean selected = getSelectedMarker() != null && getSelectedMarker() == getMarkerForInterest(place);
            removePlace(place);
            getOrCreateMarker(place);
            if (selected) {
                setSelected(place);
            }
        }
    }
}
