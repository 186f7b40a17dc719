package com.norvovio.core.stations.ui;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host's reverse geocoding (tests only): {@link Geocoder#getFromLocation} answers the known
 * address nearest to the point. Robolectric's ShadowGeocoder keeps its answer per Geocoder
 * instance, and the app makes its own.
 */
@Implements(Geocoder.class)
public class ReverseGeocoder {
    public static final List<Address> known = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address nearest = null;
        double best = Double.MAX_VALUE;
        for (Address address : known) {
            double d = Math.hypot(address.getLatitude() - latitude, address.getLongitude() - longitude);
            if (d < best) {
                best = d;
                nearest = address;
            }
        }
        return nearest == null ? Collections.<Address>emptyList() : Collections.singletonList(nearest);
    }

    @Resetter
    public static void reset() {
        known.clear();
    }
}
