/*
 * Holds the prediction entries of a search reply; the list stays null until it is set.
 */
package com.norvovio.core.places.data;

import java.util.List;

/**
 * Version 2 of the POJO for Places response
 * 
 */
public class PlacesSearchResponseV2 {
	
	private List<PredictionsResponse> predictions;

	public List<PredictionsResponse> getPredictions() {
		return predictions;
	}

	public void setPredictions(List<PredictionsResponse> predictions) {
		this.predictions = predictions;
	}

}
