/*
 * Carries one leg of a directions route as read from the JSON reply, its snake_case field names
 * matching the keys Gson fills by name. SearchDirectionRoute joins the steps of every leg into one
 * list and sums leg distances and durations, and the search uses the last leg's end address for
 * the destination step.
 */
package com.norvovio.core.directions;

import com.norvovio.core.places.data.GoogleMapLocation;

import java.util.List;

/**
 * Each leg represents one portion of a route between two locations. Each leg
 * contains a list of steps.
 */
public class SearchDirectionLeg {
	/** the steps of this leg*/
	private List<SearchDirectionStep> steps;
	/**
	 * The route parses its value text as a float of meters when summing distances; text that does
	 * not parse adds 0.
	 */
	private SearchDirectionValueText distance;
	/**
	 * The route parses its value text as whole seconds and turns the sum into milliseconds, so
	 * "90" adds 90000.
	 */
	private SearchDirectionValueText duration;
	private GoogleMapLocation start_location;
	private GoogleMapLocation end_location;
	private String start_address;
	private String end_address;
	
	public List<SearchDirectionStep> getSteps() {
		return steps;
	}
	public void setSteps(List<SearchDirectionStep> steps) {
		this.steps = steps;
	}
	public SearchDirectionValueText getDistance() {
		return distance;
	}
	public void setDistance(SearchDirectionValueText distance) {
		this.distance = distance;
	}
	public SearchDirectionValueText getDuration() {
		return duration;
	}
	public void setDuration(SearchDirectionValueText duration) {
		this.duration = duration;
	}
	public GoogleMapLocation getStart_location() {
		return start_location;
	}
	public void setStart_location(GoogleMapLocation start_location) {
		this.start_location = start_location;
	}
	public GoogleMapLocation getEnd_location() {
		return end_location;
	}
	public void setEnd_location(GoogleMapLocation end_location) {
		this.end_location = end_location;
	}
	public String getStart_address() {
		return start_address;
	}
	public void setStart_address(String start_address) {
		this.start_address = start_address;
	}
	public String getEnd_address() {
		return end_address;
	}
	public void setEnd_address(String end_address) {
		this.end_address = end_address;
	}
	
	@Override
	public String toString() {
		// One header line, then each step's own text, or a null marker when no steps were set.
		StringBuilder builder = new StringBuilder();
		builder.append("------------ LEG").append("\n");
		
		if (this.steps != null) {
			for (SearchDirectionStep step : this.steps) {
				builder.append(step.toString()).append("\n");
			}
		}
		else {
			builder.append("steps = null").append("\n");
		}
		
		return builder.toString();
	}
}
