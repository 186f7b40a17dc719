/*
 * Defines the interface for an optional map layer and holds a shared default, initially a no-op
 * layer that reports itself disabled and ignores targets, listeners and refreshes.
 */
package com.norvovio.core.map;

import android.content.Context;

import com.norvovio.core.util.OnChangeListener;

public class MapLayerHolder {

    public interface MapLayerTarget {
    }

    public static interface MapLayer {

        void setTarget(MapLayerTarget target);

        void addChangeListener(OnChangeListener<MapLayer> mapLayerOnChangeListener);

        boolean isEnabled();

        void refresh(Context context, long time);
    }

    private static class NullMapLayer implements MapLayer {

        @Override
        public void setTarget(MapLayerTarget target) {
        }

        @Override
        public void addChangeListener(OnChangeListener<MapLayer> mapLayerOnChangeListener) {
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public void refresh(Context context, long time) {
        }
    }

    /**
     * This field is public, static and not final, so other code can swap in a real layer for every
     * caller.
     */
    public static MapLayer defaultLayer = new NullMapLayer();
}
