// Stand-in for the Google Maps SDK class com.google.android.gms.maps.GoogleMap (the SDK is not
// served). No renderer and no Google service: it keeps markers, polylines, tile overlays, the camera
// position, map type and listeners in memory, applies camera updates to its state and calls the
// registered callbacks on the main thread as the real map does. The stand-in MapView draws it.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap implements Marker.Owner, Polyline.Owner, TileOverlay.Owner {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2.0F;
    static final float MAX_ZOOM = 21.0F;

    /** Duration of animateCamera without one, in ms. */
    private static final int DEFAULT_ANIMATION_MS = 300;

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final List<TileOverlay> tileOverlays = new ArrayList<TileOverlay>();

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;

    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMarkerDragListener onMarkerDragListener;

    /** The running animation: its end runnable and callback. */
    private Runnable animationEnd;
    private CancelableCallback animationCallback;
    private final Runnable idle = new Runnable() {
        @Override
        public void run() {
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        }
    };

    GoogleMap(MapView view) {
        this.view = view;
    }

    // ---- shapes

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        if (options.getTileProvider() == null) {
            throw new IllegalArgumentException("TileOverlay.Options must specify a TileProvider");
        }
        TileOverlay overlay = new TileOverlay(this, options);
        tileOverlays.add(overlay);
        view.invalidate();
        return overlay;
    }

    /** Removes every marker, polyline and tile overlay. */
    public void clear() {
        for (Marker marker : new ArrayList<Marker>(markers)) {
            marker.remove();
        }
        for (Polyline polyline : new ArrayList<Polyline>(polylines)) {
            polyline.remove();
        }
        for (TileOverlay overlay : new ArrayList<TileOverlay>(tileOverlays)) {
            overlay.remove();
        }
    }

    @Override
    public void onMarkerRemoved(Marker marker) {
        markers.remove(marker);
        view.invalidate();
    }

    @Override
    public void onPolylineRemoved(Polyline polyline) {
        polylines.remove(polyline);
        view.invalidate();
    }

    @Override
    public void onTileOverlayRemoved(TileOverlay overlay) {
        tileOverlays.remove(overlay);
        view.invalidate();
    }

    /** Not in the real API: the markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    /** Not in the real API: the polylines on the map, oldest first. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<Polyline>(polylines));
    }

    /** Not in the real API: the tile overlays on the map, oldest first. */
    public List<TileOverlay> getTileOverlays() {
        return Collections.unmodifiableList(new ArrayList<TileOverlay>(tileOverlays));
    }

    // ---- camera

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        return new Projection(cameraPosition, view.getWidth(), view.getHeight(), density());
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    private CameraPosition resolve(CameraUpdate update) {
        CameraPosition next = update.apply(cameraPosition, view.getWidth(), view.getHeight(), density());
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        if (zoom != next.zoom) {
            next = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        }
        return next;
    }

    /** Moves at once: the new position is read back right away; the listeners follow on the main thread. */
    public void moveCamera(CameraUpdate update) {
        CameraPosition next = resolve(update);
        cancelAnimation();
        cameraPosition = next;
        view.invalidate();
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            }
        });
        scheduleIdle();
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, DEFAULT_ANIMATION_MS, null);
    }

    /**
     * The camera reaches the new position when the animation ends, durationMs later on the main
     * thread; then the callback's onFinish runs. A later camera change cancels it (onCancel).
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        if (durationMs <= 0) {
            throw new IllegalArgumentException("durationMs must be positive");
        }
        final CameraPosition next = resolve(update);
        cancelAnimation();
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            }
        });
        animationCallback = callback;
        animationEnd = new Runnable() {
            @Override
            public void run() {
                animationEnd = null;
                animationCallback = null;
                cameraPosition = next;
                view.invalidate();
                if (callback != null) {
                    callback.onFinish();
                }
                scheduleIdle();
            }
        };
        handler.postDelayed(animationEnd, durationMs);
    }

    private void cancelAnimation() {
        if (animationEnd != null) {
            handler.removeCallbacks(animationEnd);
            animationEnd = null;
            CancelableCallback callback = animationCallback;
            animationCallback = null;
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    private void scheduleIdle() {
        handler.removeCallbacks(idle);
        handler.post(idle);
    }

    private void notifyMoveStarted(int reason) {
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(reason);
        }
    }

    // ---- settings

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        this.mapType = type;
        view.invalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // ---- listeners

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /** No tap on the map is simulated, so the listener is never called. */
    public void setOnMapClickListener(OnMapClickListener listener) {
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    /** The stand-in draws no controls, so the padding changes nothing. */
    public void setPadding(int left, int top, int right, int bottom) {
    }

    /** No tap on an info window is simulated, so the listener is never called. */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    // ---- user input (not in the real API: what a tap or drag on the real map would cause)

    /**
     * A tap on the marker: the listener first; when it does not consume the tap, the default
     * behaviour of the real map (show the info window, move the camera to the marker).
     */
    public void performMarkerClick(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        marker.showInfoWindow();
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    public void performMapLongClick(LatLng point) {
        if (onMapLongClickListener != null) {
            onMapLongClickListener.onMapLongClick(point);
        }
    }

    /** A drag of a draggable marker to the point. */
    public void performMarkerDrag(Marker marker, LatLng to) {
        if (!marker.isDraggable()) {
            return;
        }
        if (onMarkerDragListener != null) {
            onMarkerDragListener.onMarkerDragStart(marker);
        }
        marker.setPosition(to);
        view.invalidate();
        if (onMarkerDragListener != null) {
            onMarkerDragListener.onMarkerDrag(marker);
            onMarkerDragListener.onMarkerDragEnd(marker);
        }
    }

    /** A user gesture moving the camera to the position. */
    public void performCameraGesture(CameraPosition position) {
        cancelAnimation();
        notifyMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
        cameraPosition = position;
        view.invalidate();
        scheduleIdle();
    }

    void release() {
        cancelAnimation();
        handler.removeCallbacksAndMessages(null);
    }
}
