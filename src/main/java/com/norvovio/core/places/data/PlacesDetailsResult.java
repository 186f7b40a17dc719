/*
 * Result of a details lookup as handed to callers: status, attributions, detail and an optional
 * error message. isError counts every status other than OK and ZERO_RESULTS as a failure, an unset
 * status included, so ZERO_RESULTS is neither an error nor a hit.
 */
package com.norvovio.core.places.data;

import java.util.Collections;
import java.util.List;

public class PlacesDetailsResult {
	
	private PlacesResponseStatus mStatus;
	private List<PlaceHtmlAttribution> mHtmlAttributions;
	private PlaceDetail mDetail;
	private String mErrorMsg;
	
	public List<PlaceHtmlAttribution> getHtmlAttributions() {
		// A null list is replaced by an immutable empty list and stored, so callers can iterate
		// without a null check but must not add to it.
		if(mHtmlAttributions == null) {
			mHtmlAttributions = Collections.emptyList();
		}
		return mHtmlAttributions;
	}

	public void setHtmlAttributions(List<PlaceHtmlAttribution> attr) {
		this.mHtmlAttributions = attr;
	}
	
	public PlaceDetail getDetail() {
		return mDetail;
	}

	public void setDetail(PlaceDetail detail) {
		this.mDetail = detail;
	}
	
	public void setStatus(PlacesResponseStatus status) {
		this.mStatus = status;
	}
	
	public boolean isZeroResults() {
		return mStatus == PlacesResponseStatus.ZERO_RESULTS;
	}
	
	public boolean isError() {
		return mStatus != PlacesResponseStatus.OK && mStatus != PlacesResponseStatus.ZERO_RESULTS;
	}

	public String getErrorMessage() {
		return mErrorMsg;
	}

	public void setErrorMessage(String errorMsg) {
		this.mErrorMsg = errorMsg;
	}
}
