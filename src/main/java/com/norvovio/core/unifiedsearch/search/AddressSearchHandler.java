/*
 * Finds street addresses for the query with the geocoder, limited to a bounding box, and posts one
 * ADDRESS response per request. The box is the caller's bounds when the request radius is large,
 * or else a square built around the request location. Results more than the shared default radius
 * from that location are dropped, and the rest are ordered by distance from the device's last
 * known position.
 */
package com.norvovio.core.unifiedsearch.search;

import android.location.Address;
import android.os.Handler;
import android.os.Looper;

import com.norvovio.core.data.WLAddress;
import com.norvovio.core.util.DistanceComparator;
import com.norvovio.core.util.WLGeoUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Search handler for address queries
 */
public class AddressSearchHandler extends SearchHandler {
    /**
     * Offset in metres from the location to each corner of the generated box; it is static, so
     * changing it affects every instance.
     */
    public static int searchRadius = 20000;
    private int minQueryLength = 3;

    public AddressSearchHandler(Looper looper, Handler responseHandler, SearchCallback cb){
        super(looper, responseHandler, cb);
    }

    @Override
    void performSearch(SearchRequest request){
        WLGeoUtils geoUtils = request.app.getGeoUtils();
        LatLngBounds bounds;

        // The threshold is the same 20000 as searchRadius's initial value; radii below it use the
        // generated box, which needs request.location to be set.
        if(request.radius >= 20000)
            bounds = request.bounds;
        else {
            // Headings 225 and 45 point south-west and north-east, so both corners lie
            // searchRadius metres away along the diagonal.
            LatLng southwest = SphericalUtil.computeOffset(request.location, searchRadius, 225);
            LatLng northeast = SphericalUtil.computeOffset(request.location, searchRadius, 45);
            bounds = new LatLngBounds(southwest, northeast);
        }

        List<Address> addresses = geoUtils.geocodeWithinBounds(request.query.toString(), bounds);
        List<WLAddress> results = new ArrayList<WLAddress>();

        for (Address address : addresses) {
            WLAddress wlad = new WLAddress(address);
            LatLng pos = wlad.getPosition();
            // An address is kept when either position is unknown, or when it lies within
            // defaultRadius (100000 m) of the request location.
            if (request.location == null || pos == null || WLGeoUtils.distanceBetween(request.location, pos) < SearchHandler.defaultRadius)
                results.add(wlad);
        }

        // Sorting uses the last known device position, not the request location; if it is null,
        // the geocoder's order is kept.
        LatLng location = geoUtils.getLastLatLng();
        if(location != null)
            Collections.sort(results, new DistanceComparator(location));

        sendResponse(true, request, results, SearchController.ResultType.ADDRESS, null);
    }

    @Override
    boolean canHandle(SearchRequest request){
        // Queries under 3 characters skip geocoding entirely.
        return isQueryLongEnough(request, minQueryLength);
    }
}
