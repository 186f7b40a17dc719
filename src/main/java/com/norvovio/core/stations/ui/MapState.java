package com.norvovio.core.stations.ui;

import android.app.Dialog;
import android.view.MenuItem;
import android.widget.Toast;

import com.norvovio.core.R;
import com.norvovio.core.data.WLAddress;
import com.google.android.gms.maps.model.Marker;
import com.norvovio.core.favoriteplaces.FavoritePlace;
import com.norvovio.core.favorites.update.UpdateFavoriteGroupTask;
import com.norvovio.core.map.MapLayerHolder;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.ui.TextInputDialogFragment;
import com.norvovio.core.ui.hint.HintDialogFragment;
import com.norvovio.core.ui.view.ProxyDrawView;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.PointOfInterest;

import java.util.Collections;
import java.util.List;

/**
 * Base class for one map mode. It keeps the mode id, reacts to the info window callbacks and
 * exposes per-mode hooks that subclasses override.
 */
abstract class MapState implements InfoWindow.InfoWindowListener, HintDialogFragment.HintDialogListener
{
	private final int modeId;
	protected final StationMapFragment fragment;
	private Dialog dialog;
	private boolean active;

	public MapState(StationMapFragment fragment, int modeId)
	{
		this.fragment = fragment;
		this.modeId = modeId;
	}

	public void activate()
	{
		// This state becomes the active presenter only while the shared map state's mode id equals
		// this state's id. Otherwise the current presenter is left in place.
		fragment.activePresenter = fragment.mapState.getModeId() != modeId ? fragment.activePresenter : this;
	}

	public void setupViews()
	{
	}

	public void hideSearchMenu()
	{
		fragment.getHomeActivity().setHomeAsUp(false);
		MenuItem searchItem = fragment.getHomeActivity().getSearchMenuItem();
		if (searchItem != null)
			searchItem.setVisible(false);
	}

	public void onShow()
	{
		fragment.getHomeActivity().supportInvalidateOptionsMenu();
		// onShow registers this state for info window callbacks and onHide clears the
		// registration, so the two calls must stay paired.
		fragment.infoWindowHelper.setInfoWindowListener(this);
	}

	public void onHide()
	{
		fragment.infoWindowHelper.setInfoWindowListener((InfoWindow.InfoWindowListener) null);
	}

	public boolean canGoBack()
	{
		return false;
	}

	public boolean isPanelOpen()
	{
		return fragment.infoWindow.isSheetOpen();
	}

	public void onDetach()
	{
	}

	public void onDialogResult(String value, int dialogId)
	{
		// Id 201 is the one given to the rename dialog in onCollapsed. Results from other dialogs
		// are ignored here.
		if (dialogId != 201)
			return;
		
		// This assumes the selection is still the FavoritePlace the rename dialog was opened for.
		// Any other type fails the cast.
		FavoritePlace selectedPlace = (FavoritePlace) fragment.mapState.getSelectedInterest();
		FavoritePlace place = fragment.favoritePlacesManager.renamePlace(selectedPlace.getId(), value);
		// If rename returns null, the overlay and the selection are left unchanged.
		if (place != null)
		{
			fragment.favoritePlacesOverlay.updatePlace(place);
			fragment.showInterest(place);
		}
	}

	public void onEntered(MapState previous)
	{
		// The mode id is stored in the shared map state before the menu, the controls and the
		// listener are refreshed. onLeft releases the listener again.
		fragment.mapState.setModeId(modeId);
		fragment.getHomeActivity().supportInvalidateOptionsMenu();
		fragment.updateMapControls(false);
		fragment.infoWindowHelper.setInfoWindowListener(this);
	}

	public void onLeft(MapState next)
	{
		fragment.infoWindowHelper.setInfoWindowListener((InfoWindow.InfoWindowListener) null);
	}

	public void dismissDialog()
	{
		if (dialog != null)
		{
			dialog.dismiss();
			// Setting the field to null makes a repeated dismiss a no-op.
			dialog = null;
		}
	}

	public void onPause()
	{
	}

	public void onResumeMap()
	{
	}

	public void onPauseMap()
	{
	}

	public void onStart()
	{
	}

	public void onStop()
	{
	}

