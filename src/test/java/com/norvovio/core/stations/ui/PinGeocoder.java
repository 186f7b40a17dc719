package com.norvovio.core.stations.ui;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.norvovio.android.spotcycle.GeocoderService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's geocoding service with reverse look-ups (tests only): besides GeocoderService's name
 * look-ups, a position answers the known addresses within 50 m of it, nearest first.
 */
@Implements(Geocoder.class)
public class PinGeocoder extends GeocoderService {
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
}
