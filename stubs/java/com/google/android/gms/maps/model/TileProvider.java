// Stand-in for the Google Maps SDK interface com.google.android.gms.maps.model.TileProvider (the SDK
// is not served): supplies the tile images of a tile overlay.
package com.google.android.gms.maps.model;

public interface TileProvider {

    /** Answer meaning "no tile here": the renderer draws nothing and does not ask again. */
    Tile NO_TILE = new Tile(-1, -1, null);

    /**
     * Called off the main thread. Returns the tile at x, y and zoom, NO_TILE when there is none,
     * or null when the tile can't be had now (it may be asked for again later).
     */
    Tile getTile(int x, int y, int zoom);
}
