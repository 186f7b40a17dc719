package com.norvovio.core.util;

import com.google.android.gms.maps.model.LatLng;

/**
 * Something shown on the map at a position: a station, place, address, search step...
 */
public interface PointOfInterest {
    String getName();

    LatLng getPosition();
}
