/*
 * Keeps a two-way mapping between point-of-interest items and Google Maps markers and manages how
 * those markers look on the map. It holds one overlay-wide visibility flag, at most one selected
 * marker and a current icon size level. Subclasses supply icons through createIcon and may map
 * zoom to a size level. refresh applies the zoom threshold and, when the level changes, gives
 * every marker a new icon. Listeners are told about changes through a lazily created
 * VersionedValue.
 */
package com.norvovio.core.map.overlay;

import android.content.Context;

import com.norvovio.core.ui.Destroyable;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.OnChangeListener;
import com.norvovio.core.util.PointOfInterest;
import com.norvovio.core.util.VersionedValue;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class MarkerOverlay<T extends PointOfInterest> implements Destroyable {
    /**
     * The default of -1 lies below any camera zoom, so an overlay built with the two-argument
     * constructor stays visible when updateVisibilityForZoom runs.
     */
    protected float zoomThreshold = -1; // The overlay is shown only above this map zoom.
    protected GoogleMap map;
    /**
     * Size level passed to createIcon. It starts at 0, the value the base getImageSizeForZoom
     * returns, so refresh re-icons nothing unless a subclass returns another level.
     */
    protected int imageSizeLevel;
    protected Context context;
    private boolean visible;
    /**
     * Stays null until the first listener registration or change notification.
     */
    private VersionedValue changeNotifier;
    /**
     * The two maps are kept in step by addMarker, bringToFront, removeMarker and clearMarkers, so
     * each marker can be found from its item and each item from its marker.
     */
    private Map<Marker, T> markerToInterest;
    private Map<T, Marker> interestToMarker;
    private Marker selectedMarker;

    public MarkerOverlay(Context context, GoogleMap gmap, float zoomThreshold) {
        this(context, gmap);
        this.zoomThreshold = zoomThreshold;
    }

    public MarkerOverlay(Context context, GoogleMap gmap) {
        this.context = context;
        this.map = gmap;
        visible = true;
        markerToInterest = new HashMap<Marker, T>();
        interestToMarker = new HashMap<T, Marker>();
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Does nothing when the flag is unchanged. After the loop the selected marker gets setVisible(true)
     * whatever the new flag is, overriding the value the loop just gave it.
     */
    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            for (Marker marker : markerToInterest.keySet()) {
                marker.setVisible(visible);
            }
            if (selectedMarker != null) {
                selectedMarker.setVisible(true);
            }
            this.visible = visible;
        }
    }

    /**
     * The comparison is strict: a zoom equal to zoomThreshold counts as not above and hides the
     * overlay.
     */
    protected void updateVisibilityForZoom() {
        setVisible(this.map.getCameraPosition().zoom > zoomThreshold);
    }

    protected abstract BitmapDescriptor createIcon(T interest, int size, boolean selected);

    /**
     * Base rule: the level is 0 at every zoom.
     */
    protected int getImageSizeForZoom(float zoom) {
        return 0;
    }

    public void refresh() {
        updateVisibilityForZoom();
        final int newImageSizeLevel = getImageSizeForZoom(this.map.getCameraPosition().zoom);
        // When the level is unchanged, refresh stops after the visibility update, so a camera move
        // inside one level leaves icons untouched.
        if (newImageSizeLevel != imageSizeLevel) {
            Logger.logWarning("MapOverlay", "changing image sizes");
            // The selection is read first so the selected marker gets the selected icon at the new
            // size and not the plain one.
            Marker selectedMarker = getSelectedMarker();
            for (Map.Entry<T, Marker> entry : getEntries()) {
                T interest = entry.getKey();
                Marker marker = entry.getValue();
                marker.setIcon(createIcon(interest, newImageSizeLevel, marker == selectedMarker));
            }
            imageSizeLevel = newImageSizeLevel;
        }
    }

    @Override
    public boolean isDestroyed() {
        return map == null;
    }

    /**
     * The notifier is built on first use, with this overlay passed to it, from either
     * addOnChangeListener or notifyChanged, whichever comes first.
     */
    private void initChangeNotifier() {
        if (changeNotifier == null) {
            changeNotifier = new VersionedValue<>(this);
        }
    }

    public void addOnChangeListener(OnChangeListener listener) {
        initChangeNotifier();
        changeNotifier.setListener(listener);
    }

    protected void notifyChanged() {
        initChangeNotifier();
        changeNotifier.notifyChange();
    }

    public int getCount() {
        return markerToInterest.size();
    }

    public T getInterestForMarker(Marker marker) {
        return markerToInterest.get(marker);
    }

    /**
     * Always deselects the current marker first. A null item, or one without a marker, leaves
     * nothing selected, and passing the already selected item selects it again.
     */
    public void setSelected(T interest) {
        if (selectedMarker != null) {
            T interest1 = markerToInterest.get(selectedMarker);
            BitmapDescriptor icon = createIcon(interest1, imageSizeLevel, false);
            selectedMarker.setIcon(icon);
            selectedMarker.hideInfoWindow();
            // setVisible may have forced the selected marker visible while the overlay is hidden,
            // so its visibility is reset to the overlay flag here.
            selectedMarker.setVisible(visible);
            selectedMarker = null;
        }
        if (interest != null) {
            Marker marker = interestToMarker.get(interest);
            if (marker != null) {
                BitmapDescriptor icon = createIcon(interest, imageSizeLevel, true);
                marker.setIcon(icon);
                marker.showInfoWindow();
                selectedMarker = marker;
            }
        }
    }

    protected Marker getSelectedMarker() {
        return selectedMarker;
    }

    /**
     * Live entry set of the item-to-marker map, walked by refresh to re-icon every marker.
     */
    protected Set<Map.Entry<T, Marker>> getEntries() {
        return interestToMarker.entrySet();
    }

    public Marker getMarkerForInterest(T interest) {
        return interestToMarker.get(interest);
    }

    /**
     * The marker receives setVisible(visible) with the overlay's current flag before it is recorded in both
     * maps.
     */
    protected void addMarker(T interest, Marker marker) {
        marker.setVisible(visible);
        interestToMarker.put(interest, marker);
        markerToInterest.put(marker, interest);
    }

    protected void bringToFront(final T interest) {
        Marker marker = interestToMarker.get(interest);
        if (marker != null) {
            // Re-insert the entries for this interest in both maps, and raise the marker above every
            // other marker of this overlay.
            interestToMarker.remove(interest);
            interestToMarker.put(interest, marker);
            markerToInterest.remove(marker);
            markerToInterest.put(marker, interest);
            // The search starts from this marker's own z-index. For example, if the other markers
            // sit at 0, 2 and 5, this marker gets 6, and if it already holds 5, it still goes to
            // 6.
            float maxZIndex = marker.getZIndex();
            for (Marker other : markerToInterest.keySet()) {
                maxZIndex = Math.max(maxZIndex, other.getZIndex());
            }
            marker.setZIndex(maxZIndex + 1);
        }
    }

    protected void removeMarker(T interest) {
        Marker marker = interestToMarker.remove(interest);
        // The selection is cleared before removal so a later setSelected does not restyle a marker
        // that is gone from the map.
        if (marker == selectedMarker) {
            selectedMarker = null;
        }
        marker.remove();
        markerToInterest.remove(marker);
    }

    /**
     * Every marker gets remove() before both maps and the selection are emptied.
     */
    protected void clearMarkers() {
        for (Marker marker : markerToInterest.keySet()) {
            marker.remove();
        }
        interestToMarker.clear();
        markerToInterest.clear();
        selectedMarker = null;
    }
}
