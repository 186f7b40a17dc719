package com.norvovio.core.places.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * POJO of a Places nearby search response.
 */
public class PlacesSearchResponse {

	/**
	 * Maps the JSON key for Gson, since the field name differs.
	 */
	@SerializedName("html_attributions")
	private String[] htmlAttributions;

	/**
	 * Stays null when the response has no results; callers must check.
	 */
	private List<Place> results;

	private String status;
	private PlacesResponseStatus statusEnum;

	public String[] getHtmlAttributions() {
		return htmlAttributions;
	}

	public List<Place> getResults() {
		return results;
	}

	/**
	 * Parsed once and cached. Strings matching no
	 * constant become UNRESOLVED.
	 */
	public PlacesResponseStatus getStatusEnum() {
		if(statusEnum == null) {
			try {
				statusEnum = PlacesResponseStatus.valueOf(status);
			} catch(IllegalArgumentException e) {
				statusEnum = PlacesResponseStatus.UNRESOLVED;
			}
		}
		return statusEnum;
	}
}
