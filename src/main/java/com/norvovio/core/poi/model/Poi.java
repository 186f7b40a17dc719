/*
 * Gson maps each JSON entry to these fields by the SerializedName keys, and getPosition assembles
 * a map position from the separate latitude and longitude values.
 */
package com.norvovio.core.poi.model;

import com.norvovio.core.util.PointOfInterest;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

/**
 * Bean converted from a portion of JSON list of different types of POI.
 *
 */
public class Poi implements PointOfInterest {
	
	@SerializedName("typeId")
	private String typeId;
	@SerializedName("name")
	private String name;
	@SerializedName("lat")
	private double latitude;
	@SerializedName("lon")
	private double longitude;
	@SerializedName("address")
	private String address;
	
	public String getTypeId() {
		return typeId;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public LatLng getPosition() {
		// A new LatLng is built on each call rather than stored.
		return new LatLng(latitude, longitude);
	}
	
	public String getAddress() {
		return address;
	}
}
