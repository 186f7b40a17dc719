/*
 * Holds a route's encoded polyline string and decodes it into latitude/longitude points on first
 * request, keeping the list for later calls; with no string an empty list is returned and nothing
 * is kept.
 */
package com.norvovio.core.directions;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Encoded polyline data.
 */
public class SearchDirectionPolyline {
	// Encoded Polyline
	private String points;
	private List<LatLng> geoPoints;
	public String getPoints() {
		return points;
	}
	public void setPoints(String points) {
		this.points = points;
	}
	
	public List<LatLng> getGeoPoints() {
		if (this.geoPoints == null) {
			if (this.points == null) {
				return new ArrayList<LatLng>();
			}
			else {
				this.geoPoints = decodePoly(this.points);
			}
		}
		return this.geoPoints;
	}
	
	/**
	 * Method to decode polyline points
	 * */
	private List<LatLng> decodePoly(String encoded) {
		List<LatLng> poly = new ArrayList<LatLng>();

		int index = 0;
		int len = encoded.length();
		int lat = 0;
		int lng = 0;

		while (index < len) {
			int b;
			int shift = 0;
			int result = 0;
			do {
				// Each character minus 63 yields five data bits plus the continuation flag 0x20;
				// chunks are stacked low bits first until a character lacks the flag.
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			// A set low bit marks a negative delta: result 3 gives ~1 = -2, result 4 gives 2.
			int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lat += dlat;

			shift = 0;
			result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lng += dlng;

			// Deltas accumulate in integers scaled by 1E5, so a running total of 3850000 becomes
			// 38.5 degrees.
			LatLng p = new LatLng((((double) lat / 1E5)), (((double) lng / 1E5)));
			poly.add(p);
		}

		return poly;
	}
}
