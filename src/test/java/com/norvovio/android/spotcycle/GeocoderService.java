package com.norvovio.android.spotcycle;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The host's geocoding service (tests only): answers {@link Geocoder} name look-ups from the
 * addresses a test puts in {@link #known}. Robolectric's own ShadowGeocoder keeps its answers per
 * Geocoder instance and serves only the unbounded listener form, so an app that makes its own
 * Geocoder and asks within bounds never reaches them. A name matches an address whose lines
 * contain it (ignoring case); with bounds (not all zero) only addresses inside them answer. A
 * position answers the known addresses within 50 m of it.
 */
@Implements(Geocoder.class)
public class GeocoderService {
    public static final List<Address> known = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation(minSdk = 33)
    protected void getFromLocationName(String name, int maxResults, double lowerLeftLatitude,
            double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude,
            Geocoder.GeocodeListener listener) {
        boolean bounded = lowerLeftLatitude != 0 || lowerLeftLongitude != 0 || upperRightLatitude != 0
                || upperRightLongitude != 0;
        String wanted = name.toLowerCase(Locale.ROOT);
        List<Address> found = new ArrayList<>();
        for (Address address : known) {
            StringBuilder lines = new StringBuilder();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                lines.append(address.getAddressLine(i)).append('\n');
            }
            if (!lines.toString().toLowerCase(Locale.ROOT).contains(wanted)) {
                continue;
            }
            if (bounded && (address.getLatitude() < lowerLeftLatitude || address.getLatitude() > upperRightLatitude
                    || address.getLongitude() < lowerLeftLongitude || address.getLongitude() > upperRightLongitude)) {
                continue;
            }
            if (found.size() < maxResults) {
                found.add(address);
            }
        }
        listener.onGeocode(found);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        float[] metres = new float[1];
        for (Address address : known) {
            Location.distanceBetween(latitude, longitude, address.getLatitude(), address.getLongitude(), metres);
            if (metres[0] <= 50 && found.size() < maxResults) {
                found.add(address);
            }
        }
        return found;
    }

    @Resetter
    public static void reset() {
        known.clear();
    }
}
