/*
 * Adds directions behaviour to a map mode. It shows the parking overlay and keeps the overlay's
 * endpoint markers in step with the directions request stored in fragment.mapState. It places and
 * wires a button that zooms the camera to the first route's bounds. It also derives the suggested
 * from and to stations from the current origin and destination. All of this state lives in
 * fragment.mapState, which the overlays read back. Switching to another MapDelegate keeps the
 * route; leaving for any other state clears it and hides its markers.
 */
package com.norvovio.core.stations.ui;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import com.norvovio.core.R;
import com.norvovio.core.directions.SearchDirectionBounds;
import com.norvovio.core.map.CurrentPosition;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.PointOfInterest;
import com.norvovio.core.util.PrefsStore;
import com.norvovio.core.util.ViewUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

abstract class MapDelegate extends MapState
{
	/**
	 * Gap in pixels kept between the directions button and the top of the sheet, read once in the
	 * constructor.
	 */
	private int bottomMargin;
	/**
	 * Height taken from index 3 of the last sheet heights; it stays 0 until onSheetHeightsChanged
	 * runs, so the button sits just above the screen bottom until then.
	 */
	private int sheetHeight;

	public MapDelegate(StationMapFragment fragment, int modeId)
	{
		super(fragment, modeId);
		// getDimension returns pixels as a float, which is truncated to int here.
		bottomMargin = (int) fragment.getHomeActivity().getResources().getDimension(R.dimen.map_bounds_btn_bottom_margin);
	}

