/*
 * Runs the station map while the user steps through a route's directions, tying together the step
 * pager, a bottom panel slid by SlideAnimator over sheetShadow, the parking overlay's highlighted
 * step and the map camera. The selected step, the route-active flag and the origin and destination
 * live in fragment.mapState, so every path here reads and writes that shared state. onOpen loads
 * the directions into the pager and selects the stored step or the first step of the first route,
 * and onClose puts the sheet back and detaches the listeners. Back, up and dismiss first close or
 * collapse the info window, then fall back to the route overview or the directions presenter.
 */
package com.norvovio.core.stations.ui;

import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.norvovio.core.R;
import com.norvovio.core.directions.SearchDirectionStep;
import com.norvovio.core.map.ui.DirectionsStepsPager;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.PointOfInterest;
import com.norvovio.core.util.ViewUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;

/**
 * Acts as the pager's tap and step-selected listener and as a global layout listener, so it must
 * be attached and detached in matching pairs (onStart/onStop, onOpen/onClose).
 */
class DirectionsViewDelegate extends MapDelegate implements
        View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener,
        DirectionsStepsPager.OnStepSelectedListener {

    /**
     * Half the side, in meters, of the square that zoomToStep frames around a step.
     */
    private final double searchRadius = 275;
    private SlideAnimator panel;
    /**
     * Only selectStep and refreshDirections set this to false, and only while they drive the
     * pager; a step-selected callback that arrives then does not recentre the camera, while one
     * raised by the user does.
     */
    private boolean suppressCallbacks = true;
    /**
     * One-shot flag: the next onGlobalLayout shows the route overview and then clears it.
     */
    private boolean fitOnLayout = false;

    /**
     * MIN_VALUE cannot match a real measured size, so the first layout pass after a reset always
     * recomputes the panel offsets and map padding.
     */
    private int lastWidth = Integer.MIN_VALUE;
    private int lastHeight = Integer.MIN_VALUE;

    public DirectionsViewDelegate(StationMapFragment fragment) {
        super(fragment, 2);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The panel slides from the bottom over sheetShadow and starts hidden until onStart or
        // onInterestSelected decides to show it.
        panel = new SlideAnimator(fragment.sheetShadow, Gravity.BOTTOM, 0, 0);
        panel.setVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        HomeActivity<StationListItem> home = fragment.getHomeActivity();
        home.setHomeAsUp(true);
        home.getToolbar().setTitle(R.string.direction_view_title);
    }

    @Override
    public boolean onBackPressed() {
        fragment.switchPresenter(fragment.directionsPresenter);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        fragment.directionsPager.setOnStepTapListener(this);
        fragment.directionsPager.setOnStepSelectedListener(this);

        fragment.sheetShadow.getViewTreeObserver()
                .addOnGlobalLayoutListener(this);

        refreshDirections();

        // With a route active or the sheet not hidden, the panel is expanded with no highlight;
        // otherwise the stored step is restored into the pager and overlay and the panel is shown.
        if (fragment.mapState.isRouteActive() || BottomSheetHelper.SheetState.HIDDEN != fragment.mapState.getSheetState()) {
            panel.setExpanded(true);
            fragment.parkingOverlay.setHighlightedStep(null);
        } else {
            SearchDirectionStep selectedStep = fragment.mapState.getSelectedStep();
            selectStep(selectedStep);
            panel.setVisible(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        fragment.directionsPager.setOnStepTapListener(null);
        fragment.directionsPager.setOnStepSelectedListener(null);

        ViewUtils.removeGlobalLayoutListener(fragment.sheetShadow, this);
    }

    @Override
    public boolean onNavigateUp() {
        // The info window takes the first press; only when collapseOrClose did nothing does this
        // leave the steps view or show the overview.
        if (!collapseOrClose()) {
            if (fragment.mapState.isRouteActive()) {
                fragment.hideSheet();
                showRouteOverview();
            } else {
                fragment.switchPresenter(fragment.directionsPresenter);
            }
        }
        return true;
    }

    @Override
    public void onOpen(MapState previous) {
        super.onOpen(previous);

        // Cleared so that the first layout after opening recomputes offsets, even if the size
        // equals the one seen last time.
        lastWidth = Integer.MIN_VALUE;
        lastHeight = Integer.MIN_VALUE;

        fragment.directionsPager.setOnStepTapListener(this);
        fragment.directionsPager.setOnStepSelectedListener(this);
        // This registration is on the pager, while onGlobalLayout measures sheetShadow; onClose
        // removes this same registration.
        fragment.directionsPager.getViewTreeObserver()
                .addOnGlobalLayoutListener(this);

        refreshDirections();

        SearchDirectionStep step = fragment.mapState.getSelectedStep();

        if (step != null) {
            selectStep(step);
            zoomToStep(step.getPosition());
        } else {
            // no step selected yet: start with the first step of the first route
            SearchDirectionStep firstStep = (SearchDirectionStep) fragment.mapState.getDirectionsRequest().response()
                    .getFirstRoute().getDirectionSteps().get(0);
            // The get(0) above needs a response whose first route holds at least one step.
            selectStep(firstStep);
            zoomToStep(firstStep.getPosition());
        }

        // Entering the steps view clears the route-active flag, which makes adjustPadding reserve
        // the pager's height.
        fragment.mapState.setRouteActive(false);

        fragment.toolbarAnimator.restoreOffset();
        showStepsView();

        restoreRouteSuggestions();
        refreshOverlays();
    }

    @Override
    public void onClose(MapState previous) {
        super.onClose(previous);

        // This is captured before resetRoute, so the decision uses the info window and route
        // state as they were on entry.
        boolean showSelectedStep = BottomSheetHelper.SheetState.HIDDEN == fragment.infoWindow.getState() && !fragment.mapState.isRouteActive();
        resetRoute();
        // The selected step is shown as an interest only when returning to the directions
        // presenter and the captured state allowed it.
        if (previous == fragment.directionsPresenter) {
            if (showSelectedStep) {
                PointOfInterest selectedStep = fragment.mapState.getSelectedStep();
                fragment.showInterest(selectedStep);
            }
        }
        panel.setVisible(false);

        fragment.directionsPager.setOnStepTapListener(null);
        fragment.directionsPager.setOnStepSelectedListener(null);
        ViewUtils.removeGlobalLayoutListener(fragment.directionsPager, this);
        // The pager's directions are cleared last, after its listeners are detached.
        fragment.directionsPager.setDirections(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The panel is dropped together with its view; onCreate builds a new one.
        panel = null;
        lastHeight = Integer.MIN_VALUE;
        lastWidth = Integer.MIN_VALUE;
    }

    @Override
    public boolean onDismissRequested() {
        if (!collapseOrClose()) {
            if (fragment.mapState.isRouteActive()) {
                showRouteOverview();
            } else {
                resetRoute();
            }
        }
        return true;
    }

    @Override
    public boolean onInterestSelected(PointOfInterest interest) {
        boolean handled = false;
        if (interest instanceof SearchDirectionStep) {
            selectStep((SearchDirectionStep) interest);
            // With a route active, the pager is relaid out and fitOnLayout is set, so the overview
            // is applied in onGlobalLayout once the expanded panel has been measured.
            if (fragment.mapState.isRouteActive()) {
                panel.setExpanded(true);
                fragment.directionsPager.requestLayout();
                fitOnLayout = true;
            } else {
                showStepsView();
            }
            handled = true;
        } else if (null != interest && panel.isVisible()) {
            fragment.handleInterestType(interest);
            fragment.showInterest(interest);
            if (fragment.shouldExpandInfoWindow(interest)) {
                hidePanelAfterSelect();
            } else {
                hidePanelAfterCancel();
            }
            handled = true;
        }
        // Returns false when handled here and true to let the caller's default handling run.
        return !handled;
    }

    @Override
    public boolean onInfoWindowClick(Marker marker, PointOfInterest interest) {
        if (isOriginOrDestination(interest)) {
            fragment.switchPresenter(fragment.directionsPresenter);
        }
        // The click is always reported as consumed, whether or not it switched presenters.
        return true;
    }

    @Override
    public boolean onInterestLongPress(PointOfInterest interest) {
        boolean handled = false;
        if (panel.isVisible()) {
            fragment.showInterest(interest);
            fragment.hideSheet();
            hidePanelAfterSelect();
            handled = true;
        }
        return !handled;
    }

    @Override
    public void onRouteRequested() {
        Pair<PointOfInterest, PointOfInterest> endpoints;
        endpoints = buildDirectionPair(fragment.mapState.getOrigin(),
                fragment.mapState.getDestination(), fragment.mapState.getSelectedInterest());
        // With FROM, the pair's first item becomes the origin and its second the destination; a
        // null pair changes nothing and stays on this view.
        applyEndpoints(endpoints, DirectionsController.Direction.FROM);
        updateViews();
    }

    @Override
    public void onFavoriteToggled() {
        Pair<PointOfInterest, PointOfInterest> endpoints;
        endpoints = buildDirectionPair(fragment.mapState.getOrigin(),
                fragment.mapState.getSelectedInterest(), fragment.mapState.getDestination());
        // With TO, the pair is stored swapped: its second item becomes the origin and its first
        // the destination.
        applyEndpoints(endpoints, DirectionsController.Direction.TO);
        updateViews();
    }

    @Override
    public void onShareRequested() {
        PointOfInterest origin = fragment.mapState.getOrigin();
        // When the origin is an endpoint, matching directions are cleared before the base share
        // runs and the view returns to the directions presenter; otherwise the selection is
        // dropped and the steps view restored.
        if (isOriginOrDestination(origin)) {
            clearMatchingDirections(origin);
            super.onShareRequested();
            fragment.switchPresenter(fragment.directionsPresenter);
        } else {
            clearSelection();
            showStepsView();
        }
    }

    @Override
    public void adjustPadding(int[] padding) {
        // padding[3] grows by the pager's measured height only when no route is active and the
        // info window is hidden; for example a 300 px pager adds 300, while an open info window
        // adds 0.
        int moreBottomPadding = 0;
        if (!fragment.mapState.isRouteActive()) {
            moreBottomPadding = fragment.directionsPager.getMeasuredHeight();
        }
        if (fragment.infoWindow.getState() != BottomSheetHelper.SheetState.HIDDEN) {
            moreBottomPadding = 0;
        }
        padding[3] += moreBottomPadding;
        Logger.logInfo("MapFragment", String.format("DirectionsViewDelegate moreBottomPadding=%d", moreBottomPadding));
        super.adjustPadding(padding);
    }

    @Override
    public void onClick(View v) {
        centerOnStart();
    }

    @Override
    public void onStepSelected(SearchDirectionStep step) {
        fragment.mapState.setSelectedStep(step);
        fragment.parkingOverlay.setHighlightedStep(step);
        if (suppressCallbacks) {
            centerOnStart();
        }
    }

    @Override
    public void onGlobalLayout() {
        // Global layout fires on every layout pass, so offsets and map padding are recomputed only
        // when sheetShadow's measured size actually changes.
        int w = fragment.sheetShadow.getMeasuredWidth();
        int h = fragment.sheetShadow.getMeasuredHeight();
        Logger.logInfo("MapFragment", String.format("DirectionsViewDelegate onGlobalLayout w=%d h=%d oldW=%d oldH=%d", w, h, lastWidth, lastHeight));
        if (w != lastWidth || h != lastHeight) {
            lastHeight = h;
            lastWidth = w;
            updatePanelOffset();
            fragment.updateMapPadding(false);
        }
        if (fitOnLayout) {
            showRouteOverview();
            fitOnLayout = false;
        }
    }

    /**
     * The direction only decides which item of the pair becomes the origin; a presenter switch
     * follows only a non-null pair.
     */
    private void applyEndpoints(Pair<PointOfInterest, PointOfInterest> pair, DirectionsController.Direction direction) {
        if (null != pair) {
            fragment.mapState.setOrigin(DirectionsController.Direction.FROM == direction ? pair.first : pair.second);
            fragment.mapState.setDestination(DirectionsController.Direction.FROM == direction ? pair.second : pair.first);
            fragment.switchPresenter(fragment.directionsPresenter);
        }
    }

    /**
     * Same as hidePanelAfterSelect except that the info window is collapsed instead of expanded.
     */
    private void hidePanelAfterCancel() {
        fragment.hideSheet();
        fragment.infoWindow.collapse();
        panel.setVisible(false);
        fragment.parkingOverlay.setHighlightedStep(null);
        fragment.updateMapPadding(false);
    }

    private void hidePanelAfterSelect() {
        fragment.hideSheet();
        fragment.infoWindow.expand();
        panel.setVisible(false);
        fragment.parkingOverlay.setHighlightedStep(null);
        fragment.updateMapPadding(false);
    }

    /**
     * Hides the panel without animation and keeps the selected step highlighted, unlike
     * resetRoute, which animates it away and clears the highlight.
     */
    private void showRouteOverview() {
        fragment.hideSheet();
        fragment.infoWindow.reset();
        panel.hideInstant();
        fragment.parkingOverlay.setHighlightedStep(fragment.mapState.getSelectedStep());
        fragment.updateMapPadding(false);
    }

    private void showStepsView() {
        fragment.infoWindow.reset();
        fragment.toolbarShadowAnimator.restoreOffset();
        // The FAB offset is restored only while the map mode options are active.
        if (fragment.mapModeOptions.isActive()) {
            fragment.fabAnimator.restoreOffset();
        }
        panel.restoreOffset();
        fragment.parkingOverlay.setHighlightedStep(fragment.mapState.getSelectedStep());
        fragment.updateMapPadding(false);
    }

    private void resetRoute() {
        fragment.showSheet();
        panel.animateHide();
        fragment.parkingOverlay.setHighlightedStep(null);
        fragment.updateMapPadding(false);
    }

    /**
     * OPEN closes the info window and SHOWING returns to the steps view; any other state returns
     * false so the caller applies its own fallback.
     */
    private boolean collapseOrClose() {
        boolean handled = false;
        if (BottomSheetHelper.SheetState.OPEN == fragment.infoWindow.getState()) {
            fragment.infoWindow.close();
            handled = true;
        } else if (BottomSheetHelper.SheetState.SHOWING == fragment.infoWindow.getState()) {
            showStepsView();
            handled = true;
        }
        return handled;
    }

    private void updatePanelOffset() {
        int height = fragment.sheetShadow.getMeasuredHeight();
        ViewGroup.LayoutParams p = fragment.sheetShadow.getLayoutParams();
        // Requires sheetShadow's layout params to be MarginLayoutParams, or the cast throws.
        int bottomMargin = ((ViewGroup.MarginLayoutParams) p).bottomMargin;
        int offsetFull = bottomMargin + height;
        // For example, screenHeight 1920, height 400 and bottomMargin 24 give hideOffset 1496 and
        // offsetFull 424.
        int hideOffset = fragment.screenHeight - height - bottomMargin;
        panel.setOffsetRange(hideOffset, offsetFull);
    }

    private void refreshDirections() {
        suppressCallbacks = false;
        fragment.directionsPager.setDirections(fragment.mapState.getDirectionsRequest());
        suppressCallbacks = true;
    }

    /**
     * Moves the camera to the selected step's start location and does nothing when no step is
     * selected.
     */
    private void centerOnStart() {
        SearchDirectionStep step = fragment.mapState.getSelectedStep();
        if (null != step) {
            fragment.moveCamera(CameraUpdateFactory.newLatLng(step.getStart_Location().getPoint()));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        setActive(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        refreshOverlays();
    }

    /**
     * All three holders of the selected step (mapState, pager, overlay) are updated together, with
     * recentring suppressed during the pager update.
     */
    private void selectStep(SearchDirectionStep step) {
        suppressCallbacks = false;
        fragment.mapState.setSelectedStep(step);
        fragment.directionsPager.setSelectedStep(step);
        fragment.parkingOverlay.setHighlightedStep(step);
        suppressCallbacks = true;
    }

    private void zoomToStep(LatLng latLng) {
        // For 275 m, the diagonal is sqrt(2 * 275²) ≈ 388.9 m, so the corners at 45° and 225° lie
        // about 275 m north-east and south-west, framing a square about 550 m wide with no
        // padding.
        double diagonal = Math.sqrt(Math.pow(searchRadius, 2) * 2);
        LatLng ne = SphericalUtil.computeOffset(latLng, diagonal, 45);
        LatLng sw = SphericalUtil.computeOffset(latLng, diagonal, 225);
        LatLngBounds bounds = new LatLngBounds(sw, ne);
        fragment.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
    }

}
