// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.Polyline (the SDK is not
// served): a line's state kept in memory by the stand-in GoogleMap that added it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    /** Not in the real API: how the stand-in map learns that a line was removed. */
    public interface Owner {
        void onPolylineRemoved(Polyline polyline);
    }

    private final Owner owner;
    private List<LatLng> points;
    private int color;
    private float width;
    private boolean visible;
    private float zIndex;
    private boolean removed;

    /** Not in the real API (lines come from GoogleMap.addPolyline). */
    public Polyline(Owner owner, PolylineOptions options) {
        this.owner = owner;
        this.points = new ArrayList<LatLng>(options.getPoints());
        this.color = options.getColor();
        this.width = options.getWidth();
        this.visible = options.isVisible();
        this.zIndex = options.getZIndex();
    }

    public void remove() {
        if (!removed) {
            removed = true;
            if (owner != null) {
                owner.onPolylineRemoved(this);
            }
        }
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public float getZIndex() {
        return zIndex;
    }
}
