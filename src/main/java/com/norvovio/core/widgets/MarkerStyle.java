/*
 * Contract for drawing station map markers: createMarker turns a Station plus a PinOptions
 * description into a MarkerIcon bitmap with its anchor, and toMarkerOptions gives a map
 * BitmapDescriptor for a PinLevel. Shared point, rectangle and bitmap-config constants sit on the
 * interface for implementers. PinOptions is a fluent builder whose setters return the same object
 * for chaining, and MarkerIcon is a fluent holder for the result.
 */
package com.norvovio.core.widgets;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.norvovio.core.shared.PinMode;
import com.norvovio.core.stations.data.Station;

public interface MarkerStyle {

    /**
     * PointF and RectF fields are public and mutable, so writing to any of these shared constants
     * changes them for every user.
     */
    static final PointF ORIGIN = new PointF(0, 0);

    static final PointF MIN_POINT = new PointF(Float.MIN_VALUE, Float.MIN_VALUE);

    static final PointF SAMPLE_POINT = new PointF(5, 6);

    static final PointF MAX_X_MIN_Y = new PointF(Float.MAX_VALUE, Float.MIN_VALUE);

    static final PointF NAN_X_POINT = new PointF(Float.NaN, 38);

    /**
     * Refers to the same PointF instance as ORIGIN, so changing one's fields changes the other.
     */
    static final PointF ORIGIN_ALIAS = com.norvovio.core.widgets.MarkerStyle.ORIGIN;

    static final PointF NAN_X_POINT_28 = new PointF(Float.NaN, 28);

    /**
     * Left and top at 4, right and bottom at 28, so 24 units square.
     */
    static final RectF ICON_BOUNDS = new RectF(4.0F, 4.0F, 28.0F, 28.0F);

    static final PointF CENTER_POINT = new PointF(15, 15);

    /**
     * Four bytes per pixel, with alpha.
     */
    static final Bitmap.Config ICON_CONFIG = Bitmap.Config.ARGB_8888;

    /**
     * Setters return the same instance so calls can be chained; the fields are package-visible, so
     * same-package code can also set them directly.
     */
    static class MarkerIcon {
        Bitmap icon;

        float anchorX;

        float anchorY;

        public float getAnchorX() {
            return anchorX;
        }

        public MarkerIcon setAnchorX(final float anchorX) {
            this.anchorX = anchorX;
            return this;
        }

        public float getAnchorY() {
            return anchorY;
        }

        public MarkerIcon setAnchorY(final float anchorY) {
            this.anchorY = anchorY;
            return this;
        }

        public Bitmap getIcon() {
            return icon;
        }

        public MarkerIcon setIcon(final Bitmap icon) {
            this.icon = icon;
            return this;
        }

    }

    /**
     * Ordinals run in declaration order, 0 for Low through 3 for OOS.
     */
    static enum PinLevel {
        Low, Medium, High, OOS
    }

    static class PinOptions {

        private PinMode mode;

        private boolean bikeAvailable;

        private boolean dockAvailable;

        private boolean selectable;

        private boolean highlighted;

        private boolean clustered;

        /**
         * Defaults to 1.0F; nothing in this class changes it.
         */
        private float scale = 1.0F;

        public PinMode getMode() {
            return mode;
        }

        public PinOptions setMode(final PinMode mode) {
            this.mode = mode;
            return this;
        }

        public boolean isBikeAvailable() {
            return bikeAvailable;
        }

        public PinOptions setBikeAvailable(final boolean bikeAvailable) {
            this.bikeAvailable = bikeAvailable;
            return this;
        }

        public boolean isDockAvailable() {
            return dockAvailable;
        }

        public PinOptions setDockAvailable(final boolean dockAvailable) {
            this.dockAvailable = dockAvailable;
            return this;
        }

        public boolean isSelectable() {
            return selectable;
        }

        public PinOptions setSelectable(final boolean selectable) {
            this.selectable = selectable;
            return this;
        }

        public boolean isHighlighted() {
            return highlighted;
        }

        public PinOptions setHighlighted(final boolean highlighted) {
            this.highlighted = highlighted;
            return this;
        }

        public boolean isClustered() {
            return clustered;
        }

        public PinOptions setClustered(final boolean clustered) {
            this.clustered = clustered;
            return this;
        }

        public float getScale() {
            return scale;
        }

    }

    MarkerIcon createMarker(Station station, PinOptions options);

    com.google.android.gms.maps.model.BitmapDescriptor toMarkerOptions(PinLevel pinLevel);

}
