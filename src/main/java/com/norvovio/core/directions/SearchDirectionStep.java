package com.norvovio.core.directions;

import com.norvovio.core.places.data.GoogleMapLocation;
import com.norvovio.core.util.PointOfInterest;
import com.google.android.gms.maps.model.LatLng;

/**
 * A single navigation instruction of a route:
 * <ul>
 * <li>distance: the distance covered by this step until the next step.
 * <li>duration: the length of time required until the next step.
 * <li>end_location: the geopoint at the end of this step.
 * <li>start_location: the geopoint of this starting step.
 * <li>html_instructions: formatted instructions for this step, presented as an
 * HTML text string.
 * </ul>
 */
public class SearchDirectionStep implements PointOfInterest {
	public enum SearchDirectionStepType {
		ORIGIN, // the step represents the start of the route(i.e. A)
		END, // the step represents the end of the route(i.e. B)
		WAYPOINT, // the step is a regular waypoint on the route
		WARNING; // the step is a special warning step created by us

	}

	private String html_instructions;
	private GoogleMapLocation start_location;
	private GoogleMapLocation end_location;
	private SearchDirectionValueText distance;
	private SearchDirectionValueText duration;
	private SearchDirectionStepType stepType;

	private String address;
	
	/**
	 * Rewrites the stored text on each read, so after the first call toString also shows the
	 * cleaned text.
	 */
	public String getHtml_instructions() {
		cleanInstructions();
		return html_instructions;
	}

	public void setHtml_instructions(String html_instructions) {
		this.html_instructions = html_instructions;
	}

	public GoogleMapLocation getStart_Location() {
		return start_location;
	}

	public void setStart_Location(GoogleMapLocation start_location) {
		this.start_location = start_location;
	}

	public GoogleMapLocation getEnd_Location() {
		return end_location;
	}

	public void setEnd_Location(GoogleMapLocation end_location) {
		this.end_location = end_location;
	}

	/**
	 * The value is read as whole meters when durations are estimated, and as a float when it is
	 * formatted.
	 */
	public SearchDirectionValueText getTextDistance() {
		return distance;
	}

	public void setTextDistance(SearchDirectionValueText distance) {
		this.distance = distance;
	}

	/**
	 * The value holds seconds as text.
	 */
	public SearchDirectionValueText getDuration() {
		return duration;
	}

	public void setDuration(SearchDirectionValueText duration) {
		this.duration = duration;
	}

	
	/** replaces <div> elements with <br/>s so the text does not stick
	 * together with the next one
	 */
	private void cleanInstructions() {
		if (this.html_instructions != null && this.html_instructions.contains("<div")) {
			int divStartPos = html_instructions.indexOf("<div");
			int divEndPos = html_instructions.indexOf(">", divStartPos + 1);

			String divTag = html_instructions.substring(divStartPos, divEndPos + 1);// div with >
			html_instructions = html_instructions.replaceAll(divTag, "<br/>");
			html_instructions = html_instructions.replaceAll("</div>", "");
		}

	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("------------ STEP").append("\n");
		builder.append(this.html_instructions).append("\n");
		return builder.toString();
	}

	public SearchDirectionStepType getStepType() {
		return stepType;
	}

	public void setStepType(SearchDirectionStepType stepType) {
		this.stepType = stepType;
	}

	@Override
	public String getName() {
		return getHtml_instructions();
	}

	@Override
	public LatLng getPosition() {
		return this.start_location.getPoint();
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
