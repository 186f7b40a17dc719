/*
 * Orders points of interest by their distance from a fixed origin, nearest first; equal distances
 * compare as 0. Both distances are recomputed on every comparison.
 */
package com.norvovio.core.util;

import com.google.android.gms.maps.model.LatLng;

import java.util.Comparator;

public class DistanceComparator<T extends PointOfInterest> implements Comparator<T> {
    private final LatLng origin;
    
    public DistanceComparator( LatLng origin) {
        this.origin = origin;
    }
    
    @Override
    public int compare(T lhs, T rhs) {
        final float lhsDistance = WLGeoUtils.distanceBetween(lhs.getPosition(), origin);
        final float rhsDistance = WLGeoUtils.distanceBetween(rhs.getPosition(), origin);
        int result = 0;
        if (lhsDistance < rhsDistance) {
            result = -1;
        } else if (lhsDistance > rhsDistance) {
            result = 1;
        }
        return result;
    }

}
