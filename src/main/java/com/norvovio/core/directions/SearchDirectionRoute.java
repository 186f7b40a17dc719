package com.norvovio.core.directions;

import java.util.ArrayList;
import java.util.List;

/**
 * Route
 */
public class SearchDirectionRoute {

	/** may contain an array of HTML warnings. */
	private String[] warnings;
	/** the legs of the route*/
	private List<SearchDirectionLeg> legs;
	/** the overall polyline data for the route. */
	private SearchDirectionPolyline overview_polyline;
	/** a "summary" of the route*/
	private String summary;
	/** a bounding box that can contain the route*/
	private SearchDirectionBounds bounds;
	private String copyrights;
	
	/** the total distance of this route, described in meters.*/
	private float directionDistance;
	/** the total duration of this route, starting from the origin of the route, and ending in the destination point, in milliseconds.*/
	private long directionDuration;
	
	/** steps aggregated from all the legs */
	private List<SearchDirectionStep> directionSteps;

	
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public List<SearchDirectionLeg> getLegs() {
		return legs;
	}
	public void setLegs(List<SearchDirectionLeg> legs) {
		this.legs = legs;
	}
	
	public String getCopyrights() {
		return copyrights;
	}
	public void setCopyrights(String copyrights) {
		this.copyrights = copyrights;
	}
	public String[] getWarnings() {
		return warnings;
	}
	public void setWarnings(String[] warnings) {
		this.warnings = warnings;
	}
	public SearchDirectionPolyline getOverview_polyline() {
		return overview_polyline;
	}
	public void setOverview_polyline(SearchDirectionPolyline overview_polyline) {
		this.overview_polyline = overview_polyline;
	}
	
	public SearchDirectionBounds getBounds() {
		return bounds;
	}
	public void setBounds(SearchDirectionBounds bounds) {
		this.bounds = bounds;
	}
	
	
	/**
	 * Built once from all legs in order. Later calls return the same cached list, so steps added
	 * to it are seen by every caller.
	 */
	public List<SearchDirectionStep> getDirectionSteps() {
		if (this.directionSteps == null) {
			prepareSteps();
		}
		return directionSteps;
	}
	
	/**
	 * Requires legs and each leg's step list to be non-null. Step objects are shared with the
	 * legs.
	 */
	private void prepareSteps() {
		this.directionSteps = new ArrayList<SearchDirectionStep>();
		for (SearchDirectionLeg leg : this.legs) {
			for (SearchDirectionStep step : leg.getSteps()) {
				this.directionSteps.add(step);
			}
		}
	}
	
	/** Gets human readable address associated with route (the address at start) */
	public String getStartAddress() {
		return legs != null && !legs.isEmpty() ? legs.get(0).getStart_address() : null;
	}
	
	/** Gets human readable address associated with route (the address at end) */
	public String getEndAddress() {
		return legs != null && !legs.isEmpty() ? legs.get(legs.size() - 1).getEnd_address() : null;
	}
	/**
	 * Zero also means "not computed", so a route whose legs total zero is summed again on each
	 * call. A non-numeric leg value counts as zero.
	 */
	public float getDirectionDistance() {
		if (this.directionDistance == 0) {
			float distance = 0;
			for (SearchDirectionLeg leg : this.legs) {
				float legDistance = 0;
				try {
					legDistance = Float.parseFloat(leg.getDistance().getValue());
				}
				catch (NumberFormatException e) {}
				
				distance = distance + legDistance;
			}
			this.directionDistance = distance;
		}
		return this.directionDistance;
	}
	/**
	 * Leg values are read as seconds and the total is cached in milliseconds, e.g. legs of 600 and
	 * 300 give 900000. Zero means "not computed", and a non-numeric value counts as zero.
	 */
	public long getDirectionDuration() {
		if (this.directionDuration == 0) {
			long duration = 0;
			for (SearchDirectionLeg leg : this.legs) {
				long legDuration = 0;
				try {
					legDuration = Long.parseLong(leg.getDuration().getValue());
				}
				catch (NumberFormatException e) {}
				
				duration = duration + legDuration;
			}
			this.directionDuration = duration * 1000;
		}
		return this.directionDuration;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("------------ ROUTE").append("\n");
		builder.append(this.summary).append("\n");
		builder.append(this.overview_polyline).append("\n");
		builder.append(this.copyrights).append("\n");
		
		if (this.warnings != null) {
			for (String warning : this.warnings) {
				builder.append(warning).append("\n");
			}
		}
		else {
			builder.append("warnings = null").append("\n");
		}
		
		if (this.legs != null) {
			for (SearchDirectionLeg leg : this.legs) {
				builder.append(leg.toString());
			}
		}
		else {
			builder.append("legs = null").append("\n");
		}
		
		return builder.toString();
	}
	
}
