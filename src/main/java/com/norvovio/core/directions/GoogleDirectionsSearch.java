package com.norvovio.core.directions;

import android.content.Context;

import com.norvovio.core.R;
import com.norvovio.core.CoreException;
import com.norvovio.core.directions.SearchDirectionStep.SearchDirectionStepType;
import com.norvovio.core.places.data.GoogleMapLocation;
import com.norvovio.core.stations.ui.SearchDirectionsRequest;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.FileUtils;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.NetworkUtils;
import com.norvovio.core.util.WLGeoUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import lombok.SneakyThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Google driving/bicycling directions search.
 */
public class GoogleDirectionsSearch {

	private final Context context;
	private final WLGeoUtils geoUtils;

	/**
	 * Durations for driving requests are calculated from distances. The
	 * formula used is: hours = distance / (speed * 1000);//speed is in km/h
	 * 
	 * Default speed is 12 km/h.
	 */
	public static float averageSpeed = 12;
	/**
	 * Used with averageSpeed in distanceToDuration to turn hours into seconds.
	 */
	public static int secondsPerHour = 60 * 60;

	/**
	 * Estimated walking durations: seconds = WALKING_TIME_FACTOR * meters / (WALKING_SPEED * 1000),
	 * the factor being the seconds of an hour and the speed in km/h (5 km/h).
	 */
	public static final float WALKING_TIME_FACTOR = 60 * 60;
	public static final float WALKING_SPEED = 5;

	public GoogleDirectionsSearch(Context context, WLGeoUtils geoUtils) {
		this.context = context;
		this.geoUtils = geoUtils;
	}

	/**
	 * Bicycling mode is added only when isAlternative is false; with no mode the service plans
	 * driving. Unit system 0 selects metric, and any other value selects imperial.
	 */
	private URL buildUrl(SearchDirectionsRequest request, boolean isAlternative) throws MalformedURLException {
		StringBuilder builder = new StringBuilder();

		builder.append(context.getString(R.string.google_maps_api_base_url)).append("/maps/api/directions/json?");

		// Origin
		builder.append("origin=").append(request.getOrigin().location().latitude).append(",").append(request.getOrigin().location().longitude);

		// Destination
		builder.append("&destination=").append(request.getDestination().location().latitude).append(",").append(request.getDestination().location().longitude);

		// Set units
		builder.append("&units=");
		if (geoUtils.getUnitSystem() == 0) {
			builder.append("metric");
		}
		else {
			builder.append("imperial");
		}

		// locale
		builder.append("&language=").append(CoreUtils.getLanguageCode(context));

		// Sensor
		builder.append("&sensor=true");

		// non alternative = bicycling, alternative = driving (no mode passed)
		if (!isAlternative) {
			builder.append("&mode=bicycling");
		}

		// Alternatives
		builder.append("&alternatives=false");

		// Avoid stuff
		builder.append("&avoid=tolls|highways|ferries");

		URL url = new URL(builder.toString());
		return url;
	}

	/**
	 * Expects a whole-number meter string. A decimal string throws, and search turns that into a
	 * failed-search CoreException.
	 */
	private long parseDistanceToDuration(String distanceStr) {
		return distanceToDuration(Integer.parseInt(distanceStr));
	}

	/**
	 * Float division, then truncation to whole seconds, e.g. 6000 m at 12 km/h is 0.5 h, giving
	 * 1800 s.
	 */
	private long distanceToDuration(int distInMeters) {
		float hours = distInMeters / (averageSpeed * 1000);// speed is in
															// km/h
		return (long) (hours * secondsPerHour);
	}

	/**
	 * Signals that the bicycling request found no routes, so search retries with driving.
	 */
	public class ZeroResultsException extends Exception {}

