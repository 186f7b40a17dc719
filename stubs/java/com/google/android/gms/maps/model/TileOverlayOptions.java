// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.TileOverlayOptions (the
// SDK is not served): the settings of a tile overlay to add.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    private TileProvider tileProvider;

    public TileOverlayOptions() {
    }

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    /** The stand-in draws no tiles, so the order of overlays changes nothing. */
    public TileOverlayOptions zIndex(float zIndex) {
        return this;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
