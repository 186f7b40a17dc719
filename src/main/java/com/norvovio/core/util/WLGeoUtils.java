package com.norvovio.core.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.norvovio.core.CoreApplication;
import com.norvovio.core.R;
import com.norvovio.core.cities.model.CityHeader;
import com.norvovio.core.directions.GoogleDirectionsSearch;
import com.norvovio.core.places.data.GooglePlaces;
import com.norvovio.core.stations.data.Station;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Device location, distances and their display in the user's unit system, geocoding, and the
 * Google web clients (Places, Directions).
 * <p>
 * The subclass sets {@link #locationManager} and {@link #application}, then calls
 * {@link #initialize()}, which starts listening for location updates. {@link #release()} stops
 * them; the next read of the location or a new callback starts them again.
 */
public abstract class WLGeoUtils {

    private static final String TAG = "WLGeoUtils";

    /**
     * The stored "MEASUREMENT_SYS" value of the metric system (see {@link PrefsStore}); any
     * other value is imperial.
     */
    public static final String MEASUREMENT_METRIC = "0";

    /** Location updates: at most one every 5 s, or after 10 m of movement. */
    private static final long UPDATE_INTERVAL_MS = 5000;
    private static final float UPDATE_DISTANCE_M = 10;

    /** Distances below this many metres (metric) or feet (imperial) are shown in that unit. */
    private static final float METRIC_SMALL_UNIT_LIMIT = 1000;
    private static final float IMPERIAL_SMALL_UNIT_LIMIT = 1000;
    private static final float FEET_PER_METRE = 3.28084f;
    private static final float METRES_PER_MILE = 1609.344f;

    /** Geocoder results asked for per query. */
    private static final int MAX_GEOCODER_RESULTS = 10;

    public interface LocationCallback {
        void onLocation(Location location);
    }

    protected LocationManager locationManager;
    protected CoreApplication application;

    private final List<LocationCallback> callbacks = new CopyOnWriteArrayList<LocationCallback>();
    private volatile Location lastLocation;
    private boolean listening = false;

    private GooglePlaces googlePlaces;
    private GoogleDirectionsSearch directionsSearch;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onNewLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Called by the subclass once locationManager and application are set: takes the newest known
     * fix and starts location updates.
     */
    protected void initialize() {
        Location known = findLastKnownLocation();
        if (known != null) {
            lastLocation = known;
        }
        startUpdates();
    }

    /**
     * The context used for resources, the geocoder and the web clients.
     */
    protected Context getContext() {
        return application;
    }

    // ---------------------------------------------------------------------------------------------
    // Device location

    /**
     * Straight-line (great circle) distance in metres.
     */
    public static float distanceBetween(LatLng from, LatLng to) {
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }

    /**
     * The last fix received (or, before any, the newest one the providers know), or null while
     * the device has none.
     */
    public Location getLastLocation() {
        startUpdates();
        Location location = lastLocation;
        if (location == null) {
            location = findLastKnownLocation();
            if (location != null) {
                lastLocation = location;
            }
        }
        return location;
    }

    /**
     * The last fix as a LatLng, or null while the device has none.
     */
    public LatLng getLastLatLng() {
        Location location = getLastLocation();
        return location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * The callback gets every new fix on the main thread until it is removed. Adding one twice has
     * no further effect.
     */
    public void addLocationCallback(LocationCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
        startUpdates();
    }

    public void removeLocationCallback(LocationCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Stops location updates and drops pending place detail downloads. The last fix is kept.
     */
    public void release() {
        stopUpdates();
        synchronized (this) {
            if (googlePlaces != null) {
                googlePlaces.clearPendingDetailRequests();
            }
        }
    }

    private void onNewLocation(Location location) {
        if (location == null) {
            return;
        }
        lastLocation = location;
        for (LocationCallback callback : callbacks) {
            callback.onLocation(location);
        }
    }

    private synchronized void startUpdates() {
        if (listening || locationManager == null) {
            return;
        }
        List<String> providers = locationManager.getAllProviders();
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (providers == null || !providers.contains(provider)) {
                continue;
            }
            try {
                locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, UPDATE_DISTANCE_M,
                        locationListener, Looper.getMainLooper());
                listening = true;
            } catch (SecurityException e) {
                Logger.logWarning(TAG, "No permission for location provider " + provider);
            } catch (IllegalArgumentException e) {
                Logger.logWarning(TAG, "Location provider unavailable: " + provider);
            }
        }
    }

    private synchronized void stopUpdates() {
        if (listening && locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        listening = false;
    }

    /**
     * The newest of the providers' last known fixes, or null.
     */
    private Location findLastKnownLocation() {
        if (locationManager == null) {
            return null;
        }
        Location best = null;
        List<String> providers = locationManager.getAllProviders();
        if (providers == null) {
            return null;
        }
        for (String provider : providers) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                Logger.logWarning(TAG, "No permission for location provider " + provider);
            } catch (IllegalArgumentException e) {
                Logger.logWarning(TAG, "Location provider unavailable: " + provider);
            }
        }
        return best;
    }

    // ---------------------------------------------------------------------------------------------
    // Distances and units

    /**
     * 0 is metric; any other value is imperial.
     */
    public int getMeasurementSystem() {
        return PrefsStore.getMeasurementSystem();
    }

    /**
     * The same value as {@link #getMeasurementSystem()}.
     */
    public int getUnitSystem() {
        return getMeasurementSystem();
    }

    /**
     * Metres from the device to the point, or -1 while there is no fix.
     */
    public float distanceToPoi(PointOfInterest poi) {
        LatLng current = getLastLatLng();
        LatLng position = poi.getPosition();
        if (current == null || position == null) {
            return -1;
        }
        return distanceBetween(current, position);
    }

    /**
     * Metres from the device to the city; Float.MAX_VALUE while there is no fix, so no city is
     * near.
     */
    public float distanceTo(CityHeader city) {
        LatLng current = getLastLatLng();
        if (current == null) {
            return Float.MAX_VALUE;
        }
        return distanceBetween(current, city.getCenter());
    }

    /**
     * The distance in the user's units: metres or kilometres (metric), feet or miles (imperial).
     */
    public CharSequence getDistanceText(Context context, float metres) {
        if (getMeasurementSystem() == 0) {
            if (metres < METRIC_SMALL_UNIT_LIMIT) {
                return Math.round(metres) + " " + context.getString(R.string.meter_symbol);
            }
            return formatDecimal(metres / 1000f) + " " + context.getString(R.string.kilometer_symbol);
        } else {
            float feet = metres * FEET_PER_METRE;
            if (feet < IMPERIAL_SMALL_UNIT_LIMIT) {
                return Math.round(feet) + " " + context.getString(R.string.feet_symbol);
            }
            return formatDecimal(metres / METRES_PER_MILE) + " " + context.getString(R.string.mile_symbol);
        }
    }

    /**
     * The station's distance from the device, or "not available" while there is no fix.
     */
    public String getPoiDistanceText(Context context, Station station) {
        float distance = distanceToPoi(station);
        if (distance == -1) {
            return context.getString(R.string.not_available);
        }
        return getDistanceText(context, distance).toString();
    }

    /**
     * The text of the point's distance row: its distance from the device, or null while there is
     * no fix.
     */
    public CharSequence formatAddress(Context context, PointOfInterest poi) {
        float distance = distanceToPoi(poi);
        if (distance == -1) {
            return null;
        }
        return getDistanceText(context, distance);
    }

    /**
     * Two decimals with the locale's separators (CoreUtils' shared format once it is set up).
     */
    private static String formatDecimal(float value) {
        synchronized (CoreUtils.class) {
            if (CoreUtils.decimalFormat != null) {
                return CoreUtils.decimalFormat.format(value);
            }
        }
        return String.format("%.2f", value);
    }

    // ---------------------------------------------------------------------------------------------
    // Geocoding

    /**
     * Addresses matching the text, looked for inside the bounds (anywhere when bounds is null).
     * Blocks on the network; an unavailable geocoder or a failed lookup gives an empty list.
     */
    public List<Address> geocodeWithinBounds(String text, LatLngBounds bounds) {
        Context context = getContext();
        if (!Geocoder.isPresent()) {
            Logger.logWarning(TAG, "No geocoder on this device");
            return Collections.emptyList();
        }
        Geocoder geocoder = new Geocoder(context, CoreUtils.getAppLocale(context));
        List<Address> addresses = null;
        try {
            if (bounds != null) {
                addresses = geocoder.getFromLocationName(text, MAX_GEOCODER_RESULTS,
                        bounds.southwest.latitude, bounds.southwest.longitude,
                        bounds.northeast.latitude, bounds.northeast.longitude);
            } else {
                addresses = geocoder.getFromLocationName(text, MAX_GEOCODER_RESULTS);
            }
        } catch (IOException e) {
            Logger.logWarning(TAG, "Geocoding failed for " + text, e);
        } catch (IllegalArgumentException e) {
            Logger.logWarning(TAG, "Geocoding refused for " + text, e);
        }
        return addresses == null ? new ArrayList<Address>() : addresses;
    }

    // ---------------------------------------------------------------------------------------------
    // Google web clients

    public synchronized GooglePlaces getGooglePlaces() {
        if (googlePlaces == null) {
            googlePlaces = new GooglePlaces(getContext(), this);
        }
        return googlePlaces;
    }

    public synchronized GoogleDirectionsSearch getDirectionsSearch() {
        if (directionsSearch == null) {
            directionsSearch = new GoogleDirectionsSearch(getContext(), this);
        }
        return directionsSearch;
    }
}
