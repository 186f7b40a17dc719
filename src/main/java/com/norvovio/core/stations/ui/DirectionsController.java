/*
 * Drives the directions mode of the station map, keeping the origin and destination in the
 * fragment's shared mapState and mirroring them in the directionsSearch header fields, warning
 * icons and overlays. Each endpoint change follows one path: write mapState, fill a missing origin
 * from the user position, refresh the header views, then call requestDirectionsIfReady. A request
 * is answered from one of two cached slots (via and alternate), or else by an asynchronous
 * DirectionsSearchTask whose result comes back in onResult. When the user has asked for the route,
 * showDirectionsResult hands over to the route presenter; otherwise it draws the route and zooms
 * to it.
 */
package com.norvovio.core.stations.ui;

import android.app.AlertDialog;
import android.os.Build;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.norvovio.core.R;
import com.norvovio.core.data.WLAddress;
import com.norvovio.core.directions.SearchDirectionStep;
import com.norvovio.core.directions.search.DirectionsSearchTask;
import com.norvovio.core.directions.search.SearchResult;
import com.norvovio.core.map.CurrentPosition;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.ui.hint.HintDialogFragment;
import com.norvovio.core.ui.view.ProxyDrawView;
import com.norvovio.core.unifiedsearch.ui.UnifiedSearchFragment.SearchMode;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.NetworkUtils;
import com.norvovio.core.util.PointOfInterest;
import com.norvovio.core.util.PrefsStore;
import com.norvovio.core.util.UiHelper;
import com.norvovio.core.util.ViewAnimations;
import com.norvovio.core.util.ViewUtils;
import com.google.android.gms.maps.model.LatLng;

/**
 * Acts as the map delegate while directions are edited. It also listens for search task results
 * and for the suggested-station hint dialog.
 */
class DirectionsController extends MapDelegate implements DirectionsSearchTask.ResultListener, HintDialogFragment.HintDialogListener {
    /**
     * Measured height of the directions header, read in setupViews. computeHeaderOffset uses it to
     * place the secondary FAB.
     */
    private int headerHeight;
    /**
     * Created in setupViews and set to null in onDestroyCleanup, so every slide call below assumes
     * setupViews has run since the last cleanup.
     */
    private SlideAnimator slideHelper;

    /**
     * The fragment this presenter drives: the same object MapState keeps as fragment.
     */
    private final StationMapFragment mapFragment;

    /**
     * Keeps its own typed reference to the fragment because the rest of this class reaches
     * fragment fields such as mapState, directionsSearch and secondaryFab.
     */
    public DirectionsController(StationMapFragment mapFragment) {
        super(mapFragment, 1);
        this.mapFragment = mapFragment;
    }

