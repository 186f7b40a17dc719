/*
 * Shows any kind of point of interest with one shared icon, plus a tinted copy for the selected
 * marker, both built once from a drawable resource. Markers are created on demand per item and
 * reused after that, and can be made draggable. The overrides widen bringToFront, removeMarker and
 * clearMarkers to public, so callers manage markers directly.
 */
package com.norvovio.core.map.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;

import com.norvovio.core.R;
import com.norvovio.core.util.PointOfInterest;
import com.norvovio.core.util.ViewUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Collection;

public class SingleIconOverlay<T extends PointOfInterest> extends MarkerOverlay<T> {

    private final BitmapDescriptor icon;
    private final BitmapDescriptor selectedIcon;
    private final boolean draggable;

    public SingleIconOverlay(Context context, GoogleMap gmap, int imageId, boolean draggable) {
        super(context, gmap);
        // The plain bitmap is decoded for the normal icon. The selected icon comes from the same
        // resource tinted with selected_poi_color using SRC_ATOP.
        Bitmap img = BitmapFactory.decodeResource(context.getResources(), imageId);
        icon = BitmapDescriptorFactory.fromBitmap(img);
        img = ViewUtils.getTintedBitmap(context, imageId, R.color.selected_poi_color, PorterDuff.Mode.SRC_ATOP);
        selectedIcon = BitmapDescriptorFactory.fromBitmap(img);
        this.draggable = draggable;
    }

    public void addMarkers(Collection<T> interests) {
        for (T interest : interests) {
            getOrCreateMarker(interest);
        }
    }

    /**
     * An existing marker is returned as is, so adding the same item twice, or an equal one by
     * HashMap rules, yields a single marker.
     */
    public Marker getOrCreateMarker(T interest) {
        Marker marker = getMarkerForInterest(interest);
        if (marker == null) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(interest.getPosition());
            markerOptions.icon(icon);
            // The marker is created with the overlay's current flag. addMarker then applies that
            // flag again before recording the marker.
            markerOptions.visible(isVisible());
            markerOptions.draggable(draggable);
            marker = map.addMarker(markerOptions);
            addMarker(interest, marker);
        }
        return marker;
    }

    @Override
    public void bringToFront(T interest) {
        super.bringToFront(interest);
    }

    @Override
    public void removeMarker(T interest) {
        super.removeMarker(interest);
    }

    @Override
    public void clearMarkers() {
        super.clearMarkers();
    }

    @Override
    protected BitmapDescriptor createIcon(T interest, int imageSizeLevel, boolean isSelected) {
        return isSelected ? selectedIcon : icon;
    }

}
