// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.Marker (the SDK is not
// served): a marker's state kept in memory by the stand-in GoogleMap that added it.
package com.google.android.gms.maps.model;

public final class Marker {

    /** Not in the real API: how the stand-in map learns that a marker was removed. */
    public interface Owner {
        void onMarkerRemoved(Marker marker);
    }

    private final Owner owner;
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private float anchorU;
    private float anchorV;
    private boolean draggable;
    private boolean visible;
    private float zIndex;
    private boolean infoWindowShown;
    private boolean removed;

    /** Not in the real API (markers come from GoogleMap.addMarker). */
    public Marker(Owner owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.title = options.getTitle();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
        this.draggable = options.isDraggable();
        this.visible = options.isVisible();
        this.zIndex = options.getZIndex();
    }

    public void remove() {
        if (!removed) {
            removed = true;
            infoWindowShown = false;
            if (owner != null) {
                owner.onMarkerRemoved(this);
            }
        }
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        if (latlng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = latlng;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** Not in the real API: the icon last set. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setAnchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
    }

    /** Not in the real API: the horizontal anchor last set. */
    public float getAnchorU() {
        return anchorU;
    }

    /** Not in the real API: the vertical anchor last set. */
    public float getAnchorV() {
        return anchorV;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            infoWindowShown = false;
        }
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    /** Like the real SDK, only a visible marker on the map shows its info window. */
    public void showInfoWindow() {
        if (visible && !removed) {
            infoWindowShown = true;
        }
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