	public void onResume()
	{
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		return false;
	}

	void popFragment()
	{
		fragment.getFragmentManager().popBackStackImmediate();
	}

	void clearSelection()
	{
		// The selection is read before showInterest(null), so the address to drop is still known
		// after the selection is cleared.
		PointOfInterest selectedInterest = fragment.mapState.getSelectedInterest();

		fragment.showInterest(null);

		// Only plain addresses are removed from the list and the overlay. Stations and favorite
		// places stay on the map.
		if (selectedInterest instanceof WLAddress)
		{
			fragment.mapState.getAddresses().remove(selectedInterest);
			fragment.addressOverlay.removeAddress((WLAddress) selectedInterest);
		}
	}

	public boolean isBottomSheetOpen()
	{
		return fragment.infoWindow.isSheetOpen();
	}

	public boolean canSelectInterest(PointOfInterest interest)
	{
		return true;
	}

	public boolean canSelect(PointOfInterest interest)
	{
		return true;
	}

	public boolean canSelectMarker(com.google.android.gms.maps.model.Marker marker, PointOfInterest interest)
	{
		return true;
	}

	public boolean canLongPress(PointOfInterest interest)
	{
		return true;
	}

	public void onFavoritesFilterChanged()
	{
		fragment.clearSelection();
	}

	//region InfoWindowListener
	@Override
	public void onOpened()
	{
		// This toggles the sheet: SHOWING expands it and OPEN collapses it. Any other sheet state
		// is ignored.
		BottomSheetHelper.SheetState sheetState = fragment.infoWindow.getSheetState();
		if (BottomSheetHelper.SheetState.SHOWING == sheetState)
		{
			Logger.logInfo("MapFragment", "bottomsheet header click, mode showing, open it");

			fragment.infoWindow.expand();
		}
		else if (BottomSheetHelper.SheetState.OPEN == sheetState)
		{
			Logger.logInfo("MapFragment", "bottomsheet header click, mode open, show it");

			fragment.infoWindow.collapse();
		}
	}

	@Override
	public void onClosed()
	{
		PointOfInterest selectedInterest = fragment.mapState.getSelectedInterest();
		Station station = selectedInterest instanceof Station ? (Station) selectedInterest : null;
		// -1 marks "no station", so only a selected Station opens the default layer.
		long stationId = station != null ? station.getId() : -1;

		if (stationId != -1)
		{
			MapLayerHolder.defaultLayer.refresh(fragment.getContext(), stationId);
		}
	}

	@Override
	public void onRouteRequested()
	{
		useSourceAsOrigin();
	}

	@Override
	public void onFavoriteToggled()
	{
		useSourceAsDestination();
	}

	@Override
	public void onShareRequested()
	{
		clearSelection();
		fragment.infoWindow.hide();
	}

	@Override
	public void onSponsorTapped()
	{
		PointOfInterest selectedInterest = fragment.mapState.getSelectedInterest();
		if (selectedInterest instanceof Station)
		{
			// The login check runs first so the user gets a message. While a sync is running, the
			// tap is dropped without feedback.
			if (!fragment.favoriteGroupsManager.canCreateGroup())
			{
				Toast.makeText(fragment.getActivity(), R.string.not_logged_in_favorite_warning, Toast.LENGTH_LONG).show();
				return;
			}

			if (fragment.favoriteGroupsManager.isSyncInProgress())
				return;

			Station station = (Station) selectedInterest;
			boolean isFavorite = fragment.favoriteGroupsManager.isStationInFavorites(station.getId());
			// This flips the station's current favorite membership.
			boolean wantFavorite = !isFavorite;
			UpdateFavoriteGroupTask task = new UpdateFavoriteGroupTask(fragment.getHomeActivity().getCoreApplication(), fragment, station, wantFavorite);
			task.execute(new Void[0]);
		}
		else if (selectedInterest instanceof WLAddress)
		{
			if (!fragment.favoritePlacesManager.isEnabled())
			{
				Toast.makeText(fragment.getActivity(), R.string.MAP_ERROR_MSG_LOGIN_TO_USE_FAV_PLACES, Toast.LENGTH_LONG).show();
				return;
			}

			WLAddress address = (WLAddress) selectedInterest;
			FavoritePlace place = fragment.favoritePlacesManager.addPlace(address);
			// A null result from createFromAddress is reported as the favorite place limit being
			// reached.
			if (place == null)
			{
				Toast.makeText(fragment.getActivity(), R.string.MAP_ERROR_MSG_MAX_FAV_PLACES_REACHED, Toast.LENGTH_LONG).show();
				return;
			}

			// move address to favorites overlay
			fragment.mapState.getAddresses().remove(address);
			fragment.addressOverlay.removeAddress(address);
			fragment.favoritePlacesOverlay.addPlace(place);

			fragment.fetchFavoriteAddress(place);

			fragment.showInterest(place);
			fragment.showSwipeHint(place);
		}
		else if (selectedInterest instanceof FavoritePlace)
		{
			FavoritePlace place = (FavoritePlace) selectedInterest;
			// Removing a favorite place turns it back into a plain address at the same position,
			// which is then fetched and selected.
			fragment.favoritePlacesManager.removePlaces(Collections.singleton(place.getId()));
			fragment.favoritePlacesOverlay.removePlace(place);

			WLAddress address = fragment.resolveAddress(null, null, place.getPosition());
			fragment.fetchAddress(address);
			fragment.showInterest(address);
		}
	}

