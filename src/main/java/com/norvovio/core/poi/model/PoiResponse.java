/*
 * Gson target for a POI list response, reading the list under the key pointOfInterests.
 */
package com.norvovio.core.poi.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PoiResponse {
	@SerializedName("pointOfInterests")
	List<Poi> pointsOfInterest;

	public List<Poi> getPointsOfInterest() {
		return pointsOfInterest;
	}
}
