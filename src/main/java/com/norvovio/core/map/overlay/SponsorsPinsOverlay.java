/*
 * Shows sponsor pins from SponsorPinData above zoom 14, in two icon sizes chosen by zoom.
 * updatePins debounces by cancelling pending "on-sponsor-pins" tasks and scheduling a
 * ShowSponsorsTask 500 ms later. That task runs drawSponsors, which clears the overlay and builds
 * three descriptors per icon key. It then adds a marker per pin using the current size level and
 * notifies listeners. A later refresh that crosses zoom 16 swaps every unselected pin between its
 * small and large icon.
 */
package com.norvovio.core.map.overlay;

import android.content.Context;

import com.norvovio.core.PerfTimer;
import com.norvovio.core.data.ThreeBmpDescs;
import com.norvovio.core.sponsors.data.SponsorIcons;
import com.norvovio.core.sponsors.data.SponsorPin;
import com.norvovio.core.sponsors.data.SponsorPinData;
import com.norvovio.core.ui.SafeFragmentTask;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import org.androidannotations.api.UiThreadExecutor;

import java.util.HashMap;
import java.util.Map;

public class SponsorsPinsOverlay extends MarkerOverlay<SponsorPin> {

    private Map<String, ThreeBmpDescs> descriptors;

    public SponsorsPinsOverlay(Context context, GoogleMap gmap) {
        super(context, gmap, 14);
        descriptors = new HashMap<String, ThreeBmpDescs>();
        // The level starts from the map's zoom at construction, so the first drawing already uses
        // the right size and the next refresh re-icons only on a real change.
        imageSizeLevel = getImageSizeForZoom(gmap.getCameraPosition().zoom);
    }

    public void updatePins(SponsorPinData data) {
        UiThreadExecutor.cancelAll("on-sponsor-pins");
        // A separate task id from the POI overlay's, so the two overlays never cancel each other's
        // pending redraws.
        UiThreadExecutor.runTask("on-sponsor-pins", new ShowSponsorsTask(this, data), 500L);
    }

    private void drawSponsors(SponsorPinData pinData) {
        PerfTimer.start("SponsorsPinsOverlay");
        clearMarkers();
        updateVisibilityForZoom();
        if (pinData != null) {
            PerfTimer.logReached("SponsorsPinsOverlay", "SponsorsPinsOverlay start creating bitmap descriptors and markers");
            // Keys of icons become descriptor keys. createIcon looks these up by getLabel(), so
            // every pin's label needs an entry here.
            for (Map.Entry entry : pinData.icons.entrySet()) {
                SponsorIcons pair = (SponsorIcons) entry.getValue();

                BitmapDescriptor normal = BitmapDescriptorFactory.fromBitmap(pair.normalIcon);
                BitmapDescriptor selected = BitmapDescriptorFactory.fromBitmap(pair.selectedIcon);
                BitmapDescriptor disabled = BitmapDescriptorFactory.fromBitmap(pair.disabledIcon);

                ThreeBmpDescs descs = new ThreeBmpDescs(normal, selected, disabled);
                ((Map) descriptors).put(entry.getKey(), descs);
            }
            PerfTimer.logReached("SponsorsPinsOverlay", "SponsorsPinsOverlay created bitmap descriptors");
            for (SponsorPin pin : pinData.pins) {
                BitmapDescriptor bmp = createIcon(pin, imageSizeLevel, false);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.icon(bmp);
                markerOptions.position(pin.getPosition());
                addMarker(pin, map.addMarker(markerOptions));
            }
            PerfTimer.logReached("SponsorsPinsOverlay", "SponsorsPinsOverlay created markers");
            // Listeners hear of a change only when pin data was drawn. Null data just empties the
            // overlay.
            notifyChanged();
        }
    }


    @Override
    protected void clearMarkers() {
        super.clearMarkers();
        descriptors.clear();
    }

    @Override
    protected BitmapDescriptor createIcon(SponsorPin sponsorPin, int imageSizeLevel, boolean isSelected) {
        ThreeBmpDescs descs = descriptors.get(sponsorPin.getLabel());
        // Selected pins ignore the size level. Otherwise level 1 picks mLargeBmpDesc and level 0
        // picks mSmallBmpDesc.
        return isSelected ? descs.mLargeSelectedBmpDesc : (imageSizeLevel == 1 ? descs.mLargeBmpDesc : descs.mSmallBmpDesc);
    }

    @Override
    protected int getImageSizeForZoom(float zoom) {
        // Zoom 15.9 gives 0 and zoom 16 gives 1. Combined with the threshold, pins between 14 and
        // 16 show small icons and pins at 16 and above show large ones.
        return zoom >= 16f ? 1 : 0;
    }

    private static class ShowSponsorsTask extends SafeFragmentTask<SponsorsPinsOverlay> {
        /**
         * Pin data captured when updatePins was called, drawn when the delayed task runs.
         */
        private final SponsorPinData pinData;

        public ShowSponsorsTask(SponsorsPinsOverlay sponsorsPinsOverlay, SponsorPinData data) {
            super(sponsorsPinsOverlay);
            pinData = data;
        }

        @Override
        protected void onRun(SponsorsPinsOverlay activityFragment) {
            activityFragment.drawSponsors(pinData);
        }
    }
}