	@Override
	public void onExpanded()
	{
		// Any earlier dialog is dismissed first, so only one dialog is held at a time.
		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}

		dialog = StationMapHelper.buildSponsorDialog(CoreUtils.getCoreApplication(fragment), fragment.getContext(), fragment.mapState.getSelectedInterest());
	}

	@Override
	public void onCollapsed()
	{
		PointOfInterest selectedInterest = fragment.mapState.getSelectedInterest();
		FavoritePlace selectedPlace = selectedInterest instanceof FavoritePlace ? (FavoritePlace) selectedInterest : null;
		// Only favorite places get the rename dialog, and its id 201 routes the result back to
		// onDialogResult.
		if (selectedPlace != null)
		{
			TextInputDialogFragment.TextInputDialogBuilder builder = new TextInputDialogFragment.TextInputDialogBuilder();
			builder.setMessageId(R.string.MAP_DIALOG_RENAME_FAV_PLACES_MSG);
			builder.setInput(selectedPlace.getName());
			builder.setPositiveButtonId(R.string.ADR_MAP_DIALOG_RENAME_FAV_PLACES_BNT_RENAME);
			builder.setNegativeButtonId(R.string.ADR_MAP_DIALOG_RENAME_FAV_PLACES_BNT_CANCEL);
			builder.setDialogId(201);
			builder.build().showFromActivity(fragment.getHomeActivity());
		}
	}
	//endregion

	public void onSheetHeightsChanged(int[] sheetHeights)
	{
	}

	public void onAddressFetched(WLAddress address)
	{
	}

	public List<Station> getStations()
	{
		return fragment.stationsManager.getStations();
	}

	//region Hooks the fragment calls; the defaults do nothing or take the plain path
	/**
	 * The presenter's views are bound: called once per fragment view, after setupViews.
	 */
	public void onCreate()
	{
	}

	/**
	 * The fragment's view is going away: views must be released here.
	 */
	public void onDestroyView()
	{
	}

	/**
	 * Called with onDestroyView, after dismissDialog.
	 */
	public void onDestroyCleanup()
	{
	}

	/**
	 * The fragment is destroyed.
	 */
	public void onDestroy()
	{
	}

	/**
	 * This presenter became the active one (after onEntered).
	 */
	public void onActivate()
	{
	}

	/**
	 * This presenter stops being the active one; next is the new one (after onLeft).
	 */
	public void onDeactivate(MapState next)
	{
	}

	/**
	 * Entered from previous (null on the fragment's first show), after onActivate.
	 */
	public void onOpen(MapState previous)
	{
	}

	/**
	 * Left for next, after onDeactivate.
	 */
	public void onClose(MapState next)
	{
	}

	/**
	 * Entered from previous, after onOpen: the panel of this presenter is shown.
	 */
	public void onPanelChanged(MapState previous)
	{
	}

	/**
	 * Left for next, after onClose: the panel of this presenter is closed.
	 */
	public void onPanelClosed(MapState next)
	{
	}

	/**
	 * The fragment is destroyed while this presenter is active: work it started is dropped.
	 */
	public void onPanelHidden()
	{
	}

	/**
	 * Sets the toolbar for this presenter; the base hides the search action.
	 */
	public void showEditTitle()
	{
		hideSearchMenu();
	}

	/**
	 * The fragment shows this presenter again (view created or resumed), after onShow.
	 */
	public void onBecomeVisible()
	{
	}

	/**
	 * The fragment is paused: callbacks of running work are detached, after onHide.
	 */
	public void cancelPendingRequest()
	{
	}

	public void onResumeView()
	{
	}

	public void onResumeFragment()
	{
	}

	public void onPauseFragment()
	{
	}

	protected void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isActive()
	{
		return active;
	}

	/**
	 * The back key. The base closes an open card.
	 */
	public boolean onBackPressed()
	{
		return handleBack();
	}

	/**
	 * Back inside the presenter: an open card is closed first.
	 */
	public boolean handleBack()
	{
		return onDismissRequested();
	}

	/**
	 * The toolbar's up arrow; the base handles it as back.
	 */
	public boolean onNavigateUp()
	{
		return onBackPressed();
	}

	/**
	 * Asks to close what the presenter shows on top of the map: the base clears a shown selection.
	 */
	public boolean onDismissRequested()
	{
		if (fragment.mapState.getSelectedInterest() == null)
			return false;

		clearSelection();
		return true;
	}

	/**
	 * Returns true when the fragment should clear the selection (a tap on the empty map).
	 */
	public boolean onClearSelection()
	{
		return true;
	}

	/**
	 * A point chosen in search: true lets the fragment select and show it.
	 */
	public boolean selectPoi(PointOfInterest poi)
	{
		return true;
	}

	/**
	 * A point chosen in search while a directions field asked for it: true lets selectPoi run.
	 */
	public boolean onUnifiedSearchDirection(PointOfInterest place)
	{
		return true;
	}

	/**
	 * The address of a chosen or dropped point has been resolved.
	 */
	public void onAddressChosen(WLAddress address)
	{
	}

	/**
	 * A marker's point moved (dragged); true when handled.
	 */
	public boolean onMarkerPoiChanged(Marker marker, PointOfInterest poi)
	{
		return false;
	}

	/**
	 * The selection moved away from poi.
	 */
	public boolean onPoiDeselected(PointOfInterest poi)
	{
		return false;
	}

	/**
	 * A marker was tapped. Returns true when the fragment should select the interest itself.
	 */
	public boolean onInterestSelected(PointOfInterest interest)
	{
		return true;
	}

	/**
	 * A point was picked by a long press. Returns true when the fragment should select it itself.
	 */
	public boolean onInterestLongPress(PointOfInterest interest)
	{
		return true;
	}

	/**
	 * A marker's info window was tapped; true when handled.
	 */
	public boolean onInfoWindowClick(Marker marker, PointOfInterest interest)
	{
		return false;
	}

	/**
	 * The toolbar slid up out of view (expanded map): views below it move up.
	 */
	public void onSlideUp()
	{
	}

	/**
	 * The toolbar slid down into view again: views below it move down.
	 */
	public void onSlideDown()
	{
	}

	/**
	 * Adds this presenter's views on top of the map to the top offset in values[1].
	 */
	public void adjustOffset(int[] values)
	{
	}

	/**
	 * Adds this presenter's views to the map padding (left, top, right, bottom).
	 */
	public void adjustPadding(int[] padding)
	{
	}

	public void useSourceAsOrigin()
	{
	}

	public void useSourceAsDestination()
	{
	}

	/**
	 * Refreshes the views after the endpoints or the selection changed.
	 */
	void updateViews()
	{
		fragment.updateMapControls(false);
	}

	/**
	 * Shows the selected interest again on the markers and in the card, e.g. after the endpoints
	 * changed.
	 */
	void refreshSelection()
	{
		fragment.refreshInterest();
	}

	@Override
	public void onHintDialog(int pressedButton, int dialogId)
	{
	}

	@Override
	public void styleProxyDrawView(ProxyDrawView proxyDrawView, int dialogId)
	{
	}
	//endregion
}
