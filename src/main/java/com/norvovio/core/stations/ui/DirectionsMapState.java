/*
 * Map state for the directions mode. Showing it puts the city manager's current scheme in the
 * toolbar title and reveals the search item. Activating it hides the directions button and the
 * parking overlay, and may move the camera to the user. Deactivating it clears the directions, via
 * and alternate requests from both the overlay and the shared map state. The two useSource methods
 * put the selected interest into one end of the route, clear the other end and switch to the
 * directions presenter.
 */
package com.norvovio.core.stations.ui;

import android.view.MenuItem;

import com.norvovio.core.directions.SearchDirectionStep;
import com.norvovio.core.util.PointOfInterest;
import com.norvovio.core.util.ViewUtils;
import com.norvovio.core.util.WLGeoUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

class DirectionsMapState extends MapState {

    public DirectionsMapState(StationMapFragment parent) {
        super(parent, 0);
    }

    @Override
    public void onShow() {
        super.onShow();
        HomeActivity activity = fragment.getHomeActivity();

        // A null city manager gives a null title instead of failing.
        activity.getToolbar().setTitle(fragment.cityManager != null ? fragment.cityManager.getCurrentScheme() : null);
        MenuItem menuItem = activity.getSearchMenuItem();
        if (menuItem != null) {
            menuItem.setVisible(true);
        }
    }

    @Override
    public void onActivate() {
        super.onActivate();
        ViewUtils.setVisible(fragment.directionsButton, false);
        fragment.parkingOverlay.setVisible(false);

        // Recentering is only considered when pendingCameraTag is 0; any other value leaves the
        // camera alone.
        if (fragment.pendingCameraTag == 0) {
            LatLng position = fragment.currentPosition.getPosition();
            LatLngBounds bounds = fragment.mapState.getBounds();
            LatLng center = fragment.mapState.getCenter();
            boolean inBounds = true;
            boolean farFromMap = false;

            float dist = 0F;
            // With no known position or center, dist stays 0, so farFromMap stays false and the
            // camera does not move.
            if (position != null && center != null) {
                dist = WLGeoUtils.distanceBetween(position, center);
            }
            // A null bounds keeps inBounds true, which also blocks the move.
            if (position != null && bounds != null && !bounds.contains(position)) {
                inBounds = false;
            }
            if (dist >= 20) {
                // it's not close to center
                farFromMap = true;
            }

            // Both tests must hold. A position outside the bounds but only 10 from the center does
            // not move the camera, and neither does one 30 away that is still inside the bounds.
            if (!inBounds && farFromMap) {
                // move camera
                CameraUpdate update = MyLocationController.buildCameraUpdate(fragment.getGoogleMap(), position);
                fragment.moveCameraDeferred(update, 4);
            }
        }
    }

    @Override
    public void onDeactivate(MapState mapState) {
        super.onDeactivate(mapState);

        ViewUtils.setVisible(fragment.directionsButton, false);

        // The casts choose the overloads that take these types when passing null.
        fragment.parkingOverlay.setDirectionsRequest((SearchDirectionsRequest) null);
        fragment.parkingOverlay.setHighlightedStep((SearchDirectionStep) null);
        fragment.parkingOverlay.setVisible(false);

        // clear all requests
        fragment.mapState.setDirectionsRequest(null);
        fragment.mapState.setViaRequest(null);
        fragment.mapState.setAlternateRequest(null);
    }

    @Override
    public void useSourceAsOrigin() {
        fragment.mapState.setOrigin(fragment.mapState.getSelectedInterest());
        // Only the origin is set here, so the directions presenter starts with an empty
        // destination.
        fragment.mapState.setDestination((PointOfInterest) null);
        fragment.switchPresenter(fragment.directionsPresenter);
        updateViews();
    }

    @Override
    public void useSourceAsDestination() {
        fragment.mapState.setOrigin((PointOfInterest) null);
        fragment.mapState.setDestination(fragment.mapState.getSelectedInterest());
        fragment.switchPresenter(fragment.directionsPresenter);
        updateViews();
    }
}
