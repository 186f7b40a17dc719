/*
 * Holds the parsed directions reply: the raw status string, the routes, and a bicycling flag the
 * search sets once it knows which travel mode answered. The status string becomes an enum only on
 * demand and is cached, and the route helpers guard against a missing or empty route list.
 */
package com.norvovio.core.directions;

import java.util.List;

/**
 * Directions response, holding the status and the found routes.
 */
public class SearchDirectionsResponse {
	private String status;
	private SearchDirectionResponseStatus statusEnum;
	private List<SearchDirectionRoute> routes;

	private boolean isBicycling;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public SearchDirectionResponseStatus getStatusEnum() {
		// Resolved once; a status string that names no constant becomes UNRESOLVED instead of
		// failing.
		if (this.statusEnum == null) {
			try {
				this.statusEnum = SearchDirectionResponseStatus.valueOf(status);
			}
			catch (IllegalArgumentException e) {
				this.statusEnum = SearchDirectionResponseStatus.UNRESOLVED;
			}
		}
		return this.statusEnum;
	}

	/** get first route if any */
	public SearchDirectionRoute getFirstRoute() {
		return routes != null && routes.size() > 0 ? routes.get(0) : null;
	}

	/** has route if any */
	public boolean hasRoute() {
		return routes != null && routes.size() > 0;
	}

	public List<SearchDirectionRoute> getRoutes() {
		return routes;
	}

	public void setRoutes(List<SearchDirectionRoute> routes) {
		this.routes = routes;
	}

	/** check if response is zero results */
	public boolean isZeroResults() {
		// Called for its side effect of filling the cached enum before the field is read.
		getStatusEnum();
		return this.statusEnum == SearchDirectionResponseStatus.ZERO_RESULTS;
	}

	/** check if response is OK */
	public boolean isOK() {
		getStatusEnum();
		return this.statusEnum == SearchDirectionResponseStatus.OK;
	}

	public boolean isBicycling() {
		return isBicycling;
	}

	/**
	 * False when bicycling gave zero results and the driving query answered instead.
	 */
	public void setBicycling(boolean isBicycling) {
		this.isBicycling = isBicycling;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.status).append("\n");

		if (this.routes != null) {
			for (SearchDirectionRoute route : this.routes) {
				builder.append(route.toString());
			}
		}
		else {
			builder.append("Routes = null").append("\n");
		}

		return builder.toString();
	}
}
