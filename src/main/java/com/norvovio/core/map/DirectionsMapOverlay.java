/*
 * Draws a directions route on a Google map: start and end waypoint markers, one marker for each
 * step of the first route, and that route's overview polyline. Step markers are kept in two maps,
 * step to marker and marker to step. This lets a tapped marker be turned back into its step, and a
 * step be found from its marker for highlighting. setDirectionsRequest clears the previous drawing
 * first, so it can be called again with a new request or with null.
 */
package com.norvovio.core.map;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.norvovio.core.R;
import com.norvovio.core.directions.SearchDirectionResponseStatus;
import com.norvovio.core.directions.SearchDirectionStep;
import com.norvovio.core.stations.ui.SearchDirectionsRequest;
import com.norvovio.core.util.ViewUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws a directions route. The start and end markers are created once and reused; step markers
 * and the polyline are rebuilt on each setDirectionsRequest.
 */
public class DirectionsMapOverlay {

    /**
     * These two icons are shared by all instances and loaded once by loadIcons. startIcon is the
     * plain waypoint used for step markers, and endIcon is the tinted one used for the highlighted
     * step.
     */
    private static BitmapDescriptor startIcon;
    private static BitmapDescriptor endIcon;
    private static float anchorX = .5f;
    private static float anchorY = .5f;
    private static float routeAlpha = .8f;
    private final Context context;
    private final GoogleMap map;
    private final int routeColor;
    private SearchDirectionsRequest request;
    private Polyline routePolyline;
    private boolean visible = true;

    private Map<SearchDirectionStep, Marker> stepMarkers = new HashMap<>();
    private Map<Marker, SearchDirectionStep> markerSteps = new HashMap<>();
    private SearchDirectionStep currentStep;
    private Marker startMarker, endMarker;


    public DirectionsMapOverlay(Context context, GoogleMap map, int color) {
        loadIcons(context);
        LatLng zeroLatLng = new LatLng(0, 0);
        // These locals shadow the static icons. They tint the start and end markers with their own
        // colours, while the statics serve the step markers.
        BitmapDescriptor startIcon, endIcon;
        startIcon = BitmapDescriptorFactory.fromBitmap(ViewUtils.getTintedBitmap(context, R.drawable.ic_waypoint, R.color.directions_start_waypoint_color));
        endIcon = BitmapDescriptorFactory.fromBitmap(ViewUtils.getTintedBitmap(context, R.drawable.ic_waypoint, R.color.directions_end_waypoint_color));

        this.context = context;
        this.map = map;
        this.routeColor = color;
        MarkerOptions endOptions;
        // Both endpoint markers start at 0,0 and are moved by showMarkers.
        endOptions = new MarkerOptions().position(zeroLatLng).icon(startIcon);
        startMarker = this.map.addMarker(endOptions);
        startMarker.setAnchor(anchorX, anchorY);
        startMarker.setVisible(false);

        endOptions = new MarkerOptions().position(zeroLatLng).icon(endIcon);
        endMarker = this.map.addMarker(endOptions);
        endMarker.setAnchor(anchorX, anchorY);
        endMarker.setVisible(false);
    }

    private void loadIcons(Context context) {
        if (startIcon == null) {
            startIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_waypoint));
            endIcon = BitmapDescriptorFactory.fromBitmap(ViewUtils.getTintedBitmap(context, R.drawable.ic_waypoint, R.color.directions_selected_waypoint_color));
        }
    }

    /**
     * Returns null for any marker that is not a step marker, including the start and end markers.
     */
    public SearchDirectionStep stepForMarker(Marker marker) {
        SearchDirectionStep step = null;
        if (markerSteps.containsKey(marker)) {
            step = markerSteps.get(marker);
        }
        return step;
    }

    public SearchDirectionsRequest getRequest() {
        return request;
    }

    public void setDirectionsRequest(SearchDirectionsRequest request) {
        clearMarkers();
        this.request = request;
        // Nothing is drawn for a null request or a request without a response, but the previous
        // drawing has already been cleared.
        if (this.request != null && request.response() != null) {
            addStepMarkers();
            addRoutePolyline();
            showMarkers(this.request.getOrigin().location(), this.request.getDestination().location());
        }
    }

    /**
     * A null position hides that marker and keeps its previous position.
     */
    public void showMarkers(LatLng startLatLng, LatLng endLatLng) {
        if (startLatLng != null) {
            startMarker.setPosition(startLatLng);
        }
        startMarker.setVisible(startLatLng != null);
        if (endLatLng != null) {
            endMarker.setPosition(endLatLng);
        }
        endMarker.setVisible(endLatLng != null);
    }

    public void setHighlightedStep(SearchDirectionStep newStep) {
        Marker oldMarker = stepMarkers.get(currentStep);
        currentStep = newStep;
        Marker newMarker = stepMarkers.get(currentStep);

        boolean sameMarker = false;
        // Highlighting the same step again changes no icon. Otherwise the old step marker goes
        // back to the plain icon and the new one gets the highlight icon. A null step, or a step
        // with no marker, only removes the current highlight.
        if (oldMarker != null && oldMarker.equals(newMarker)) {
            sameMarker = true;
        }
        if (!sameMarker) {
            if (oldMarker != null) {
                oldMarker.setIcon(startIcon);
            }
            if (newMarker != null) {
                newMarker.setIcon(endIcon);
            }
        }
    }

    /**
     * This also sets request to null, so getRequest returns null until the next
     * setDirectionsRequest.
     */
    public void clearMarkers() {
        request = null;
        startMarker.setVisible(false);
        endMarker.setVisible(false);

        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
        }
        for (Marker marker : markerSteps.keySet()) {
            marker.remove();
        }
        markerSteps.clear();
        stepMarkers.clear();
    }

    public void setVisible(boolean visible) {
        // Applies only to the polyline and the step markers; the start and end markers keep their
        // own visibility. A call with the current value does nothing.
        if (this.visible != visible && map != null) {
            if (routePolyline != null) {
                routePolyline.setVisible(visible);
            }
            for (Marker marker : markerSteps.keySet()) {
                marker.setVisible(visible);
            }

            this.visible = visible;
        }
    }

    private void addStepMarkers() {
        for (SearchDirectionStep step : request.response().getFirstRoute().getDirectionSteps()) {
            MarkerOptions options = new MarkerOptions().position(step.getStart_Location().getPoint()).icon(startIcon)
                    .anchor(anchorX, anchorY).visible(visible);
            Marker marker = map.addMarker(options);
            markerSteps.put(marker, step);
            stepMarkers.put(step, marker);
        }
    }

    private void addRoutePolyline() {
        // A line is drawn only for an OK status; step markers and endpoint markers are drawn
        // whatever the status.
        if (request.response().getStatusEnum() == SearchDirectionResponseStatus.OK) {
            // The resource colour combined with routeAlpha 0.8 is the route colour.
            int color = ViewUtils.getColorWithAlpha(context, routeAlpha, R.color.directions_route);
            float width = context.getResources().getDimension(R.dimen.directions_route_width);

            List<LatLng> polyline = request.response().getFirstRoute().getOverview_polyline().getGeoPoints();
            PolylineOptions lineOptions = new PolylineOptions();
            lineOptions.addAll(polyline);
            lineOptions.color(color).width(width).visible(visible);
            routePolyline = map.addPolyline(lineOptions);
        }
    }
}
