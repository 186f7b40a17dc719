package com.norvovio.core.poi.cache;

import com.norvovio.core.poi.model.Poi;

import java.util.List;
import java.util.Map;

/**
 * Holds POI lists and bitmap pairs, both keyed by string.
 *
 */
public class PoiCache {
	
	public final Map<String, List<Poi>> poiLists;
	public final Map<String, BitmapPair> bitmapPairs;
	
	/**
	 * Both maps are kept by reference, so every holder of this cache sees changes made through
	 * them.
	 */
	public PoiCache(Map<String, List<Poi>> poiLists, Map<String, BitmapPair> bitmapPairs) {
		this.poiLists = poiLists;
		this.bitmapPairs = bitmapPairs;
	}
}
