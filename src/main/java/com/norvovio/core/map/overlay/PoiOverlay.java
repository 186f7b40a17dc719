/*
 * Draws one marker per point of interest held in a PoiCache and shows them only above zoom 14.
 * updatePois debounces requests by cancelling pending tasks under the "on-poi" id and scheduling a
 * fresh ShowPoisTask 500 ms later. That task calls drawPois, which clears the old markers and
 * descriptors and builds one descriptor pair per cache bitmap key. It then adds a marker per POI
 * and notifies listeners. Icons are chosen by the POI's type id.
 */
package com.norvovio.core.map.overlay;

import android.content.Context;

import com.norvovio.core.PerfTimer;
import com.norvovio.core.data.TwoBmpDescs;
import com.norvovio.core.poi.cache.BitmapPair;
import com.norvovio.core.poi.cache.PoiCache;
import com.norvovio.core.poi.model.Poi;
import com.norvovio.core.ui.SafeFragmentTask;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import org.androidannotations.api.UiThreadExecutor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PoiOverlay extends MarkerOverlay<Poi> {

    private Map<String, TwoBmpDescs> descriptors;

    public PoiOverlay(Context context, GoogleMap gmap) {
        // Threshold 14 with the strict comparison: zoom 14.5 shows the markers and zoom 14 hides
        // them.
        super(context, gmap, 14);
        descriptors = new HashMap<String, TwoBmpDescs>();
    }

    public void updatePois(PoiCache poiCache) {
        // Two calls 200 ms apart cancel the first pending task, so only one redraw runs, 500 ms
        // after the second call, with the newer cache.
        UiThreadExecutor.cancelAll("on-poi");
        UiThreadExecutor.runTask("on-poi", new ShowPoisTask(this, poiCache), 500L);
    }

    private void drawPois(PoiCache poiCache) {
        PerfTimer.start("PoiOverlay");
        // The overridden clearMarkers also empties the descriptors, so they must be rebuilt below
        // before any createIcon call.
        clearMarkers();
        // Visibility is settled before any marker is added, so addMarker hands each new marker the
        // current flag.
        updateVisibilityForZoom();
        if (poiCache != null) {
            PerfTimer.logReached("PoiOverlay", "PoiOverlay start creating bitmap descriptors and markers");
            // Keys of bitmapPairs become descriptor keys. createIcon looks these up by
            // poi.getTypeId(), so every POI's type id needs an entry here.
            for (Map.Entry entry : poiCache.bitmapPairs.entrySet()) {
                BitmapPair pair = (BitmapPair) entry.getValue();

                BitmapDescriptor image = BitmapDescriptorFactory.fromBitmap(pair.image);
                BitmapDescriptor thumbnail = BitmapDescriptorFactory.fromBitmap(pair.thumbnail);

                TwoBmpDescs descs = new TwoBmpDescs(image, thumbnail);
                ((Map) descriptors).put(entry.getKey(), descs);
            }
            PerfTimer.logReached("PoiOverlay", "PoiOverlay created bitmap descriptors");
            for (Map.Entry<String, List<Poi>> entry : poiCache.poiLists.entrySet()) {
                String typeId = entry.getKey();
                List<Poi> pois = entry.getValue();
                for (Poi poi : pois) {
                    BitmapDescriptor bmp = createIcon(poi, imageSizeLevel, false);
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.icon(bmp);
                    markerOptions.position(poi.getPosition());
                    addMarker(poi, map.addMarker(markerOptions));
                }
            }
            PerfTimer.logReached("PoiOverlay", "PoiOverlay created markers");
            // Listeners are notified only when a cache was drawn. A null cache just clears the
            // overlay.
            notifyChanged();
        }
    }

    @Override
    protected BitmapDescriptor createIcon(Poi poi, int imageSizeLevel, boolean isSelected) {
        TwoBmpDescs descs = descriptors.get(poi.getTypeId());
        return isSelected ? descs.mLargeSelectedBmpDesc : descs.mLargeBmpDesc;
    }

    @Override
    protected void clearMarkers() {
        super.clearMarkers();
        descriptors.clear();
    }

    /**
     * Carries the cache snapshot taken when updatePois was called and hands it to drawPois when
     * the scheduled run happens.
     */
    private static class ShowPoisTask extends SafeFragmentTask<PoiOverlay> {

        private final PoiCache poiData;

        public ShowPoisTask(PoiOverlay target, PoiCache poiData) {
            super(target);
            this.poiData = poiData;
        }

        @Override
        protected void onRun(PoiOverlay target) {
            target.drawPois(poiData);
        }
    }
}
