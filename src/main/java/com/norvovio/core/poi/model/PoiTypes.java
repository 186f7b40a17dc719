/*
 * Gson target whose types key holds the list of POI types; getTypes returns it as parsed.
 */
package com.norvovio.core.poi.model;

import com.google.gson.annotations.SerializedName;
import com.norvovio.core.poi.cache.model.PoiType;

import java.util.List;

public class PoiTypes {
	@SerializedName("types")
	private List<PoiType> types;

	public List<PoiType> getTypes() {
		return types;
	}
}
