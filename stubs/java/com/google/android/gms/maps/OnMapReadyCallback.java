// Stand-in for the Google Maps SDK interface com.google.android.gms.maps.OnMapReadyCallback (the SDK
// is not served).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