	@Override
	public void setupViews()
	{
		super.setupViews();

		// Measuring with unspecified specs makes getMeasuredHeight usable in updateButtonPosition
		// before the first layout pass.
		fragment.directionsButton.measure(0, 0);
		fragment.directionsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onDirectionsButtonClick();
			}
		});
	}

	@Override
	public void onShow()
	{
		super.onShow();
		fragment.parkingOverlay.setVisible(true);
		syncDirectionsOverlay();
	}

	@Override
	public void onEntered(MapState previous)
	{
		super.onEntered(previous);
		fragment.parkingOverlay.setVisible(true);
		syncDirectionsOverlay();

		clearFavoritesFilterIfNeeded();
	}

	@Override
	public void onLeft(MapState next)
	{
		super.onLeft(next);
		// Moving between directions modes keeps the request and its markers.
		if (next instanceof MapDelegate)
			return;

		fragment.mapState.setDirectionsRequest((SearchDirectionsRequest) null);
		fragment.parkingOverlay.clearMarkers();
		fragment.parkingOverlay.setVisible(false);
	}

	@Override
	public void dismissDialog()
	{
		super.dismissDialog();
		// Detaches the listener set in setupViews, so taps no longer reach zoomToRoute on this
		// state.
		fragment.directionsButton.setOnClickListener(null);
	}

	@Override
	public void onSheetHeightsChanged(int[] sheetHeights)
	{
		super.onSheetHeightsChanged(sheetHeights);
		// The array must have at least four entries, or this throws
		// ArrayIndexOutOfBoundsException.
		sheetHeight = sheetHeights[3];
		updateButtonPosition();
	}

	private void updateButtonPosition()
	{
		// The button is shown only while a directions request is stored.
		ViewUtils.setVisible(fragment.directionsButton, fragment.mapState.getDirectionsRequest() != null);
		// With screenHeight 1920, sheetHeight 400, a measured height of 120 and a margin of 48, y
		// is 1352, so the button's bottom sits 48 px above the sheet.
		fragment.directionsButton.setY(fragment.screenHeight - sheetHeight - fragment.directionsButton.getMeasuredHeight() - bottomMargin);
	}

	private void onDirectionsButtonClick()
	{
		zoomToRoute();
	}

	/**
	 * There are three outcomes. If the stored request doesn't match the current endpoints, or any
	 * of them is null, the old markers are cleared and plain endpoint markers are shown. If it
	 * matches but the overlay holds a different request or none, the overlay gets the request to
	 * draw. If both match, the markers are simply shown again.
	 */
	void syncDirectionsOverlay()
	{
		SearchDirectionsRequest directionsRequest = fragment.mapState.getDirectionsRequest();
		updateButtonPosition();
		LatLng fromPos = fragment.mapState.getOriginLatLng();
		LatLng toPos = fragment.mapState.getDestinationLatLng();
		boolean markersMatchesDirections = matchesRequest(directionsRequest, fromPos, toPos);
		if (!markersMatchesDirections)
		{
			Logger.logInfo("MapFragment", "syncDirectionsOverlay removing direction markers");

			fragment.parkingOverlay.clearMarkers();
			fragment.parkingOverlay.showMarkers(fromPos, toPos);
		}
		else
		{
			SearchDirectionsRequest overlayState = fragment.parkingOverlay.getRequest();
			// True when the overlay's own request is missing or is for other endpoints.
			boolean areWeDrawingDirections = matchesRequest(overlayState, fromPos, toPos) == false;
			// markersMatchesDirections is already true in this branch, so only
			// areWeDrawingDirections decides.
			if (areWeDrawingDirections && markersMatchesDirections)
			{
				Logger.logInfo("MapFragment", "syncDirectionsOverlay creating new direction markers");

				fragment.parkingOverlay.setDirectionsRequest(directionsRequest);
			}
			else
			{
				fragment.parkingOverlay.showMarkers(fromPos, toPos);
			}
		}
	}

	void zoomToRoute()
	{
		SearchDirectionsRequest request = fragment.mapState.getDirectionsRequest();
		if (request == null)
			return;

		// Only the first route of the response is framed.
		SearchDirectionBounds routeBounds = request.response().getFirstRoute().getBounds();

		LatLngBounds bounds = new LatLngBounds(routeBounds.getSouthwest().getPoint(), routeBounds.getNortheast().getPoint());
		// Padding in pixels kept between the route bounds and the map edges.
		int padding = (int) fragment.getHomeActivity().getResources().getDimension(R.dimen.map_bounds_padding);
		CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, padding);

		fragment.moveCamera(update);
	}

	/**
	 * Compares positions with exact LatLng equality, so an endpoint moved even slightly counts as
	 * a mismatch; any null argument gives false.
	 */
	boolean matchesRequest(SearchDirectionsRequest request, LatLng fromPos, LatLng toPos)
	{
		if (request == null || fromPos == null || toPos == null)
			return false;

		LatLng driveFromPos = request.getOrigin().location();
		LatLng driveToPos = request.getDestination().location();
		return fromPos.equals(driveFromPos) && toPos.equals(driveToPos);
	}

	boolean isOriginOrDestination(PointOfInterest interest)
	{
		PointOfInterest origin = fragment.mapState.getOrigin();
		PointOfInterest destination = fragment.mapState.getDestination();

		// Compares by reference, so a different object at the same position gives false.
		return origin == interest || destination == interest;
	}

	/**
	 * A null interest or position returns false and changes nothing. Otherwise each endpoint whose
	 * position equals the interest's is cleared, the request is dropped if either was cleared, and
	 * the result says whether anything was cleared.
	 */
	boolean clearMatchingDirections(PointOfInterest interest)
	{
		LatLng position = interest == null ? null : interest.getPosition();
		if (position == null)
			return false;

		LatLng from = fragment.mapState.getOriginLatLng();
		LatLng to = fragment.mapState.getDestinationLatLng();
		boolean isFrom = CoreUtils.equalsNullSafe(position, from);
		boolean isTo = CoreUtils.equalsNullSafe(position, to);

		if (isFrom)
			fragment.mapState.setOrigin((PointOfInterest) null);
		if (isTo)
			fragment.mapState.setDestination((PointOfInterest) null);
		if (isFrom || isTo)
			fragment.mapState.setDirectionsRequest((SearchDirectionsRequest) null);

		return isFrom || isTo;
	}

	/**
	 * Returns null after a toast when start and end coincide, or when nothing would change an
	 * existing route. Example: selected origin at A, wanted origin at A, destination B (not the
	 * current position), and a request stored: both flags below are false and alreadyRouted is
	 * true, so the "already routed" toast shows. Otherwise either side that is a CurrentPosition
	 * is replaced by a snapshot.
	 */
	Pair<PointOfInterest, PointOfInterest> buildDirectionPair(PointOfInterest selectedOrigin, PointOfInterest wantedOrigin, PointOfInterest wantedDestination)
	{
		Pair<PointOfInterest, PointOfInterest> directionPair = null;
		HomeActivity activity = fragment.getHomeActivity();

		LatLng selectedPosition = selectedOrigin == null ? null : selectedOrigin.getPosition();
		LatLng wantedOriginPosition = wantedOrigin == null ? null : wantedOrigin.getPosition();
		LatLng wantedDestinationPosition = wantedDestination == null ? null : wantedDestination.getPosition();
		// One snapshot is taken and used for whichever side is the current position.
		PointOfInterest currentLocation = fragment.currentPosition.snapshot();

		boolean originIsMe = selectedOrigin instanceof CurrentPosition;
		boolean destinationIsMe = wantedDestination instanceof CurrentPosition;

		// Two CurrentPosition ends are caught by their type, since their stored positions may
		// differ.
		if (CoreUtils.equalsNullSafe(selectedPosition, wantedDestinationPosition) || (originIsMe && destinationIsMe))
		{
			Toast.makeText(activity, R.string.map_directions_origin_and_destination_identical, Toast.LENGTH_SHORT).show();
			return null;
		}

		// Despite its name, this is true when the selected origin's position differs from the
		// wanted origin's.
		boolean hasNewDestination = !CoreUtils.equalsNullSafe(selectedPosition, wantedOriginPosition);
		// True when the destination is the current position and its stored position differs from
		// the live one.
		boolean hasNewGpsOrigin = destinationIsMe && !CoreUtils.equalsNullSafe(wantedDestinationPosition, fragment.currentPosition.getPosition());
		boolean alreadyRouted = fragment.mapState.getDirectionsRequest() != null;
		if (!hasNewDestination && !hasNewGpsOrigin && alreadyRouted)
		{
			Toast.makeText(activity, R.string.map_directions_origin_and_destination_is_routed, Toast.LENGTH_SHORT).show();
			return null;
		}

		directionPair = Pair.create(originIsMe ? currentLocation : selectedOrigin,
									destinationIsMe ? currentLocation : wantedDestination);

		return directionPair;
	}

	protected void refreshOverlays()
	{
		updateSuggestions(false);
	}

	/**
	 * afterRefresh only chooses which wording the warnings use.
	 */
	protected void updateSuggestions(boolean afterRefresh)
	{
		PointOfInterest origin = fragment.mapState.getOrigin();
		PointOfInterest destination = fragment.mapState.getDestination();

		StationMapHelper.NearestStationPair nearestStationPair = StationMapHelper.findClosestStationPair(fragment.stationsManager.getStations(), origin, destination);
		Long fromStationId = nearestStationPair.getFrom();
		Long toStationId = nearestStationPair.getTo();
		Long prevFromStationId = fragment.mapState.getSuggestedFromStationId();
		Long prevToStationId = fragment.mapState.getSuggestedToStationId();

		// The ids are stored before the warnings and syncRouteSuggestions run, because they read
		// them back from mapState.
		fragment.mapState.setSuggestedFromStationId(fromStationId);
		fragment.mapState.setSuggestedToStationId(toStationId);

		// Warnings show only when either suggested id changed, so an unchanged pair doesn't toast
		// again.
		if (!CoreUtils.equalsNullSafe(prevFromStationId, fromStationId) || !CoreUtils.equalsNullSafe(prevToStationId, toStationId))
		{
			warnSameStations(afterRefresh);
			warnDestinationOrOrigin(afterRefresh);
		}

		syncRouteSuggestions();
	}

	/**
	 * Uses the origin and destination station ids, not the suggested ones, and sets them with
	 * setStations rather than setStationIds.
	 */
	protected void restoreRouteSuggestions()
	{
		Long suggestedFromStationId = fragment.mapState.getOriginStationId();
		Long suggestedToStationId = fragment.mapState.getDestinationStationId();

		fragment.directionsOverlay.setStations(suggestedFromStationId, suggestedToStationId);
		fragment.directionsOverlay.refresh();
	}

	/**
	 * Pushes the suggested ids only when they differ from the overlay's. The old ids are passed to
	 * restoreState after the refresh.
	 */
	protected void syncRouteSuggestions()
	{
		Long oldFromId = fragment.directionsOverlay.getOriginId();
		Long oldToId = fragment.directionsOverlay.getDestinationId();
		Long fromId = fragment.mapState.getSuggestedFromStationId();
		Long toId = fragment.mapState.getSuggestedToStationId();

		if (!CoreUtils.equalsNullSafe(oldFromId, fromId) || !CoreUtils.equalsNullSafe(oldToId, toId))
		{
			fragment.directionsOverlay.setStationIds(fromId, toId);
			fragment.directionsOverlay.refresh();

			// restoreState
			fragment.directionsOverlay.restoreState(oldFromId, oldToId);
		}
	}

	protected void warnSameStations(boolean afterRefresh)
	{
		Long fromId = fragment.mapState.getSuggestedFromStationId();
		Long toId = fragment.mapState.getSuggestedToStationId();
		//Warn if user has same origin and destination stations
		if (fromId != null && toId != null && fromId.equals(toId))
		{
			Context context = fragment.getContext();
			Toast.makeText(context, context.getString(afterRefresh ? R.string.MAP_DIRECTIONS_WARNING_MESSAGE_SUGGESTED_STATIONS_BOTH_THE_SAME_AFTER_REFRESH
																   : R.string.MAP_DIRECTIONS_WARNING_MESSAGE_SUGGESTED_STATIONS_BOTH_THE_SAME), Toast.LENGTH_LONG).show();
		}
	}

	protected void warnDestinationOrOrigin(boolean afterRefresh)
	{
		Context context = fragment.getContext();
		PointOfInterest originInterest = fragment.mapState.getOrigin();
		PointOfInterest destinationInterest = fragment.mapState.getDestination();

		// The instanceof check alone already excludes null.
		if (originInterest != null && originInterest instanceof Station)
		{
			Station station = (Station) originInterest;
			Long suggestedDestinationId = fragment.mapState.getSuggestedToStationId();
			//Origin same as destination
			if (suggestedDestinationId != null && suggestedDestinationId.equals(station.getId()))
			{
				Logger.logWarning("WARNING", "Suggested destination same as origin , refesh:  " + afterRefresh);
				Toast.makeText(context, context.getString(afterRefresh ? R.string.MAP_DIRECTIONS_WARNING_MESSAGE_SUGGESTED_DESTINATION_STATION_SAME_AS_ORIGIN_AFTER_REFRESH
																	   : R.string.MAP_DIRECTIONS_WARNING_MESSAGE_SUGGESTED_DESTINATION_STATION_SAME_AS_ORIGIN), Toast.LENGTH_LONG).show();
			}
		}

		if (destinationInterest != null && destinationInterest instanceof Station)
		{
			Station station = (Station) destinationInterest;
			Long suggestedOriginId = fragment.mapState.getSuggestedFromStationId();
			//Destination same as origin
			if (suggestedOriginId != null && suggestedOriginId.equals(station.getId()))
			{
				Logger.logWarning("WARNING", "Suggested origin same as destination , refesh:  " + afterRefresh);
				Toast.makeText(context, context.getString(afterRefresh ? R.string.MAP_DIRECTIONS_WARNING_MESSAGE_SUGGESTED_ORIGIN_STATION_SAME_AS_DESTINATION_AFTER_REFRESH
																	   : R.string.MAP_DIRECTIONS_WARNING_MESSAGE_SUGGESTED_ORIGIN_STATION_SAME_AS_DESTINATION), Toast.LENGTH_LONG).show();
			}
		}
		
	}

	/**
	 * All four ids are read first, because the two clearing calls reset the overlay's ids before
	 * setAll receives them.
	 */
	protected void saveSuggestions()
	{
		Long suggestedFromStationId = fragment.directionsOverlay.getOriginId();
		Long suggestedToStationId = fragment.directionsOverlay.getDestinationId();
		Long stationsFromLocation = fragment.mapState.getOriginStationId();
		Long stationsToLocation = fragment.mapState.getDestinationStationId();

		fragment.directionsOverlay.setStations((Long) null, (Long) null);
		fragment.directionsOverlay.setStationIds((Long) null, (Long) null);
		fragment.directionsOverlay.setAll(suggestedFromStationId, suggestedToStationId, stationsFromLocation, stationsToLocation);
	}

	private void clearFavoritesFilterIfNeeded()
	{
		String cityUuid = fragment.cityManager.getCurrentCityId();
		// Acts only when a city is set and the favorites-only setting is on for it.
		if (cityUuid == null || PrefsStore.isMapShowFavorites(cityUuid) == false)
			return;

		Logger.logWarning("MapFragment", "Deactivating favorite only mode");
		fragment.clearSelection();
	}

	@Override
	public void onFavoritesFilterChanged()
	{
		// Replaces the base behaviour, which clears the selection, with a toast only.
		Toast.makeText(fragment.getHomeActivity(), R.string.MAP_DIRECTIONS_MSG_FAV_ONLY_FILTER_DEACTIVATED, Toast.LENGTH_LONG).show();
	}
}
