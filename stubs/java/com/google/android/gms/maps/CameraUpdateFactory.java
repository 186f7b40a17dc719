// Stand-in for the Google Maps SDK class com.google.android.gms.maps.CameraUpdateFactory (the SDK is
// not served): the camera changes the app makes, computed the way the real map does.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return cameraPosition;
            }
        });
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return new CameraPosition.Builder(current).target(latLng).build();
            }
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return new CameraPosition.Builder(current).target(latLng).zoom(zoom).build();
            }
        });
    }

    /**
     * The largest zoom at which the bounds fit the map less the padding on each side, centred on
     * the bounds, with no bearing or tilt. Like the real SDK, applying it to a map that has no size
     * yet throws IllegalStateException.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, float density) {
                if (width <= 0 || height <= 0) {
                    throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                            + "Most likely, layout has not yet occured for the map view.");
                }
                double west = Projection.mercatorX(bounds.southwest);
                double east = Projection.mercatorX(bounds.northeast);
                if (east < west) {
                    east += 1.0D;
                }
                double north = Projection.mercatorY(bounds.northeast);
                double south = Projection.mercatorY(bounds.southwest);
                double spanX = (east - west) * Projection.worldSize(0, density);
                double spanY = (south - north) * Projection.worldSize(0, density);
                double availableX = Math.max(1, width - 2 * padding);
                double availableY = Math.max(1, height - 2 * padding);
                double zoom = GoogleMap.MAX_ZOOM;
                if (spanX > 0) {
                    zoom = Math.min(zoom, Math.log(availableX / spanX) / Math.log(2.0D));
                }
                if (spanY > 0) {
                    zoom = Math.min(zoom, Math.log(availableY / spanY) / Math.log(2.0D));
                }
                zoom = Math.max(GoogleMap.MIN_ZOOM, zoom);
                LatLng center = Projection.fromMercator((west + east) / 2.0D, (north + south) / 2.0D);
                return new CameraPosition(center, (float) zoom, 0.0F, 0.0F);
            }
        });
    }
}
