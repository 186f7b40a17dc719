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
    private final String id;
    private final TileProvider tileProvider;
    private float zIndex;
    private boolean visible;
    private boolean fadeIn;
    private boolean removed;
    private int cacheGeneration;

    /** Not in the real API (overlays come from GoogleMap.addTileOverlay). */
    public TileOverlay(Owner owner, String id, TileOverlayOptions options) {
        this.owner = owner;
        this.id = id;
        this.tileProvider = options.getTileProvider();
        this.zIndex = options.getZIndex();
        this.visible = options.isVisible();
        this.fadeIn = options.getFadeIn();
    }

    public void remove() {
        if (!removed) {
            removed = true;
            if (owner != null) {
                owner.onTileOverlayRemoved(this);
            }
        }
    }

    /** Forgets every tile fetched so far, so they are asked from the provider again. */
    public void clearTileCache() {
        cacheGeneration++;
    }

    /** Not in the real API: counts clearTileCache calls, so a renderer knows its tiles are stale. */
    public int getCacheGeneration() {
        return cacheGeneration;
    }

    /** Not in the real API: the provider given in the options. */
    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public String getId() {
        return id;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getFadeIn() {
        return fadeIn;
    }

    public void setFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    @Override
    public String toString() {
        return "TileOverlay{" + id + (visible ? "" : ", hidden") + (removed ? ", removed" : "") + "}";
    }
}
