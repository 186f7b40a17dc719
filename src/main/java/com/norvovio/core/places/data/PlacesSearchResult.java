/*
 * Search outcome for callers: status, attributions and the matching places. getPlaces returns an
 * immutable empty list instead of null without storing it, while getHtmlAttributions can return
 * null. hasPlaces is true only for a non-null, non-empty list. isZeroResults checks only the
 * status, so it is computed independently of hasPlaces.
 */
package com.norvovio.core.places.data;

import java.util.Collections;
import java.util.List;

public class PlacesSearchResult {
	
	private PlacesResponseStatus mStatus;
	private List<PlaceHtmlAttribution> mHtmlAttributions;
	private List<Place> mPlaces;
	
	public List<PlaceHtmlAttribution> getHtmlAttributions() {
		return mHtmlAttributions;
	}
	
	public void setHtmlAttributions(List<PlaceHtmlAttribution> attr) {
		this.mHtmlAttributions = attr;
	}
	
	public List<Place> getPlaces() {
		if(mPlaces == null) {
			return Collections.emptyList();
		} else {
			return mPlaces;
		}
	}
	
	public void setPlaces(List<Place> mPlaces) {
		this.mPlaces = mPlaces;
	}

	public void setStatus(PlacesResponseStatus mStatus) {
		this.mStatus = mStatus;
	}
	
	public boolean hasPlaces() {
		return mPlaces != null && mPlaces.size() > 0;
	}
	
	public boolean isZeroResults() {
		return mStatus == PlacesResponseStatus.ZERO_RESULTS;
	}
	
}
