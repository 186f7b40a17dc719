/*
 * Carries a Places details reply as Gson fills it: the attributions, mapped from the
 * html_attributions JSON key, the detail record and the status text. getStatusEnum converts that
 * text to a PlacesResponseStatus on its first call and caches the result. Text that matches no
 * constant becomes UNRESOLVED.
 */
package com.norvovio.core.places.data;

import com.google.gson.annotations.SerializedName;

public class PlacesDetailsResponse {
	
	@SerializedName("html_attributions")
	private String[] htmlAttributions;
	
	private PlaceDetail result;
	
	private String status;
	private PlacesResponseStatus statusEnum;
	
	public String[] getHtmlAttributions() {
		return htmlAttributions;
	}

	public void setHtmlAttributions(String[] htmlAttributions) {
		this.htmlAttributions = htmlAttributions;
	}
	
	public PlaceDetail getResult() {
		return result;
	}

	public void setResults(PlaceDetail result) {
		this.result = result;
	}

	/**
	 * setStatus does not clear this cache, so once this method has run, a later status change is
	 * not reflected.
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

	public String getStatus() {
		return status;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
}