    @Override
    public void setupViews() {
        // Measured sizes are read right below, before layout may have run, so the views are
        // measured with unspecified specs first.
        mapFragment.footerShadow.measure(0, 0);
        mapFragment.directionsSearch.measure(0, 0);
        // headerHeight must be read here, after the measure call, because computeHeaderOffset at
        // the end of this method already depends on it.
        headerHeight = mapFragment.directionsSearch.getMeasuredHeight();
        slideHelper = new SlideAnimator(mapFragment.footerShadow, Gravity.TOP, 0, mapFragment.footerShadow.getMeasuredHeight());
        mapFragment.directionsSearch.setSwitchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swapEndpoints();
            }
        });
        mapFragment.directionsSearch.setFromClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchFromField();
            }
        });
        mapFragment.directionsSearch.setToClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchToField();
            }
        });
        // When the origin station is both out of service and empty, only the unavailable message
        // is shown, because that check comes first in the else-if chain.
        mapFragment.directionsSearch.setFromWarningClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PointOfInterest poi = mapFragment.mapState.getOrigin();
                if (poi instanceof Station) {
                    Station station = (Station) poi;
                    if (hasStationWarning(StationWarning.UNAVAILABLE, Direction.FROM))
                        Toast.makeText(mapFragment.getContext(), mapFragment.getContext().getString(R.string.MAP_DIRECTIONS_WARNING_MESSAGE_STATION_UNAVAILABLE, station.getName()), Toast.LENGTH_LONG).show();
                    else if (hasStationWarning(StationWarning.EMPTY, Direction.FROM))
                        Toast.makeText(mapFragment.getContext(), mapFragment.getContext().getString(R.string.MAP_DIRECTIONS_WARNING_MESSAGE_STATION_NO_BIKES, station.getName()), Toast.LENGTH_LONG).show();
                }
            }
        });
        // Mirrors the origin handler for the destination, but checks for missing docks instead of
        // missing bikes, since the trip ends at this station.
        mapFragment.directionsSearch.setToWarningClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PointOfInterest poi = mapFragment.mapState.getDestination();
                if (poi instanceof Station) {
                    Station station = (Station) poi;
                    if (hasStationWarning(StationWarning.UNAVAILABLE, Direction.TO))
                        Toast.makeText(mapFragment.getContext(), mapFragment.getContext().getString(R.string.MAP_DIRECTIONS_WARNING_MESSAGE_STATION_UNAVAILABLE, station.getName()), Toast.LENGTH_LONG).show();
                    else if (hasStationWarning(StationWarning.FULL, Direction.TO))
                        Toast.makeText(mapFragment.getContext(), mapFragment.getContext().getString(R.string.MAP_DIRECTIONS_WARNING_MESSAGE_STATION_NO_DOCKS, station.getName()), Toast.LENGTH_LONG).show();
                }
            }
        });
        // If the one-time hint dialog opens, applying the suggestion is deferred to onHintDialog
        // (request code 205). Otherwise the suggestion is applied at once.
        mapFragment.directionsSearch.setFromSuggestedClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean hintShown = showSuggestedStationHint(true);
                if (!hintShown) {
                    // Hint was not shown due to conditions not being met so, do regular work
                    applySuggestedOrigin();
                }
            }
        });
        mapFragment.directionsSearch.setToSuggestedClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean hintShown = showSuggestedStationHint(false);
                if (!hintShown) {
                    // Hint was not shown due to conditions not being met so, do regular work
                    applySuggestedDestination();
                }
            }
        });
        // Sets the warning and suggestion icons for whatever endpoints mapState already holds
        // before the header is shown.
        updateWarnings();
        slideHelper.setVisibleInstant(true);
        // The shadow is raised by topPadding only when the map is ready, which matches the offset
        // term in computeHeaderOffset.
        mapFragment.footerShadow.setTranslationY(mapFragment.mapState.isMapReady() ? -mapFragment.topPadding : 0);

        // The FAB is measured here because computeHeaderOffset on the last line reads its measured
        // height.
        mapFragment.secondaryFab.measure(0, 0);
        mapFragment.secondaryFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDirectionsTapped();
            }
        });
        // Stays disabled until onBecomeVisible enables it.
        ViewUtils.setViewEnabled(mapFragment.secondaryFab, false);
        mapFragment.secondaryFab.setTranslationY(computeHeaderOffset());
    }

    /**
     * Replaces the origin with the suggested station only when the origin is not already a Station
     * (null or another kind of place). If the suggested station has the same id as a destination
     * station, a toast is shown instead, so the trip never starts and ends at one station.
     */
    private void applySuggestedOrigin() {
        boolean replaceOrigin = ! (mapFragment.mapState.getOrigin() instanceof Station);
        if (replaceOrigin) {
            Station originStation = mapFragment.stationsManager.getStationById(mapFragment.mapState.getSuggestedFromStationId());
            boolean stationsSame = false;
            PointOfInterest poi = mapFragment.mapState.getDestination();
            if (poi instanceof Station) {
                stationsSame = ((Station) poi).getId() == originStation.getId();
            }
            if (!stationsSame) {
                // setOrigin may start a directions request. updateViews then redraws the selection
                // and overlays for the new endpoint.
                setOrigin(originStation);
                updateViews();
            } else {
                Toast.makeText(mapFragment.getContext(), mapFragment.getContext().getString(R.string.MAP_DIRECTIONS_WARNING_MESSAGE_SUGGESTED_ORIGIN_STATION_SAME_AS_DESTINATION), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Destination counterpart of applySuggestedOrigin. It compares the suggested station's id
     * against an origin station.
     */
    private void applySuggestedDestination() {
        boolean replaceDestination = ! (mapFragment.mapState.getDestination() instanceof Station);
        if (replaceDestination) {
            Station destStation = mapFragment.stationsManager.getStationById(mapFragment.mapState.getSuggestedToStationId());
            boolean stationsSame = false;
            PointOfInterest poi = mapFragment.mapState.getOrigin();
            if (poi instanceof Station) {
                stationsSame = ((Station) poi).getId() == destStation.getId();
            }
            if (!stationsSame) {
                setDestination(destStation);
                updateViews();
            } else {
                Toast.makeText(mapFragment.getContext(), mapFragment.getContext().getString(R.string.MAP_DIRECTIONS_WARNING_MESSAGE_SUGGESTED_DESTINATION_STATION_SAME_AS_ORIGIN), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Request codes 205 and 206 are the origin and destination hints set in
     * showSuggestedStationHint. The suggestion is applied whichever button closed the dialog. Only
     * the positive button marks the hint as viewed, so any other result lets it appear again on
     * the next tap.
     */
    @Override
    public void onHintDialog(int result, int requestCode) {
        if (requestCode == 205) {
            if (result == AlertDialog.BUTTON_POSITIVE) {
                PrefsStore.markDirectionBikeDockHintViewed();
            }
            applySuggestedOrigin();
        } else if (requestCode == 206) {
            if (result == AlertDialog.BUTTON_POSITIVE) {
                PrefsStore.markDirectionBikeDockHintViewed();
            }
            applySuggestedDestination();
        }
        // Clears the flag that blocks a second hint and drops the field snapshot that
        // styleProxyDrawView drew.
        mapFragment.hintShown = false;
        mapFragment.mapState.setBitmap(null);
    }

    /**
     * Overlays the captured bitmap of the tapped field (from or to) onto the hint, so the field
     * shows through the dialog. The request code picks which field.
     */
    @Override
    public void styleProxyDrawView(ProxyDrawView view, int requestCode) {
        if (requestCode == 205) {
            view.setView(mapFragment.directionsSearch.fromText, mapFragment.mapState.getBitmap());
            view.setAction(R.drawable.hint_press, R.color.primary_light_text_color, 2);
        } else if (requestCode == 206) {
            view.setView(mapFragment.directionsSearch.toText, mapFragment.mapState.getBitmap());
            view.setAction(R.drawable.hint_press, R.color.primary_light_text_color, 3);
        }
    }

    /**
     * Shows the hint only if it was never confirmed and no other hint is open. It snapshots the
     * tapped field into mapState for styleProxyDrawView. It returns true only when the dialog was
     * shown, and the caller then leaves the suggestion to onHintDialog.
     */
    private boolean showSuggestedStationHint(boolean isStart) {
        boolean hintShown = false;
        if (!PrefsStore.isViewedDirectionBikeDockHint() && !mapFragment.hintShown) {
            mapFragment.mapState.setBitmap(ViewUtils.captureView(isStart ? mapFragment.directionsSearch.fromText : mapFragment.directionsSearch.toText));
            HintDialogFragment.Builder builder = new HintDialogFragment.Builder();
            builder.setTitleId(R.string.MAP_DIRECTIONS_SUGGESTED_STATION_HINT_TITLE);
            builder.setMsgId(isStart ? R.string.MAP_DIRECTIONS_SUGGESTED_STATION_START_HINT_MESSAGE : R.string.MAP_DIRECTIONS_SUGGESTED_STATION_END_HINT_MESSAGE);
            builder.setPosBtnId(R.string.MAP_BTN_HINT_VIEW_GOT_IT);
            builder.setDialogId(isStart ? 205 : 206);
            builder.setTopElement(true);
            HintDialogFragment fragment = builder.build();
            fragment.show(mapFragment.getActivity());
            mapFragment.hintShown = true;
            hintShown = true;
        }
        return hintShown;
    }

    @Override
    public void showEditTitle() {
        super.showEditTitle();
        HomeActivity<?> activity = mapFragment.getHomeActivity();
        activity.setHomeAsUp(true);
        activity.getToolbar().setTitle(R.string.direction_edit_title);
    }

    /**
     * Enables the FAB and re-attaches this controller to a search task still kept in mapState, so
     * a fetch started earlier still delivers its result here.
     */
    @Override
    public void onBecomeVisible() {
        super.onBecomeVisible();
        slideHelper.setVisible(true);
        ViewUtils.setViewEnabled(mapFragment.secondaryFab, true);
        DirectionsSearchTask route = mapFragment.mapState.getRoute();
        if (route != null) {
            route.setListener(this);
        }
        refreshEndpointViews();
    }

    /**
     * Only detaches the listener of a running task and does not cancel it, unlike
     * cancelDirectionsRequest. onBecomeVisible can therefore re-attach the task later.
     */
    @Override
    public void cancelPendingRequest() {
        super.cancelPendingRequest();
        DirectionsSearchTask route = mapFragment.mapState.getRoute();
        if (route != null) {
            route.detachListener();
        }
    }

    /**
     * Always leaves directions for the stations presenter and consumes the event.
     */
    @Override
    public boolean onBackPressed() {
        mapFragment.switchPresenter(mapFragment.stationsPresenter);
        return true;
    }

    /**
     * Back is tried in this order: the base handling, then hiding the sheet when the map is ready,
     * and only then leaving for the stations presenter. Example: map ready and the base did not
     * handle it, so the sheet hides and directions stay open. The method returns true in every
     * case.
     */
    @Override
    public boolean handleBack() {
        boolean handled = super.handleBack();
        if (!handled) {
            // Beware of coded logical order here, look carefully before refactoring
            if (mapFragment.mapState.isMapReady()) {
                mapFragment.hideSheet();
                handled = true;
            }
        }
        if (!handled) {
            mapFragment.switchPresenter(mapFragment.stationsPresenter);
        }
        return true;
    }

    @Override
    public void onPanelHidden() {
        cancelDirectionsRequest();
    }

    /**
     * Resets the route-requested flag and the header slide, freezes any live-position endpoint
     * into a snapshot, and then recomputes in the order the comment below explains.
     */
    @Override
    public void onPanelChanged(MapState newPresenter) {
        super.onPanelChanged(newPresenter);
        // When the route presenter is the new one and a route step is selected, the info window is
        // collapsed.
        if (newPresenter == mapFragment.routePresenter) {
            if (mapFragment.mapState.getSelectedInterest() instanceof SearchDirectionStep) {
                mapFragment.infoWindow.collapse();
            }
        }
        mapFragment.mapState.setRouteRequested(false);
        slideHelper.setVisible(true);
        mapFragment.hideSheet();
        slideHelper.hideInstant();
        layoutHeader();
        PointOfInterest origin = mapFragment.mapState.getOrigin();
        PointOfInterest destination = mapFragment.mapState.getDestination();
        if (origin instanceof CurrentPosition) {
            mapFragment.mapState.setOrigin(((CurrentPosition) origin).snapshot()); // freeze the position
        }
        if (destination instanceof CurrentPosition) {
            mapFragment.mapState.setDestination(((CurrentPosition) destination).snapshot()); // freeze the position
        }
        // fillMissingOrigin runs before the suggestions and refreshEndpointViews so a filled-in
        // origin gets its suggested station and shows in the field, and the request comes last,
        // once both endpoints are final.
        refreshSelection();
        fillMissingOrigin();
        refreshOverlays();
        refreshEndpointViews();
        requestDirectionsIfReady();
    }

    /**
     * Saves suggestions, and when the old presenter is the stations presenter also clears the step
     * selection, the info window and both suggested station ids. In every case it cancels any
     * fetch, resets the slide, hides the FAB and clears the route-requested flag.
     */
    @Override
    public void onPanelClosed(MapState oldPresenter) {
        super.onPanelClosed(oldPresenter);
        saveSuggestions();
        if (oldPresenter == mapFragment.stationsPresenter) {
            if (mapFragment.mapState.getSelectedInterest() instanceof SearchDirectionStep) {
                mapFragment.showInterest(null);
            }
            mapFragment.mapState.setSelectedStep((SearchDirectionStep) null);
            mapFragment.infoWindow.reset();
            mapFragment.mapState.setSuggestedFromStationId(null);
            mapFragment.mapState.setSuggestedToStationId(null);
        }
        cancelDirectionsRequest();
        slideHelper.resetSlide();
        dismissHeader();
        mapFragment.mapState.setRouteRequested(false);
    }

    @Override
    public void onDestroyCleanup() {
        super.onDestroyCleanup();
        slideHelper = null;
    }

    /**
     * Removes the step highlight only when the cleared selection was a route step. The base result
     * is passed through unchanged.
     */
    @Override
    public boolean onClearSelection() {
        boolean handled = super.onClearSelection();
        if (mapFragment.mapState.getSelectedInterest() instanceof SearchDirectionStep) {
            mapFragment.parkingOverlay.setHighlightedStep(null);
        }
        return handled;
    }

    /**
     * Returns false only for a route step, after showing it, storing it as the selected step,
     * highlighting it, hiding the sheet and expanding the info window. Every other value, null
     * included, just clears the highlight and returns true.
     */
    @Override
    public boolean selectPoi(PointOfInterest poi) {
        boolean processed = true;
        if (poi == null || !(poi instanceof SearchDirectionStep)) {
            mapFragment.parkingOverlay.setHighlightedStep(null);
        } else {
            SearchDirectionStep step = (SearchDirectionStep) poi;
            mapFragment.showInterest(step);
            mapFragment.mapState.setSelectedStep(step);
            mapFragment.parkingOverlay.setHighlightedStep(step);
            mapFragment.hideSheet();
            mapFragment.infoWindow.expand();
            processed = false;
        }
        return processed;
    }

    /**
     * Endpoints are matched by reference against mapState. The method always reports the change as
     * handled.
     */
    @Override
    public boolean onMarkerPoiChanged(com.google.android.gms.maps.model.Marker marker, PointOfInterest poi) {
        MapUiState ui = mapFragment.mapState;
        // Moving an endpoint's marker redraws selection and overlays. The route is requested again
        // only when isOriginOrDestination reports a change.
        if (poi == ui.getOrigin() || poi == ui.getDestination()) {
            refreshSelection();
            refreshOverlays();
        }
        boolean recompute = isOriginOrDestination(poi);
        if (recompute) {
            refreshEndpointViews();
            requestDirectionsIfReady();
        }
        return true;
    }

    @Override
    public boolean onPoiDeselected(PointOfInterest poi) {
        mapFragment.parkingOverlay.setHighlightedStep(null);
        return true;
    }

    /**
     * Uses the currently selected interest as the new origin.
     */
    @Override
    public void onRouteRequested() {
        setOrigin(mapFragment.mapState.getSelectedInterest());
        updateViews();
    }

    /**
     * Uses the currently selected interest as the new destination.
     */
    @Override
    public void onFavoriteToggled() {
        setDestination(mapFragment.mapState.getSelectedInterest());
        updateViews();
    }

    @Override
    void updateViews() {
        super.updateViews();
        refreshSelection();
        refreshOverlays();
    }

    /**
     * When clearMatchingDirections reports a change for the selected interest, the header fields
     * are refreshed before the base share handling runs.
     */
    @Override
    public void onShareRequested() {
        if (clearMatchingDirections(mapFragment.mapState.getSelectedInterest())) {
            refreshEndpointViews();
        }
        super.onShareRequested();
    }

    /**
     * onSlideUp and onSlideDown move the FAB by plus or minus topPadding with a relative yBy
     * animation, so they must alternate. Two slides in the same direction would shift the FAB
     * twice.
     */
    @Override
    public void onSlideUp() {
        super.onSlideUp();
        slideHelper.restoreOffset();
        mapFragment.secondaryFab.animate().yBy(mapFragment.topPadding).setDuration(200);
    }

    @Override
    public void onSlideDown() {
        super.onSlideDown();
        slideHelper.setOffset(-mapFragment.topPadding);
        mapFragment.secondaryFab.animate().yBy(-mapFragment.topPadding).setDuration(200);
    }

    /**
     * Adds the part of the header below the top padding to the second value. Example: header 180
     * and topPadding 60 add 120.
     */
    @Override
    public void adjustOffset(int[] values) {
        super.adjustOffset(values);
        values[1] += mapFragment.directionsSearch.getMeasuredHeight() - mapFragment.topPadding;
    }

    /**
     * Reads the mode that openSearch stored to decide which endpoint gets mapState's selected POI.
     * It always returns false.
     */
    @Override
    public boolean onUnifiedSearchDirection(PointOfInterest place) {
        SearchMode mode = mapFragment.searchHandler.getDirection();
        if (SearchMode.DIRECTION_FROM == mode) {
            setOrigin(mapFragment.mapState.getSelectedPoi());
        } else if (SearchMode.DIRECTION_TO == mode) {
            setDestination(mapFragment.mapState.getSelectedPoi());
        }
        return false;
    }

    /**
     * Matches by reference, so only the exact address object held as origin or destination
     * refreshes its field. Any other address is ignored.
     */
    @Override
    public void onAddressChosen(WLAddress address) {
        if (address == mapFragment.mapState.getOrigin()) {
            mapFragment.directionsSearch.setFromPoi(address);
        } else if (address == mapFragment.mapState.getDestination()) {
            mapFragment.directionsSearch.setToPoi(address);
        }
    }

    /**
     * Manually set direction from and to.
     *
     * @param poi
     */
    private void setOrigin(PointOfInterest poi) {
        // buildDirectionPair gets the new place, the current origin and the current destination. A
        // null result leaves both endpoints unchanged.
        Pair<PointOfInterest, PointOfInterest> directions = buildDirectionPair(poi, mapFragment.mapState.getOrigin(), mapFragment.mapState.getDestination());
        applyEndpoints(directions, Direction.FROM);
    }

    /**
     * Passes the destination first, so the pair's first element is again the end being set.
     */
    private void setDestination(PointOfInterest poi) {
        Pair<PointOfInterest, PointOfInterest> directions = buildDirectionPair(poi, mapFragment.mapState.getDestination(), mapFragment.mapState.getOrigin());
        applyEndpoints(directions, Direction.TO);
    }

    /**
     * The pair holds the changed end first and the other end second. For FROM that gives origin =
     * first; for TO it gives origin = second and destination = first. After the write, a missing
     * origin is filled, the fields are refreshed and directions are requested when possible.
     */
    private void applyEndpoints(Pair<PointOfInterest, PointOfInterest> org, Direction direction) {
        if (org != null) {
            mapFragment.mapState.setOrigin(direction == Direction.FROM ? org.first : org.second);
            mapFragment.mapState.setDestination(direction == Direction.FROM ? org.second : org.first);
            fillMissingOrigin();
            refreshEndpointViews();
            requestDirectionsIfReady();
        }
    }

    /**
     * Acts only while this controller is the active presenter. With no current request it either
     * warns that an endpoint is missing or sets route-requested, so the coming result opens the
     * route presenter. With a current request it switches to the route presenter at once.
     */
    private void onDirectionsTapped() {
        if (mapFragment.activePresenter == this) {
            if (mapFragment.mapState.getDirectionsRequest() == null) {
                if (!canRequestDirections()) {
                    // Show user that both the origin and destination should be provided
                    Toast.makeText(mapFragment.getHomeActivity(), R.string.map_directions_origin_and_destination_must_be_chosen, Toast.LENGTH_SHORT).show();
                } else {
                    mapFragment.mapState.setRouteRequested(true);
                    requestDirectionsIfReady();
                }
            } else {
                mapFragment.switchPresenter(mapFragment.routePresenter);
            }
        }
    }

    /**
     * Places the FAB at the computed offset before zooming it in, so the animation starts from the
     * final spot.
     */
    public void layoutHeader() {
        mapFragment.secondaryFab.setY(computeHeaderOffset());
        ViewAnimations.zoomIn(mapFragment.secondaryFab);
    }

    public void dismissHeader() {
        ViewAnimations.zoomOut(mapFragment.secondaryFab);
    }

    /**
     * Example on Lollipop or later (the padding terms are 0) with headerHeight 200, topPadding 50,
     * a ready map and a FAB 140 high: 0 + 150 - 42 = 108. The same values with the map not ready
     * give 158. Before Lollipop the FAB's own padding is taken off its height and from the top.
     */
    private float computeHeaderOffset() {
        int shadowPadding = headerHeight - mapFragment.topPadding;
        int offset = mapFragment.mapState.isMapReady() ? 0 : mapFragment.topPadding;
        int paddingTop = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? mapFragment.secondaryFab.getPaddingTop() : 0;
        int paddingBottom = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? mapFragment.secondaryFab.getPaddingBottom() : 0;
        return offset - paddingTop + shadowPadding - (mapFragment.secondaryFab.getMeasuredHeight() - paddingTop - paddingBottom) * 0.3f;
    }

    // UI methods
    private void swapEndpoints() {
        // A live-position endpoint is replaced by a fresh snapshot before the swap, so both ends
        // hold fixed places after it.
        PointOfInterest org = mapFragment.mapState.getOrigin();
        PointOfInterest dst = mapFragment.mapState.getDestination();
        org = (org instanceof CurrentPosition) ? mapFragment.currentPosition.snapshot() : org;
        dst = (dst instanceof CurrentPosition) ? mapFragment.currentPosition.snapshot() : dst;
        mapFragment.mapState.setOrigin(dst);    // from
        mapFragment.mapState.setDestination(org); // dest
        // Example: origin X and no destination become no origin and destination X. The origin is
        // then filled with the user's position when one is known.
        fillMissingOrigin();
        refreshEndpointViews();
        requestDirectionsIfReady();
        refreshSelection();
        refreshOverlays();
    }

    private void searchFromField() {
        openSearch(SearchMode.DIRECTION_FROM, mapFragment.mapState.getOrigin());
    }

    private void searchToField() {
        openSearch(SearchMode.DIRECTION_TO, mapFragment.mapState.getDestination());
    }

    /**
     * Prefills the search with the current endpoint's name (null when unset) and records the mode
     * that onUnifiedSearchDirection later reads.
     */
    private void openSearch(SearchMode mode, PointOfInterest poi) {
        String prefilledQuery = poi == null ? null : poi.getName();
        mapFragment.hideSheet();
        mapFragment.searchHandler.setDirection(mode);
        mapFragment.searchHandler.setPendingQuery(prefilledQuery);
        mapFragment.searchHandler.setEnabled(true);
        mapFragment.getHomeActivity().showUnifiedSearch();
    }

    /**
     * Fills in the origin with the current user position when only a
     * destination other than the current position is set.
     */
    private void fillMissingOrigin() {
        PointOfInterest org = mapFragment.mapState.getOrigin();
        PointOfInterest dest = mapFragment.mapState.getDestination();
        // A no-op when no position fix is known or an origin is already set. The destination must
        // also not be the live position itself.
        if (dest != null && !(dest instanceof CurrentPosition) && org == null && mapFragment.currentPosition.getPosition() != null) {
            mapFragment.mapState.setOrigin(mapFragment.currentPosition.snapshot());
        }
    }

    /**
     * Pushes both endpoints into the header, refreshes the icons, and highlights the stored step
     * only while a step is the selected interest. It then syncs the directions overlay.
     */
    private void refreshEndpointViews() {
        mapFragment.directionsSearch.setFromPoi(mapFragment.mapState.getOrigin());
        mapFragment.directionsSearch.setToPoi(mapFragment.mapState.getDestination());
        updateWarnings();
        SearchDirectionStep step = (mapFragment.mapState.getSelectedInterest() instanceof SearchDirectionStep) ? mapFragment.mapState.getSelectedStep() : null;
        mapFragment.parkingOverlay.setHighlightedStep(step);
        syncDirectionsOverlay();
    }

    /**
     * Fetches only when the stored request does not already match the current endpoint coordinates
     * and both endpoints are set and distinct. The stale request is cleared and the overlay synced
     * before the fetch.
     */
    private void requestDirectionsIfReady() {
        SearchDirectionsRequest request = mapFragment.mapState.getDirectionsRequest();
        LatLng org = mapFragment.mapState.getOriginLatLng();
        LatLng dest = mapFragment.mapState.getDestinationLatLng();
        boolean sameRequest = matchesRequest(request, org, dest);
        boolean canRequestDirections = canRequestDirections();
        if (!sameRequest && canRequestDirections) {
            mapFragment.mapState.setDirectionsRequest(null);
            syncDirectionsOverlay();
            fetchDirections();
        }
    }

    /**
     * Example: origin and destination at equal coordinates give false, as does a missing
     * coordinate on either side.
     */
    private boolean canRequestDirections() {
        LatLng org = mapFragment.mapState.getOriginLatLng();
        LatLng dest = mapFragment.mapState.getDestinationLatLng();
        return org != null && dest != null && !org.equals(dest);
    }

    /**
     * Request the actual directions, either from the cache or from the server. and display the result of the request.
     */
    private void fetchDirections() {
        // There are three outcomes: the via slot matches, the alternate slot matches, or a network
        // fetch is needed.
        LatLng org = mapFragment.mapState.getOriginLatLng();
        LatLng dest = mapFragment.mapState.getDestinationLatLng();
        SearchDirectionsRequest viaRequest = mapFragment.mapState.getViaRequest();
        SearchDirectionsRequest altRequest = mapFragment.mapState.getAlternateRequest();
        // A running fetch is cancelled before any result is shown. This clears the stored task and
        // end request, so it has to run before setRoute and setEndRequest below. A pending route
        // request is kept, so the result still opens the route panel.
        boolean routeRequested = mapFragment.mapState.isRouteRequested();
        cancelDirectionsRequest();
        mapFragment.mapState.setRouteRequested(routeRequested);
        // A via hit keeps the selected step.
        if (matchesRequest(viaRequest, org, dest)) {
            Logger.logInfo("MapFragment", String.format("getDirections from=%s to%s are in cache", org, dest));
            mapFragment.mapState.setDirectionsRequest(viaRequest);
            showDirectionsResult();
        } else if (matchesRequest(altRequest, org, dest)) {
            Logger.logInfo("MapFragment", String.format("getDirections from=%s to%s are in the other cache", org, dest));
            SearchDirectionsRequest request = altRequest;
            promoteCachedRequest();
            mapFragment.mapState.setSelectedStep((SearchDirectionStep) null);
            mapFragment.mapState.setDirectionsRequest(request);
            showDirectionsResult();
        } else {
            HomeActivity<?> activity = mapFragment.getHomeActivity();
            // With no connection nothing is fetched, and the route-requested flag is cleared so a
            // later result cannot open the route panel unasked.
            if (!NetworkUtils.isNetworkConnected(activity)) {
                Toast.makeText(mapFragment.getHomeActivity(), R.string.error_directions_network_unavailable, Toast.LENGTH_SHORT).show();
                mapFragment.mapState.setRouteRequested(false);
            } else {
                Logger.logInfo("MapFragment", String.format("getDirections from=%s to%s fetching...", org, dest));
                SearchDirectionsRequest.Endpoint originav = new SearchDirectionsRequest.Endpoint(RouteEndpoint.ORIGIN);
                originav.setLocation(org);
                SearchDirectionsRequest.Endpoint destinav = new SearchDirectionsRequest.Endpoint(RouteEndpoint.DESTINATION);
                destinav.setLabel(mapFragment.getString(R.string.map_directions_destination));
                destinav.setLocation(dest);
                SearchDirectionsRequest request = new SearchDirectionsRequest();
                request.setOrigin(originav);
                request.setDestination(destinav);
                // The progress dialog is dismissed in onResult or in cancelDirectionsRequest.
                UiHelper.showProgressDialog(activity, 0, R.string.msg_loading, true, 0);
                DirectionsSearchTask route = new DirectionsSearchTask(activity.getCoreApplication(), request, this);
                route.execute();
                // The task and its request are stored so onResult can fill in the response and
                // cancelDirectionsRequest can stop the task.
                mapFragment.mapState.setRoute(route);
                mapFragment.mapState.setEndRequest(request);
            }
        }
    }

    /**
     * On success the pending request gets the response and becomes current. The slot shuffle then
     * leaves it in via and the old via in alternate, and drops the old alternate. Example: via A,
     * alternate B, new C gives via C and alternate A. On failure the request stays unset.
     */
    @Override
    public void onResult(SearchResult result) {
        UiHelper.dismissProgressDialog(mapFragment.getHomeActivity());
        mapFragment.mapState.setRoute(null);
        if (result.succeeded) {
            Logger.logInfo("MapFragment", "onSearchDirectionsResult success");
            mapFragment.mapState.setSelectedStep((SearchDirectionStep) null);
            SearchDirectionsRequest request = mapFragment.mapState.getEndRequest();
            request.setResponse(result.response);
            mapFragment.mapState.setDirectionsRequest(request);
            mapFragment.mapState.setEndRequest(null);
            promoteCachedRequest(); // swap with alternate;
            mapFragment.mapState.setViaRequest(request);
            showDirectionsResult();
        } else {
            Logger.logInfo("MapFragment", "onSearchDirectionsResult error");
            Toast.makeText(mapFragment.getHomeActivity(), result.errorCode, Toast.LENGTH_SHORT).show();
            mapFragment.mapState.setEndRequest(null);
            mapFragment.mapState.setRouteRequested(false);
        }
    }

    /**
     * Cancels with interruption and removes the listener so a late result is not delivered here.
     * It can be called when nothing is running.
     */
    private void cancelDirectionsRequest() {
        Logger.logInfo("MapFragment", "searchDirectionsResultCancelled");
        DirectionsSearchTask route = mapFragment.mapState.getRoute();
        if (route != null) {
            route.cancel(true);
            route.setListener(null);
        }
        UiHelper.dismissProgressDialog(mapFragment.getHomeActivity());
        mapFragment.mapState.setRoute(null);
        mapFragment.mapState.setEndRequest(null);
        mapFragment.mapState.setRouteRequested(false);
    }

    /**
     * The route-requested flag decides between opening the route presenter and drawing the route
     * in place with a zoom. An invalid selection is cleared afterwards in both cases.
     */
    public void showDirectionsResult() {
        mapFragment.updateStationsUI();
        if (mapFragment.mapState.isRouteRequested()) {
            mapFragment.switchPresenter(mapFragment.routePresenter);
        } else {
            syncDirectionsOverlay();
            zoomToRoute();
        }
        mapFragment.clearInvalidSelection();
    }

    /**
     * Swaps the two cache slots. Two calls in a row restore the original order.
     */
    private void promoteCachedRequest() {
        SearchDirectionsRequest tmp = mapFragment.mapState.getViaRequest();
        mapFragment.mapState.setViaRequest(mapFragment.mapState.getAlternateRequest());
        mapFragment.mapState.setAlternateRequest(tmp);
    }

    @Override
    protected void setActive(boolean active) {
        super.setActive(active);
        updateWarnings();
    }

    /**
     * From shows a warning when its station is out of service or has no bikes; to shows one when
     * its station is out of service or has no docks. The suggest buttons show for set endpoints
     * that are not stations. Example: address origin and out-of-service destination station show
     * the from suggest button and the to warning.
     */
    private void updateWarnings() {
        boolean fromWarningVisible = hasStationWarning(StationWarning.UNAVAILABLE, Direction.FROM) || hasStationWarning(StationWarning.EMPTY, Direction.FROM);
        mapFragment.directionsSearch.setFromWarningVisible(fromWarningVisible);
        boolean toWarningVisible = hasStationWarning(StationWarning.UNAVAILABLE, Direction.TO) || hasStationWarning(StationWarning.FULL, Direction.TO);
        mapFragment.directionsSearch.setToWarningVisible(toWarningVisible);
        mapFragment.directionsSearch.setFromSuggestedVisible(hasNonStationPoi(Direction.FROM));
        mapFragment.directionsSearch.setToSuggestedVisible(hasNonStationPoi(Direction.TO));
    }

    /**
     * Returns false for a null or non-station endpoint. Otherwise it maps FULL, EMPTY and
     * UNAVAILABLE to no docks, no bikes and not in service.
     */
    boolean hasStationWarning(StationWarning warning, Direction direction) {
        PointOfInterest poi = direction == Direction.FROM ? mapFragment.mapState.getOrigin() : mapFragment.mapState.getDestination();
        if (poi != null && poi instanceof Station) {
            Station station = (Station) poi;
            if (warning == StationWarning.FULL) {
                return !station.areDocksAvailable();
            } else if (warning == StationWarning.EMPTY) {
                return !station.areBikesAvailable();
            } else if (warning == StationWarning.UNAVAILABLE) {
                return !station.isInService();
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Null counts as no place, so nothing is suggested for an empty endpoint.
     */
    private boolean hasNonStationPoi(Direction direction) {
        PointOfInterest poi = direction == Direction.FROM ? mapFragment.mapState.getOrigin() : mapFragment.mapState.getDestination();
        return poi != null && !(poi instanceof Station);
    }

    /**
     * setActive(true) here also refreshes the warning icons on resume.
     */
    @Override
    public void onResumeFragment() {
        super.onResumeFragment();
        setActive(true);
    }

    @Override
    public void onPauseFragment() {
        super.onPauseFragment();
        refreshOverlays();
    }

    /**
     * Station conditions that hasStationWarning checks for an endpoint.
     */
    public enum StationWarning {
        FULL,
        EMPTY,
        UNAVAILABLE
    }

    /**
     * Selects the origin (FROM) or destination (TO) endpoint.
     */
    public enum Direction {
        FROM,
        TO
    }
}
