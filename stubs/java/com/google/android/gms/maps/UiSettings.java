// Stand-in for the Google Maps SDK class com.google.android.gms.maps.UiSettings (the SDK is not
// served): the map's UI switches; the stand-in draws no controls, so they change nothing.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
