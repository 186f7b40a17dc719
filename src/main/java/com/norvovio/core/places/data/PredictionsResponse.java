package com.norvovio.core.places.data;

import java.util.List;

/**
 * POJO of one prediction of a Places autocomplete response.
 */
public class PredictionsResponse {

	/**
	 * The whole predicted text, e.g. "Paris, France".
	 */
	private String description;

	/**
	 * Stays null when the prediction has no types.
	 */
	private List<String> types;

	public String getDescription() {
		return description;
	}

	public List<String> getTypes() {
		return types;
	}
}
