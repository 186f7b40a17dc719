/*
 * Decides whether the map is zoomed out far enough for small pins, comparing the camera zoom with
 * a float read from a dimension resource.
 */
package com.norvovio.core.stations.ui;

import android.content.Context;
import android.util.TypedValue;

import com.norvovio.core.R;
import com.google.android.gms.maps.GoogleMap;

public class MiniPinZoomUtils {
    public static boolean isBelowMiniPinZoom(GoogleMap map, Context context) {
        float cutoffZoom = getMiniPinZoomThreshold(context);
        float zoom = map.getCameraPosition().zoom;
        // Inclusive: with a threshold of 14.0, a zoom of exactly 14.0 returns true.
        return zoom <= cutoffZoom;
    }

    public static float getMiniPinZoomThreshold(Context context) {
        TypedValue outValue = new TypedValue();
        context.getResources().getValue(R.dimen.mini_pin_zoom_threshold, outValue, true);
        return outValue.getFloat();
    }
}
