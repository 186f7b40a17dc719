/*
 * Static helpers for the station map that act on a StationMapFragment and its map state. They
 * clear the favorites filter, recentre on the current city, build a sponsor dialog for a station
 * or sponsor pin, and answer a long press by finding the nearest station with bikes or docks. A
 * long press then fits the camera to the user and that station and bounces its marker. The bounce
 * is a StationMarkerAnimation: an ObjectAnimator drops the marker onto the station from a point
 * north of it, an overlay change listener cancels it if the station moves or disappears, and a
 * cleanup task 500 ms later snaps the marker back and unregisters. findClosestStationPair picks
 * the nearest in-service stations with bikes for a start point and with docks for an end point.
 */
package com.norvovio.core.stations.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.animation.BounceInterpolator;
import android.widget.Toast;

import com.norvovio.core.R;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.cities.model.City;
import com.norvovio.core.map.CurrentPosition;
import com.norvovio.core.map.overlay.StationsOverlay;
import com.norvovio.core.shared.PinMode;
import com.norvovio.core.sponsors.SponsorDetailResolver;
import com.norvovio.core.sponsors.SponsorsManager;
import com.norvovio.core.sponsors.data.SponsorPin;
import com.norvovio.core.sponsors.data.json.SponsorDetail;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.ui.DialogStyles;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.DistanceComparator;
import com.norvovio.core.util.IntentUtils;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.OnChangeListener;
import com.norvovio.core.util.PointOfInterest;
import com.norvovio.core.util.PrefsStore;
import com.norvovio.core.util.ViewUtils;
import com.norvovio.core.util.WLGeoUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;

