// Stand-in for the Google Maps SDK class com.google.android.gms.maps.MapView (the SDK is not
// served): a plain FrameLayout holding one stand-in GoogleMap. It follows the lifecycle calls, keeps
// the camera across onSaveInstanceState/onCreate, hands the map to getMapAsync callbacks on the main
// thread once created, and draws a simple picture of the map: a background by map type, the visible
// polylines and markers (icons at their anchors) and the titles of open info windows. No tiles.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class MapView extends FrameLayout {

    private static final String STATE_KEY = "com.google.android.gms.maps.MapView.camera";

    private final GoogleMap map;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();
    private final Map<BitmapDescriptor, Bitmap> icons = new WeakHashMap<BitmapDescriptor, Bitmap>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean created;
    private boolean destroyed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        map = new GoogleMap(this);
    }

    /** Must be called on the main thread; the callback runs there once the map is created. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        if (created) {
            post(callback);
        } else {
            pending.add(callback);
        }
    }

    private void post(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onMapReady(map);
                }
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_KEY)) {
            double[] c = savedInstanceState.getDoubleArray(STATE_KEY);
            map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                    new LatLng(c[0], c[1]), (float) c[2], (float) c[3], (float) c[4])));
        }
        created = true;
        destroyed = false;
        for (OnMapReadyCallback callback : pending) {
            post(callback);
        }
        pending.clear();
    }

    /**
     * Empty in this stub, where nothing renders continuously; the real view resumes its map
     * rendering here.
     */
    public void onResume() {
    }

    /**
     * Empty in this stub; the real view pauses its map rendering here.
     */
    public void onPause() {
    }

    public void onDestroy() {
        destroyed = true;
        map.release();
        handler.removeCallbacksAndMessages(null);
        icons.clear();
    }

    /**
     * Only drops the cached marker bitmaps in this stub; the real view frees what memory its
     * renderer can.
     */
    public void onLowMemory() {
        icons.clear();
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition c = map.getCameraPosition();
        outState.putDoubleArray(STATE_KEY, new double[] {
                c.target.latitude, c.target.longitude, c.zoom, c.tilt, c.bearing });
    }

    // ---- drawing

    /** Like the SDK's map surface, the view takes all the room it is offered (also under wrap_content). */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getMeasuredWidth(), widthMeasureSpec),
                getDefaultSize(getMeasuredHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        canvas.drawColor(backgroundColor(map.getMapType()));
        Projection projection = map.getProjection();

        List<Polyline> lines = new ArrayList<Polyline>(map.getPolylines());
        Collections.sort(lines, new Comparator<Polyline>() {
            @Override
            public int compare(Polyline a, Polyline b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Polyline line : lines) {
            if (!line.isVisible() || line.getPoints().size() < 2) {
                continue;
            }
            Path path = new Path();
            boolean first = true;
            for (LatLng point : line.getPoints()) {
                Point p = projection.toScreenLocation(point);
                if (first) {
                    path.moveTo(p.x, p.y);
                    first = false;
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, paint);
        }

        List<Marker> markers = new ArrayList<Marker>(map.getMarkers());
        Collections.sort(markers, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : markers) {
            if (!marker.isVisible()) {
                continue;
            }
            Point p = projection.toScreenLocation(marker.getPosition());
            Bitmap icon = icon(marker.getIcon());
            if (icon != null) {
                canvas.drawBitmap(icon, p.x - marker.getAnchorU() * icon.getWidth(),
                        p.y - marker.getAnchorV() * icon.getHeight(), null);
            } else {
                // the default marker: a red dot
                float r = 8 * getResources().getDisplayMetrics().density;
                paint.setColor(Color.rgb(0xea, 0x43, 0x35));
                canvas.drawCircle(p.x, p.y - r, r, paint);
            }
            if (marker.isInfoWindowShown() && marker.getTitle() != null) {
                drawInfoWindow(canvas, p, icon, marker);
            }
        }
    }

    private void drawInfoWindow(Canvas canvas, Point p, Bitmap icon, Marker marker) {
        float density = getResources().getDisplayMetrics().density;
        paint.setTextSize(14 * density);
        float textWidth = paint.measureText(marker.getTitle());
        float pad = 8 * density;
        float bottom = p.y - (icon != null ? marker.getAnchorV() * icon.getHeight() : 16 * density) - 4 * density;
        float top = bottom - paint.getTextSize() - 2 * pad;
        float left = p.x - textWidth / 2 - pad;
        paint.setColor(Color.WHITE);
        canvas.drawRect(left, top, left + textWidth + 2 * pad, bottom, paint);
        paint.setColor(Color.BLACK);
        canvas.drawText(marker.getTitle(), left + pad, bottom - pad - paint.descent(), paint);
    }

    private Bitmap icon(BitmapDescriptor descriptor) {
        if (descriptor == null) {
            return null;
        }
        Bitmap bitmap = icons.get(descriptor);
        if (bitmap == null && !icons.containsKey(descriptor)) {
            try {
                bitmap = descriptor.resolve(getContext());
            } catch (RuntimeException e) {
                bitmap = null;
            }
            icons.put(descriptor, bitmap);
        }
        return bitmap;
    }

    private static int backgroundColor(int mapType) {
        switch (mapType) {
            case GoogleMap.MAP_TYPE_SATELLITE:
            case GoogleMap.MAP_TYPE_HYBRID:
                return Color.rgb(0x3b, 0x4a, 0x2f);
            case GoogleMap.MAP_TYPE_TERRAIN:
                return Color.rgb(0xe8, 0xe4, 0xd8);
            default:
                return Color.rgb(0xf2, 0xef, 0xe9);
        }
    }
}
