// Stand-in for the Google Maps SDK class com.google.android.gms.maps.Projection (the SDK is not
// served): converts between screen pixels and LatLng for a camera position and map size, using the
// Web Mercator projection with 256 dp tiles (tilt is not modelled; bearing is).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    /** Width of the world at zoom 0, in dp. */
    static final double TILE_SIZE_DP = 256.0D;

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final float density;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    /** World width in pixels at the zoom. */
    static double worldSize(double zoom, float density) {
        return TILE_SIZE_DP * density * Math.pow(2.0D, zoom);
    }

    /** x of the point as a fraction of the world width, 0 at -180, 1 at 180. */
    static double mercatorX(LatLng point) {
        return point.longitude / 360.0D + 0.5D;
    }

    /** y of the point as a fraction of the world height, 0 at the top (about 85 N). */
    static double mercatorY(LatLng point) {
        double lat = Math.max(-85.05112878D, Math.min(85.05112878D, point.latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5D - Math.log((1.0D + sin) / (1.0D - sin)) / (4.0D * Math.PI);
    }

    static LatLng fromMercator(double x, double y) {
        double lng = (x - 0.5D) * 360.0D;
        double lat = 90.0D - 360.0D * Math.atan(Math.exp((y - 0.5D) * 2.0D * Math.PI)) / Math.PI;
        return new LatLng(lat, lng);
    }

    public Point toScreenLocation(LatLng location) {
        double world = worldSize(camera.zoom, density);
        double dx = (mercatorX(location) - mercatorX(camera.target)) * world;
        // take the shorter way round the world
        if (dx > world / 2.0D) {
            dx -= world;
        } else if (dx < -world / 2.0D) {
            dx += world;
        }
        double dy = (mercatorY(location) - mercatorY(camera.target)) * world;
        double angle = Math.toRadians(-camera.bearing);
        double rx = dx * Math.cos(angle) - dy * Math.sin(angle);
        double ry = dx * Math.sin(angle) + dy * Math.cos(angle);
        return new Point((int) Math.round(width / 2.0D + rx), (int) Math.round(height / 2.0D + ry));
    }

    public LatLng fromScreenLocation(Point point) {
        double world = worldSize(camera.zoom, density);
        double rx = point.x - width / 2.0D;
        double ry = point.y - height / 2.0D;
        double angle = Math.toRadians(camera.bearing);
        double dx = rx * Math.cos(angle) - ry * Math.sin(angle);
        double dy = rx * Math.sin(angle) + ry * Math.cos(angle);
        double y = Math.max(0.0D, Math.min(1.0D, mercatorY(camera.target) + dy / world));
        return fromMercator(mercatorX(camera.target) + dx / world, y);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(nearLeft).include(nearRight).include(farLeft).include(farRight).build();
        return new VisibleRegion(bounds);
    }
}
