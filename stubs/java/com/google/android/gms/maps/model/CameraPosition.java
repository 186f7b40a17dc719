// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.CameraPosition (the SDK
// is not served): target, zoom, tilt, bearing and a Builder.
package com.google.android.gms.maps.model;

/**
 * Unlike the SDK class it has no equals or hashCode, so two positions with the same fields compare
 * unequal.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        if (target == null) {
            throw new NullPointerException("null camera target");
        }
        if (tilt < 0.0F || tilt > 90.0F) {
            throw new IllegalArgumentException("Tilt needs to be between 0 and 90 inclusive: " + tilt);
        }
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        float b = bearing;
        if (b <= 0.0F) {
            b = b % 360.0F + 360.0F;
        }
        this.bearing = b % 360.0F;
    }

    /**
     * Unlike the SDK Builder, this one has no tilt setter, so a built position keeps the copied
     * tilt, or 0.
     */
    public static final class Builder {
        private LatLng target;
        private float zoom;
        private float tilt;
        private float bearing;

        public Builder() {
        }

        public Builder(CameraPosition previous) {
            this.target = previous.target;
            this.zoom = previous.zoom;
            this.tilt = previous.tilt;
            this.bearing = previous.bearing;
        }

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}