	/**
	 * Every failure leaves as a CoreException, which is declared so callers can catch it.
	 */
	@SneakyThrows
	public SearchDirectionsResponse searchDirections(SearchDirectionsRequest request) throws CoreException {

		// A CoreException is rethrown as is; any other failure is logged and replaced by a generic
		// failed-search CoreException.
		try {

			// check if we have network
			if (NetworkUtils.isNetworkConnected(context)) {
				// if bicycling gives zero results use driving as alternative
				// travel mode
				boolean isAlternative = false;
				SearchDirectionsResponse response;

				try {

					// bicycling
					URL url = buildUrl(request, isAlternative);
					// Only ZERO_RESULTS on bicycling leads to the driving retry; any other non-OK
					// status throws CoreException out of executeSearchRequest.
					response = executeSearchRequest(url, isAlternative);

				}
				catch (ZeroResultsException e) {
					isAlternative = true;

					// driving
					URL url = buildUrl(request, isAlternative);
					response = executeSearchRequest(url, isAlternative);
				}

				// Set after the fallback so the flag matches the mode that gave the routes.
				response.setBicycling(!isAlternative);

				// check if status is OK and perform post processing
				if (response.getStatusEnum() == SearchDirectionResponseStatus.OK) {

					// Every add below changes the route's cached step list in place, which
					// getDirectionSteps returns on every call.
					for (SearchDirectionRoute route : response.getRoutes()) {

						// start with postprocessing all the "step points"
						// first, since we are going to need their data later
						for (SearchDirectionStep step : route.getDirectionSteps()) {
							// default to regular way-point
							step.setStepType(SearchDirectionStepType.WAYPOINT);

							// calculate durations for alternative
							if (isAlternative) {
								// calculate the duration of this step from
								// its distance
								long stepDuration = parseDistanceToDuration(step.getTextDistance().getValue());
								SearchDirectionValueText stepDurationText = new SearchDirectionValueText();
								stepDurationText.setValue(Long.toString(stepDuration));
								step.setDuration(stepDurationText);
							}
						}

						// the first step is the origin
						route.getDirectionSteps().get(0).setStepType(SearchDirectionStepType.ORIGIN);
						// Marked before warnings are prepended, so warning steps end up ahead of
						// the origin. Needs at least one step, or get(0) throws and the search
						// fails.
						route.getDirectionSteps().get(0).setAddress(route.getStartAddress());

						// add a step with the destination at the end;
						// the legs of the route give the address and the
						// end location is the overview polyline last point

						List<LatLng> overviewPolylinePoints =route.getOverview_polyline().getGeoPoints();
						// The route end is the last decoded overview point. An empty polyline
						// throws here, and search reports that as a failed search.
						LatLng endLocation = overviewPolylinePoints.get(overviewPolylinePoints.size() - 1);
						// Read while index 0 is still the origin step, before the warning inserts.
						LatLng startLocation = route.getDirectionSteps().get(0).getStart_Location().getPoint();

						SearchDirectionLeg lastLeg = route.getLegs().get(route.getLegs().size() - 1);

						SearchDirectionStep endStep = new SearchDirectionStep();

						StringBuilder endInstructionBuilder = new StringBuilder();
						endInstructionBuilder.append("<b>")
								.append(request.getDestination().getLabel())
								.append("</b>")
								.append("<br/>")
								.append(lastLeg.getEnd_address());

						GoogleMapLocation endLatLon = new GoogleMapLocation();
						endLatLon.setLat(endLocation.latitude);
						endLatLon.setLng(endLocation.longitude);

						GoogleMapLocation startLatLon = new GoogleMapLocation();
						startLatLon.setLat(startLocation.latitude);
						startLatLon.setLng(startLocation.longitude);

						// Calculate duration for alternative
						long duration;
						// The total distance is truncated to whole meters before the duration is
						// estimated.
						if (isAlternative) {
							// calculated from the distance
							duration = distanceToDuration((int) route.getDirectionDistance());
						}
						else {
							// divide by 1000 since it is in millis and we
							// need it in secs
							duration = route.getDirectionDuration() / 1000;

						}

						// prepend the route warnings as warning steps
						for (String tempWarning : route.getWarnings()) {
							// Each insert goes to index 0, so warnings end up in reverse order,
							// and the driving notice added next comes first of all.
							route.getDirectionSteps().add(0, createWarningStep(tempWarning, startLatLon));
						}

						// when driving, prepend the driving mode warning
						if (isAlternative) {
							route.getDirectionSteps().add(
									0,
									createWarningStep(
											context.getString(R.string.MAP_DIRECTIONS_WARNING_MESSAGE_DRIVING_TRAVEL_MODE),
											startLatLon));
						}

						// prepare duration and distance values
						SearchDirectionValueText durationText = new SearchDirectionValueText();
						durationText.setValue(Long.toString(duration));

						SearchDirectionValueText distanceText = new SearchDirectionValueText();
						// Float total in meters, e.g. "1234.0"; formatDistance parses it back with
						// parseFloat.
						distanceText.setValue(Float.toString(route.getDirectionDistance()));

						// set the step data
						endStep.setHtml_instructions(endInstructionBuilder.toString());
						// The end point goes into start_location because getPosition reads that
						// field.
						endStep.setStart_Location(endLatLon);
						endStep.setStepType(SearchDirectionStepType.END);
						endStep.setAddress(route.getEndAddress());
						endStep.setDuration(durationText);
						endStep.setTextDistance(distanceText);

						// Appended after all inserts, so it is always the last step.
						route.getDirectionSteps().add(endStep);
					}
				}

				return response;

			}
			else {
				// no network
				throw new CoreException(R.string.error_directions_network_unavailable);
			}

		}
		catch (CoreException e) {
			throw e;

		}
		catch (Exception e) {
			Logger.logWarning("Failed to perform google directions search", e);
			throw new CoreException(R.string.error_directions_failed_to_perform_search);
		}

	}

