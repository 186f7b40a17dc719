// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.TileOverlay (the SDK is
// not served): a tile overlay's state kept in memory by the stand-in GoogleMap that added it. The
// stand-in renderer fetches no tiles; getTile on the provider is left to whoever draws.
package com.google.android.gms.maps.model;

public final class TileOverlay {

    /** Not in the real API: how the stand-in map learns that an overlay was removed. */
    public interface Owner {
        void onTileOverlayRemoved(TileOverlay overlay);
    }

    private final Owner owner;
    private final TileProvider tileProvider;
    private boolean visible = true;
    private boolean removed;

    /** Not in the real API (overlays come from GoogleMap.addTileOverlay). */
    public TileOverlay(Owner owner, TileOverlayOptions options) {
        this.owner = owner;
        this.tileProvider = options.getTileProvider();
    }

    public void remove() {
        if (!removed) {
            removed = true;
            if (owner != null) {
                owner.onTileOverlayRemoved(this);
            }
        }
    }

    /** Forgets every tile fetched so far; the stand-in fetches none, so there is nothing to forget. */
    public void clearTileCache() {
    }

    /** Not in the real API: the provider given in the options. */
    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
