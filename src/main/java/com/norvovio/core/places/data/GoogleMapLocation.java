/*
 * Holds a latitude and longitude, both 0 until set, and builds a LatLng from them on demand. Each
 * setter drops the cached point, so the next getPoint reflects the new value.
 */
package com.norvovio.core.places.data;

import com.google.android.gms.maps.model.LatLng;

public class GoogleMapLocation {
    
    private double    lat;
    private double    lng;
    private LatLng    point;
    
    public LatLng getPoint() {
        if (point == null) {
            point = new LatLng(lat, lng);
        }
        
        return point;
    }
    
    public double getLat() {
        return lat;
    }
    
    public void setLat(double lat) {
        this.lat = lat; 
        point = null;
    }
    
    public double getLng() {
        return lng;
    }
    
    public void setLng(double lng) {
        this.lng = lng;
        point = null;
    }
}