	/**
	 * Warning steps are placed at the route start and carry no distance or duration.
	 */
	private SearchDirectionStep createWarningStep(String warningMsgText, GoogleMapLocation latLon) {
		SearchDirectionStep tempStep = new SearchDirectionStep();
		tempStep.setStepType(SearchDirectionStepType.WARNING);
		tempStep.setHtml_instructions(warningMsgText);
		tempStep.setStart_Location(latLon);

		return tempStep;
	}

	/** format the step duration, given in seconds */
	public CharSequence formatDuration(SearchDirectionStep step) {
		long durationValue = 0;

		// catch failure
		try {
			durationValue = Long.parseLong(step.getDuration().getValue());
		}
		catch (NumberFormatException e) {
		}

		return CoreUtils.formatDuration(durationValue * 1000);
	}

	/**
	 * The value is meters; non-numeric text formats as a zero distance.
	 */
	public CharSequence formatDistance(Context context, SearchDirectionStep step) {
		float distanceValue = 0;

		// catch failure
		try {
			distanceValue = Float.parseFloat(step.getTextDistance().getValue());
		}
		catch (NumberFormatException e) {
		}

		return geoUtils.getDistanceText(context, distanceValue);
	}

	/**
	 * Returns only an OK response. ZERO_RESULTS throws ZeroResultsException on the bicycling try
	 * and CoreException on the driving try; any other status, or no parsed body, gives a generic
	 * CoreException.
	 */
	private SearchDirectionsResponse executeSearchRequest(URL url, boolean isAlternative) throws CoreException, ZeroResultsException, IOException {

		Logger.logWarning("GoogleDirections", "executeSearchRequest IN, url: " + url.toString());

		InputStream in = null;
		try {
			// get the response
			in = FileUtils.openConnection(url).getInputStream();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

			SearchDirectionsResponse response = new Gson().fromJson(reader, SearchDirectionsResponse.class);

			if (response != null) {

				// check status
				SearchDirectionResponseStatus status = response.getStatusEnum();
				if (status == SearchDirectionResponseStatus.OK) {
					// ok
					return response;

				}
				else {
					if (status == SearchDirectionResponseStatus.ZERO_RESULTS) {

						if (isAlternative) {
							// dont try again alternative, so just error
							throw new CoreException(R.string.error_directions_search_zero_results);

						}
						else {
							// if bicycling and zero, try again alternative
							throw new ZeroResultsException();

						}

					}
					else if (status == SearchDirectionResponseStatus.OVER_QUERY_LIMIT) {
						throw new CoreException(R.string.error_directions_search_over_query_limit);

					}
					else {
						throw new CoreException(R.string.error_directions_failed_to_perform_search);
					}

				}

			}
			else {
				// if no response
				throw new CoreException(R.string.error_directions_failed_to_perform_search);
			}

		}
		finally {
			// Runs on every path, including the exceptions thrown above.
			FileUtils.closeQuietly(in);
		}
	}
}
