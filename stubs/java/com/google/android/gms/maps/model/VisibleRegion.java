// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.VisibleRegion (the SDK
// is not served): the bounds holding the four corners of the visible map.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