import org.androidannotations.api.UiThreadExecutor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StationMapHelper {

    public static void clearFavoritesFilter(CoreApplication app, StationMapFragment fragment) {
        // Acts only while the filter is on; the toast appears only if the stored preference for
        // the current city still shows favorites.
        if (fragment.mapState.isFavoritesOnly()) {
            fragment.mapState.setFavoritesOnly(false);
            String currentCityId = app.getCityRepository().getCurrentCityId();
            if (PrefsStore.isMapShowFavorites(currentCityId)) {
                Toast.makeText(app, R.string.MSG_USER_MAP_FAVORITES_ARE_DISPLAYED, Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void centerOnCity(CoreApplication app, StationMapFragment fragment) {
        String mapCityId = fragment.mapState.getCityId();
        if (mapCityId != null) {
            City city = app.getCityRepository().getCurrentCity();
            // Recentres only when the map has a city id and the current city's id differs from it,
            // at zoom 15, passing 6 to moveCameraDeferred.
            if (city != null && !CoreUtils.equalsNullSafe(mapCityId, city.getCityId())) {
                fragment.moveCameraDeferred(CameraUpdateFactory.newLatLngZoom(city.getCenter(), 15.0F), 6);
            }
        }
    }

    public static Dialog buildSponsorDialog(CoreApplication app, Context context, PointOfInterest poi) {
        Dialog result = null;
        SponsorsManager sponsorsManager = app.getSponsorsManager();
        Station station = poi instanceof Station ? (Station) poi : null;
        // A Station gets its detail from the sponsors manager by terminal name; a SponsorPin has
        // no station, so its detail is resolved from the pin below.
        SponsorDetail detail = station != null ? sponsorsManager.getStationDetail(station.getTerminalName()) : null;
        SponsorPin pin = poi instanceof SponsorPin ? (SponsorPin) poi : null;
        // A Station with no sponsor detail, or any other interest, returns null with nothing
        // shown.
        if (detail == null) {
            if (pin == null) {
                return result;
            }
            detail = SponsorDetailResolver.resolve(context, pin);
        }
        String name = detail.getName();
        final String phone = detail.getPhone();
        final String websiteUrl = detail.getWebsiteUrl();
        // Phone and website together give a two-item list dialog (website at index 0, phone at
        // index 1), which is returned; a website alone opens directly and returns null; a phone
        // alone does nothing.
        if (phone != null && websiteUrl != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context, DialogStyles.defaultStyle.getThemeResId());
            alert.setTitle(name);
            CharSequence[] items = {context.getString(R.string.SPONSORED_ANNOTATION_LBL_WEBSITE_CHOICE),
                    context.getString(R.string.SPONSORED_ANNOTATION_LBL_PHONE_CHOICE)};
            alert.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        IntentUtils.openUrl(context, websiteUrl);
                    } else if (which == 1) {
                        IntentUtils.dialPhone(context, phone);
                    }
                }
            });
            result = alert.show();
        } else if (websiteUrl != null) {
            IntentUtils.openUrl(context, websiteUrl);
        }
        return result;
    }

    public static void handleLongPress(StationMapFragment fragment, StationsOverlay stationsOverlay) {
        Context context = fragment.getContext();
        CurrentPosition currentPosition = fragment.currentPosition;
        LatLng current = currentPosition.getPosition();
        if (current == null) {
            String msg = context.getString(R.string.toast_location_not_available);
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            boolean favoritesOnly = stationsOverlay.isFavoritesOnly();
            // The search set follows the overlay's favorites filter, and the pin mode picks
            // whether bikes or docks must be available.
            List<Station> stations = favoritesOnly ? stationsOverlay.getFavoriteStations() : stationsOverlay.getStations();
            PinMode pinMode = stationsOverlay.getPinMode();
            Station station = findNearestStation(current, stations, pinMode);
            if (station == null) {
                int messageId = pinMode == PinMode.BIKE ? R.string.MAP_ERROR_MSG_LONG_PRESS_NO_BIKE_FOUND
                        : R.string.MAP_ERROR_MSG_LONG_PRESS_NO_DOCK_FOUND;
                Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
            } else {
                PointOfInterest origin = fragment.mapState.getOrigin();
                // A station with the same id as the current origin is not selected again.
                boolean markSite = !(origin instanceof Station && ((Station) origin).getId() == station.getId());
                if (markSite) {
                    fragment.selectInterest(station);
                }
                // The bounds hold only the user and the station, so the camera fits both with the
                // dimension padding; 5 is passed to moveCameraDeferred.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(current);
                LatLng position = station.getPosition();
                builder.include(position);
                LatLngBounds bounds = builder.build();
                int padding = (int) context.getResources().getDimension(R.dimen.map_bounds_padding);
                fragment.moveCameraDeferred(CameraUpdateFactory.newLatLngBounds(bounds, padding), 5);
                animateMarkerBounce(fragment, stationsOverlay, station, bounds);
            }
        }
    }

    /**
     * Linear scan over stations with a positive bike or dock count, by pin mode; the strict
     * comparison keeps the first of equally distant stations, a null list counts as empty, and
     * null comes back when none qualify.
     */
    private static Station findNearestStation(LatLng current, List<Station> stations, PinMode pinMode) {
        Station result = null;
        float closest = Float.MAX_VALUE;
        for (Station station : CoreUtils.nullToEmptyList(stations)) {
            int availableCount = pinMode == PinMode.BIKE ? station.getBikesAvailable() : station.getDocksAvailable();
            if (availableCount > 0) {
                LatLng position = station.getPosition();
                float distance = WLGeoUtils.distanceBetween(current, position);
                if (distance < closest) {
                    closest = distance;
                    result = station;
                }
            }
        }
        return result;
    }

    private static void animateMarkerBounce(StationMapFragment fragment,
                                            StationsOverlay stationsOverlay,
                                            Station station, LatLngBounds bounds) {
        Context context = fragment.getContext();
        float bounceHeight = context.getResources().getDimension(R.dimen.station_marker_bounce);
        // Meters per pixel is the north-south extent of the bounds divided by the map's visible
        // height: screen height less top and bottom padding and twice the bounds padding. For
        // example, 1000 m over 1920 − 200 − 400 − 120 = 1200 px gives about 0.83 m/px.
        double metersPerPixel = SphericalUtil.computeDistanceBetween(new LatLng(bounds.northeast.latitude, 0), new LatLng(bounds.southwest.latitude, 0)) /
                (ViewUtils.getScreenHeight(fragment.getContext()) - fragment.mapPadding[1] - fragment.mapPadding[3] -
                        (int) context.getResources().getDimension(R.dimen.map_bounds_padding) * 2);
        // Converts the bounce height in pixels to meters; for example, 30 px at 0.83 m/px is about
        // 25 m.
        double bouncePixels = metersPerPixel * bounceHeight;
        LatLng stationPosition = station.getPosition();
        // Heading 0 is north, so the marker starts above the station and falls onto it.
        LatLng startPosition = SphericalUtil.computeOffset(stationPosition, bouncePixels, 0);
        StationMarkerAnimation animation = new StationMarkerAnimation(stationsOverlay, station, startPosition, stationPosition);
        animation.start();
    }

    /**
     * @return a NearestStationPair with the ids of the closest available stations to from and to;
     * an id is null where its point is itself a station.
     */
    public static NearestStationPair findClosestStationPair(final List<Station> stations,
                                                            PointOfInterest from,
                                                            PointOfInterest to) {
        Long fromStationId = null;
        Long toStationId = null;
        if (from != null) {
            // Each search gets its own copy because findClosestStation sorts in place; the
            // caller's list keeps its order. An endpoint that is already a Station gets a null id.
            NearestStationPair nearestStationPair = findClosestStation(new ArrayList<Station>(stations), from, true);
            fromStationId = from instanceof Station ? null : nearestStationPair.from;
        }
        if (to != null) {
            NearestStationPair nearestStationPair = findClosestStation(new ArrayList<Station>(stations), to, false);
            toStationId = to instanceof Station ? null : nearestStationPair.to;
        }
        return new NearestStationPair(fromStationId, toStationId);
    }

    /**
     * Sorts the list by distance to the point, takes the first available station, and fills only
     * the from or to slot, chosen by findBikeStation; both stay null when nothing qualifies.
     */
    private static NearestStationPair findClosestStation(List<Station> stations,
                                                         PointOfInterest poi, boolean findBikeStation) {
        Long fromStationId = null;
        Long toStationId = null;
        if (poi != null) {
            Collections.sort(stations, new DistanceComparator(poi.getPosition()));
            for (Station station : stations) {
                if (isAvailable(station, findBikeStation)) {
                    if (findBikeStation) {
                        fromStationId = station.getId();
                    } else {
                        toStationId = station.getId();
                    }
                    break;
                }
            }
        }
        return new NearestStationPair(fromStationId, toStationId);
    }

    /**
     * A station counts only when in service and with bikes (start side) or docks (end side).
     */
    private static boolean isAvailable(Station station, boolean findBikeStation) {
        boolean result;
        if (findBikeStation) {
            result = station.isInService() && station.areBikesAvailable();
        } else {
            result = station.isInService() && station.areDocksAvailable();
        }
        return result;
    }

    /**
     * Holds the station ids chosen for the start and end points; either may be null.
     */
    public static class NearestStationPair {
        private Long from;
        private Long to;

        public NearestStationPair(Long from, Long to) {
            this.from = from;
            this.to = to;
        }

        public Long getFrom() {
            return from;
        }

        public Long getTo() {
            return to;
        }

    }
    /**
     * Owns one bounce of one station marker, from start() to the cleanup in run().
     */
    private static class StationMarkerAnimation implements OnChangeListener, Runnable {
        private static long animationCounter = 0;
        /**
         * Each instance takes the next counter value, giving a distinct tag for logs and for the
         * delayed cleanup task.
         */
        private String tag = "StationMarkerAnimation" + animationCounter++;
        /**
         * Held weakly, so this animation does not keep the overlay reachable; run() copes with it
         * being gone.
         */
        private WeakReference<StationsOverlay> overlayRef;
        private long stationId;
        private LatLng stationPosition;
        private Animator animator;

        public StationMarkerAnimation(StationsOverlay stationsOverlay, Station station,
                                      LatLng startPosition, LatLng endPosition) {
            overlayRef = new WeakReference<StationsOverlay>(stationsOverlay);
            stationId = station.getId();
            stationPosition = station.getPosition();

            // The animator exists only if the overlay has a marker for the station; without one,
            // start() only logs.
            Marker marker = stationsOverlay.getMarkerForStationId(stationId);
            if (marker != null) {
                // The "Position" property makes ObjectAnimator call the marker's setPosition with
                // values from LatLngEvaluator; the 500 ms duration matches the cleanup delay in
                // start().
                animator = ObjectAnimator.ofObject(marker, "Position", new LatLngEvaluator(), startPosition, endPosition);
                animator.setDuration(500);
                animator.setInterpolator(new BounceInterpolator());
            }
        }

        @Override
        public void onChange(Object target) {
            // The change listener's target is the overlay this animation registered with.
            checkStation((StationsOverlay) target);
        }

        public void start() {
            StationsOverlay stationsOverlay = overlayRef.get();
            if (stationsOverlay != null && animator != null) {
                Logger.logInfo("StationMarkerAnimation", String.format(
                        "start animation %s for station %d", tag, stationId));
                animator.start();
                // Cleanup is queued under this instance's tag for when the 500 ms bounce ends, and
                // the overlay listener is added so changes during the bounce go through
                // checkStation.
                UiThreadExecutor.runTask(tag, this, 500);
                stationsOverlay.addChangeListener(this);
            } else {
                Logger.logInfo("StationMarkerAnimation", String.format(
                        "start animation %s for station %d when stations overlay null or marker null, doing nothing", tag, stationId));
            }
        }

        public void checkStation(StationsOverlay stationsOverlay) {
            if (animator != null) {
                Marker marker = stationsOverlay.getMarkerForStationId(stationId);
                Station station = stationsOverlay.getStationForMarker(marker);
                // The station is still valid only if the overlay still maps the marker to a
                // station at the position captured at construction.
                boolean validStation = station != null && CoreUtils.equalsNullSafe(stationPosition, station.getPosition());
                if (!validStation) {
                    Logger.logInfo("StationMarkerAnimation", String.format(
                            "cancelling animation %s, station %d changed position or was removed", tag, stationId));
                    animator.cancel();
                    animator = null;
                }
            }
        }

        @Override
        public void run() {
            // Snaps the marker to the station's current position, unregisters from the overlay,
            // and drops the references and any running animator, so this instance is finished
            // afterwards.
            Logger.logInfo("StationMarkerAnimation", String.format("cleanup animation %s for station %d", tag, stationId));
            StationsOverlay stationsOverlay = overlayRef.get();
            Marker marker = stationsOverlay != null ?
                    stationsOverlay.getMarkerForStationId(stationId) : null;
            Station station = marker != null ? stationsOverlay.getStationForMarker(marker) : null;
            if (marker != null && station != null) {
                marker.setPosition(station.getPosition());
            }
            if (stationsOverlay != null) {
                stationsOverlay.removeChangeListener(this);
            } else {
                Logger.logInfo("StationMarkerAnimation", String.format(
                        "animation %s for station %d cannot unregister stations overlay listener", tag, stationId));
            }

            overlayRef = null;
            stationPosition = null;

            if (animator != null) {
                animator.cancel();
                animator = null;
            }
        }
    }

    /* type evaluator to use with object animator to animate the marker along it's path */
    private static class LatLngEvaluator implements TypeEvaluator {
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            // Both values must be LatLng, since evaluate casts them unchecked.
            return interpolate(fraction, (LatLng) startValue, (LatLng) endValue);
        }

        /**
         * Linear blend of latitude and longitude; for example, fraction 0.5 between (10, 20) and
         * (12, 24) gives (11, 22).
         */
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = a.latitude + (b.latitude - a.latitude) * fraction;
            double lng = a.longitude + (b.longitude - a.longitude) * fraction;
            return new LatLng(lat, lng);
        }

    }
}
