/*
 * Keeps at most one "my location" marker on a GoogleMap. It adds the marker at the first known
 * position, moves it in place, and removes it when the position becomes null. Compass mode picks
 * the icon and whether the marker lies flat, so a change of mode rebuilds the marker instead of
 * moving it. The visible flag only shows or hides the marker's info window; the marker stays on
 * the map either way.
 */
package com.norvovio.core.stations.ui;

import android.content.Context;

import com.norvovio.core.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class LocationMarker {

    private Marker marker;
    private boolean compassMode;
    private GoogleMap map;
    private boolean visible;
	private boolean ready;
	private Context context;
	
    public LocationMarker(Context context, GoogleMap map) {
    	this.ready = true;
    	this.marker = null;
    	this.compassMode = false;
    	this.visible = false;
        this.context = context;
        this.map = map;
    }

    /**
     * Trace: a non-compass marker asked for compass mode is removed, control falls through to
     * store the new mode, and addMarker redraws it with the compass icon; with the same mode it is
     * only moved. When no marker exists the mode is stored even if position is null.
     */
    public void setPosition(LatLng position, boolean compassMode) {

        if (marker != null) {
        	if (position == null) {
        		marker.remove();
        		marker = null;
        		return;
        	}
        	if (this.compassMode != compassMode) {
        		marker.remove();
        		marker = null;
        	} else {
        		if (!marker.getPosition().equals(position)) {
                    marker.setPosition(position);                	
        		}
        		return;
        	}
        }
        
        this.compassMode = compassMode;

        if (position != null) {
        	addMarker(position);
        }
    }

    /**
     * Unlike setPosition this never changes compassMode, so a marker created here uses the last
     * stored mode.
     */
    public void setLocation(LatLng location) {
        if (marker != null) {
        	if (location == null) {
        		marker.remove();
        		marker = null;
        	} else if (!marker.getPosition().equals(location)) {
                marker.setPosition(location);
            }
        } else {
            if (location != null) {
            	addMarker(location);
            }
        }
    }

    private void addMarker(LatLng location) {
    	int resId = this.compassMode? R.drawable.map_item_compass : R.drawable.map_item_approximate_location;

        MarkerOptions markerOptions = new MarkerOptions();
		// Centres the icon on the coordinate rather than hanging it from its bottom edge.
		markerOptions.anchor(0.5f, 0.5f);
        markerOptions.position(location);
        // Flat markers lie on the map surface and turn with it; the compass icon is kept facing
        // the screen.
        markerOptions.flat(!compassMode);
        markerOptions.title(context.getResources().getString(R.string.my_location));
        markerOptions.icon(BitmapDescriptorFactory.fromResource(resId));
        // zIndex 1 draws it above markers left at the default of 0.
        markerOptions.zIndex(1f);
        
        marker = map.addMarker(markerOptions);
        // Applies the current flag, so a marker rebuilt after a mode change keeps its info window
        // open or closed.
        applyVisibility();
    }

    private void applyVisibility() {
    	if (visible && marker != null) {
			marker.showInfoWindow();
        } else if (!visible && marker != null) {
			marker.hideInfoWindow();
        }
    }

	public Marker getMarker() {
        return marker;
    }

    public void setVisible(boolean visible) {
    	this.visible = visible;
    	applyVisibility();
    }
}
