/*
 * Places a Google Maps marker for each station and keeps its icon in step with the selection,
 * favorites, highlights, pin mode and zoom. A full rebuild goes through createBitmaps, which
 * cancels any running BitmapCreatorTask and starts a new one on a single-thread executor. The task
 * copies the overlay's state, renders icons off the UI thread with on-screen stations first, and
 * publishes them in chunks that applyChunk turns into new or updated markers. When the task
 * completes, finishBitmapCreation removes markers whose stations are gone and notifies change
 * listeners. Changes that touch one station skip the task and redraw that marker through
 * refreshMarker and updateMarker. Three maps index the same MarkerState objects; they are created
 * lazily in createBitmaps and discarded together by clearMarkers.
 */
package com.norvovio.core.map.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.norvovio.core.R;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.PerfTimer;
import com.norvovio.core.shared.PinMode;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.stations.ui.MiniPinZoomUtils;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.ObservableValue;
import com.norvovio.core.util.OnChangeListener;
import com.norvovio.core.widgets.MarkerIconCache;
import com.norvovio.core.widgets.MarkerStyle;
import com.norvovio.core.widgets.MarkerStyle.MarkerIcon;
import com.norvovio.core.widgets.MarkerStyle.PinLevel;
import com.norvovio.core.widgets.MarkerStyle.PinOptions;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps track of, draws, and displays logic for all the stations on the map.
 */
public class StationsOverlay {
	/**
	 * Log tag, also used as the PerfTimer key for the background task's timings.
	 */
	private static final String TAG = "StationsOverlay";

	/**
	 * Number of MarkerItems per published chunk when full pins are drawn; a zoomed-out task uses
	 * smallChunkSize instead.
	 */
	private static int largeChunkSize = 128;
	private static int smallChunkSize = 32;

	/**
	 * When true, each station also gets a second marker drawn with dotIcon at the same position.
	 * dotIcon and dotMarker exist only in that case, so any code that touches dotMarker must stay
	 * behind this flag.
	 */
	private static boolean showDebugDots = false;

	/**
	 * Static and volatile because the background tasks of every overlay read and set it. Once
	 * true, no later task allocates the heap-growing array.
	 */
	private static volatile boolean heapGrown;

	protected CoreApplication app;
	/**
	 * Terminal names whose stations are drawn with the clustered decoration. It starts as an empty
	 * set so isDecorated can call contains without a null check.
	 */
	private Set<String> decoratedTerminals;
	/**
	 * -1 means nothing is selected; compared directly with station ids.
	 */
	private long selectedStationId = -1;
	/**
	 * The first and second ids are the primary highlights, returned by getOriginId and
	 * getDestinationId. The third and fourth are secondary highlights, and null means unset.
	 */
	private Long firstHighlightId;
	private Long secondHighlightId;
	private Long thirdHighlightId;
	private Long fourthHighlightId;
	/**
	 * Marker whose info window is open for the selection, kept so updateSelectedMarker can revert
	 * it when the selection moves.
	 */
	private Marker selectedMarker;
	/**
	 * Ids of favorite stations, null until setFavoriteStations runs. updateFavoriteStations,
	 * isFavorite and the task constructor use it without a null check, so setFavoriteStations has
	 * to come first.
	 */
	private Set<Long> favoriteIds;
	private final GoogleMap map;
	/**
	 * Current station list; while it is null, createBitmaps does nothing.
	 */
	private List<Station> stations;
	/**
	 * The stations from the list whose ids are in favoriteIds, kept in list order.
	 */
	private List<Station> favoriteStations = new ArrayList<Station>();

	/**
	 * Optional callbacks for the rebuild; every use is null-checked.
	 */
	private MarkerListener markerListener;
	/**
	 * Keyed by Station, so lookups depend on Station's equals and hashCode rather than on object
	 * identity.
	 */
	private Map<Station, MarkerState> markers;
	private Map<Long, MarkerState> markersById;
	/**
	 * Reverse index used to go from a tapped or looked-up Marker back to its Station.
	 */
	private Map<Marker, Station> stationsByMarker;
	private PinMode pinMode;
	private boolean showBikeKey;
	private boolean favoritesOnly;
	/**
	 * True when the last rebuild drew zoomed-out mini pins. Only createBitmaps sets it, so it
	 * reflects what the markers currently show.
	 */
	private boolean compact;

	/**
	 * Camera zoom recorded at the last rebuild, or -1 before any rebuild.
	 */
	private float lastZoom = -1f;

	/**
	 * The most recently started task. applyChunk and finishBitmapCreation compare their source
	 * with it to drop results from superseded tasks.
	 */
	private BitmapCreatorTask bitmapCreator;
	/**
	 * Fires after each rebuild that completes without being cancelled.
	 */
	private final ObservableValue<StationsOverlay> changeNotifier;

	/**
	 * A single thread, so a new task waits until the previous one has returned, even if that one
	 * was cancelled.
	 */
	private final ExecutorService executor;

	private BitmapDescriptor dotIcon;

	/**
	 * Callbacks around a rebuild: started when a task is launched, added once per new marker,
	 * removed for stale markers or on clear (with a null station), and finished after a task that
	 * was not cancelled.
	 */
	public interface MarkerListener {
		void onRefreshStarted();
		void onMarkerAdded(Station station, Marker marker);
		void onMarkerRemoved(Station station, Marker marker);
		void onRefreshFinished();
	}

	public StationsOverlay(CoreApplication app, GoogleMap map) {
		this.map = map;

		changeNotifier = new ObservableValue<StationsOverlay>(this);
		executor = Executors.newSingleThreadExecutor();

		this.app = app;
		this.decoratedTerminals = Collections.emptySet();

		if (showDebugDots) {
			dotIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_waypoint);
		}
	}

	public void addChangeListener(OnChangeListener<StationsOverlay> listener) {
		changeNotifier.addListener(listener);
	}

	public void removeChangeListener(OnChangeListener<StationsOverlay> listener) {
		changeNotifier.removeListener(listener);
	}

	/**
	 * Returns null before the first rebuild, because the index map does not exist yet.
	 */
	public Marker getMarkerForStationId(long stationId) {
		MarkerState markerState = CoreUtils.nullToEmptyMap(markersById).get(stationId);
		return markerState != null ? markerState.marker : null;
	}

	public Station getStationForMarker(Marker marker) {
		Station station = null;
		if (marker != null) {
			station = CoreUtils.nullToEmptyMap(stationsByMarker).get(marker);
		}
		return station == null ? null : station;
	}

	public long getSelectedStationId() {
		return selectedStationId;
	}

	public List<Station> getStations() {
		return stations;
	}

	/**
	 * Replaces the list, recomputes favoriteStations from it, and starts a full rebuild that keeps
	 * the current compact mode.
	 */
	public void setStations(List<Station> stations) {
		Logger.logWarning(TAG, "new stations have been set, time to recreate bitmaps");
		this.stations = stations;
		updateFavoriteStations();
		refreshMarkers();
	}

	public void refreshMarkers() {
		rebuildMarkers();
	}

	public void setSelectedStation(Station selectedStation) {
		long newSelectedStationId = (selectedStation == null) ? -1 : selectedStation.getId();
		setSelectedStationId(newSelectedStationId);
	}

	/**
	 * Does nothing when the id is unchanged; otherwise moves the info window and selection styling
	 * to the new station.
	 */
	public void setSelectedStationId(long selectedStationId) {
		if (this.selectedStationId != selectedStationId) {
			Logger.logWarning(TAG, "new selected station has been set, time to update the marker");
			this.selectedStationId = selectedStationId;
			updateSelectedMarker();
		}
	}

	/**
	 * Compares the current and recorded zooms after CoreUtils.roundTo with 2. A rebuild starts
	 * only if the mini-pin threshold check gives a different answer from compact. lastZoom changes
	 * only on a rebuild, so zoom moves that stay on one side of the threshold keep comparing
	 * against the older value.
	 */
	public void onZoomChanged() {
		// recreate bitmaps on zoom level only
		if (CoreUtils.roundTo(map.getCameraPosition().zoom, 2) != CoreUtils.roundTo(lastZoom, 2)) {
			boolean zoomedOut = MiniPinZoomUtils.isBelowMiniPinZoom(map, app.getBaseContext());
			if (zoomedOut != compact) {
				Logger.logWarning(TAG, "new zoom level to pins, time to recreate bitmaps");
				createBitmaps(zoomedOut);
			}
		}
	}

	public PinMode getPinMode() {
		return pinMode;
	}

	/**
	 * Rebuilds only when markers already exist; before the first rebuild the new mode is simply
	 * used by the first task.
	 */
	public void setPinMode(PinMode pinMode) {
		if (pinMode != this.pinMode) {
			this.pinMode = pinMode;
			Logger.logWarning(TAG, "new pin mode has been set, time to flip all marker icons");
			if (markers != null) {
				rebuildMarkers();
			}
		}
	}

	/**
	 * Goes through refreshAllMarkers, so in compact mode only the selected and highlighted markers
	 * are redrawn.
	 */
	public void setShowBikeKey(boolean value) {
		if (value != this.showBikeKey) {
			this.showBikeKey = value;
			Logger.logWarning(TAG, String.format("display bike key=%b, time to redraw all marker icons", value));
			if (markers != null) {
				refreshAllMarkers();
			}
		}
	}

	public boolean isFavoritesOnly() {
		return this.favoritesOnly;
	}

	/**
	 * Re-runs the full rebuild, because visibility is computed per marker in applyChunk.
	 */
	public void setFavoritesOnly(boolean favoritesOnly) {
		if (this.favoritesOnly != favoritesOnly) {
			this.favoritesOnly = favoritesOnly;
			if (markers != null) {
				refreshMarkers();
			}
		}
	}

	/**
	 * Only stores the primary highlight ids; markers change once refresh or setAll is called.
	 */
	public void setStationIds(Long firstHighlightId, Long secondHighlightId) {
		this.firstHighlightId = firstHighlightId;
		this.secondHighlightId = secondHighlightId;
	}

	/**
	 * Redraws the four highlight stations from the stored ids.
	 */
	public void refresh() {
		setAll(firstHighlightId, secondHighlightId, thirdHighlightId, fourthHighlightId);
	}

	/**
	 * Redraws the two given stations without storing them as highlights; the secondary slots are
	 * passed as null and skipped.
	 */
	public void restoreState(Long newFirst, Long newSecond) {
		setAll(newFirst, newSecond, null, null);
	}

	/**
	 * Redraws each non-null id in the order first, second, fourth, third, and stores none of them.
	 * An id with no marker is silently ignored by refreshMarker.
	 */
	public void setAll(Long newFirst, Long newSecond, Long newThird, Long newFourth) {
		if (newFirst != null) {
			refreshMarker(newFirst);
		}

		if (newSecond != null) {
			refreshMarker(newSecond);
		}

		if (newFourth != null) {
			refreshMarker(newFourth);
		}

		if (newThird != null) {
			refreshMarker(newThird);
		}
	}

	/**
	 * Only stores the secondary highlight ids, mirroring setStationIds.
	 */
	public void setStations(Long thirdHighlight, Long fourthHighlight) {
		this.thirdHighlightId = thirdHighlight;
		this.fourthHighlightId = fourthHighlight;
	}

	/**
	 * Comparing a Long with a long unboxes it, so this compares values; the null checks prevent an
	 * unboxing NullPointerException.
	 */
	private boolean isPrimaryHighlight(Station station) {
		return firstHighlightId != null && firstHighlightId == station.getId() ||
				secondHighlightId != null && secondHighlightId == station.getId();
	}

	private boolean isSecondaryHighlight(Station station) {
		return thirdHighlightId != null && thirdHighlightId == station.getId() ||
				fourthHighlightId != null && fourthHighlightId == station.getId();
	}

	/**
	 * Get the list of 'favorite' stations as they are in the station list.
	 * 
	 * @return The list of favorite stations.
	 */
	public List<Station> getFavoriteStations() {
		return favoriteStations;
	}

	/**
	 * Collapses the list to an id set, so the same favorites in a different order or with
	 * duplicates count as unchanged and trigger no redraw.
	 */
	public void setFavoriteStations(List<Station> favoriteStations) {
		Set<Long> newFavoriteIds = new HashSet<Long>(favoriteStations.size());
		for (Station station : favoriteStations) {
			newFavoriteIds.add(station.getId());
		}

		if (!newFavoriteIds.equals(favoriteIds)) {
			this.favoriteIds = newFavoriteIds;
			Logger.logWarning(TAG, "new favorite stations have been set, time to recreate bitmaps");
			updateFavoriteStations();
			refreshAllMarkers();
		}
	}

	/**
	 * Acts only for stations that currently have a marker. HashSet.add returns false for an id
	 * already present, which leaves favoriteStations and the marker untouched.
	 */
	public void addFavorite(long stationId) {
		Marker marker = getMarkerForStationId(stationId);
		Station station = getStationForMarker(marker);
		if (station != null) {
			boolean changed = favoriteIds.add(stationId);
			Logger.logWarning(TAG, "new favorite station added, time to update the marker");
			if (changed) {
				favoriteStations.add(station);
			}

			if (changed) {
				refreshMarker(stationId);
			}
		}
	}

	/**
	 * Mirrors addFavorite: an id that is not a favorite, or that has no marker, changes nothing.
	 */
	public void removeFavorite(long stationId) {
		Marker marker = getMarkerForStationId(stationId);
		Station station = getStationForMarker(marker);
		if (station != null) {
			boolean changed = favoriteIds.remove(stationId);
			Logger.logWarning(TAG, "favorite station removed, time to update the marker");
			if (changed) {
				favoriteStations.remove(station);
			}

			if (changed) {
				refreshMarker(stationId);
			}
		}
	}

	/**
	 * A null argument becomes an empty set, so clearing decorations compares equal to an existing
	 * empty set and skips the redraw.
	 */
	public void setDecoratedTerminals(Set<String> decoratedTerminals) {
		Set<String> newDecoratedTerminals = CoreUtils.nullToEmptySet(decoratedTerminals);
		if (!CoreUtils.equalsNullSafe(this.decoratedTerminals, newDecoratedTerminals)) {
			this.decoratedTerminals = newDecoratedTerminals;
			Logger.logWarning(TAG, "new decorated stations have been set, time to recreate bitmaps");
			refreshAllMarkers();
		}
	}

	/**
	 * The running task is cancelled before the markers are removed so no late chunk can add
	 * markers back. Runnables posted under the "StationsOverlayRunnable" tag are cancelled, the
	 * maps are cleared, and the executor stops taking tasks.
	 */
	public void destroy() {
		Logger.logWarning(TAG, "destroying overlay");

		cancelBitmapCreation();

		selectedMarker = null;
		favoriteStations = null;

		org.androidannotations.api.UiThreadExecutor.cancelAll("StationsOverlayRunnable");

		clearMarkers();
		executor.shutdown();
	}

	/**
	 * A null station list is treated as empty, which yields no favorites.
	 */
	private void updateFavoriteStations() {
		List<Station> newFavorites = new ArrayList<Station>(favoriteIds.size());
		for (Station station : CoreUtils.nullToEmptyList(stations)) {
			if (favoriteIds.contains(station.getId())) {
				newFavorites.add(station);
			}
		}

		favoriteStations = newFavorites;
	}

	/**
	 * If the old selected marker still belongs to the selected id, it is redrawn, its info window
	 * is shown again, and the method returns. Otherwise it is redrawn as unselected and its info
	 * window hidden. The new marker is then looked up; if it does not exist yet, selectedMarker
	 * stays null, and the next applyChunk call retries.
	 */
	private void updateSelectedMarker() {
		// revert current selection.

		if (selectedMarker != null) {
			Station selectedStation = getStationForMarker(selectedMarker);
			boolean isOldMarkerNowPositionedOnSelectedStation = selectedStation != null && selectedStation.getId() == selectedStationId;
			if (isOldMarkerNowPositionedOnSelectedStation) {
				updateMarker(selectedStation);
				selectedMarker.showInfoWindow();
				return;
			} else {
				updateMarker(selectedStation);
				selectedMarker.hideInfoWindow();
				selectedMarker = null;
			}
		}

		// select new marker

		if (selectedStationId != -1) {
			Marker marker = getMarkerForStationId(selectedStationId);
			Station station = marker != null ? CoreUtils.nullToEmptyMap(stationsByMarker).get(marker) : null;
			if (station != null) {
				updateMarker(station);
				marker.showInfoWindow();
				selectedMarker = marker;
			} else {
				selectedMarker = null;
			}
		}
	}

	/**
	 * Resolves id to marker to station; an unknown id ends in updateMarker(null), which returns at
	 * once.
	 */
	private void refreshMarker(long stationId) {
		Marker marker = getMarkerForStationId(stationId);
		Station station = marker != null ? CoreUtils.nullToEmptyMap(stationsByMarker).get(marker) : null;
		updateMarker(station);
	}

	/**
	 * Redraws one existing marker in place without the background task. Stations with no
	 * MarkerState, meaning not yet placed by a rebuild, are skipped.
	 */
	private void updateMarker(Station station) {
		if (station == null) {
			return;
		}

		MarkerState markerState = CoreUtils.nullToEmptyMap(markers).get(station);
		if (markerState == null) {
			return;
		}

		MarkerStyle normalIcon = app.getWidgetsConfig().getNormalIcon();
		boolean selectable = isFavorite(station);
		boolean primaryHighlight = isPrimaryHighlight(station);
		boolean clustered = isDecorated(station);

		BitmapDescriptor icon;
		Marker marker = markerState.marker;

		float anchorX;
		float anchorY;
		// A marker is hidden only when favoritesOnly is on and the station is not a favorite.
		boolean visible = favoritesOnly == false || (favoritesOnly && selectable);
		boolean isValidSelection = isSelected(station);
		boolean toSecondaryHighlight = isSecondaryHighlight(station);

		// In compact mode, plain stations get a mini pin by pin level with a centred anchor.
		// Selected and highlighted stations fall through to the full pin, so they stand out while
		// zoomed out.
		if (compact && !isValidSelection && !primaryHighlight && !toSecondaryHighlight) {
			PinLevel pinLevel = getPinLevel(station, pinMode);
			icon = normalIcon.toMarkerOptions(pinLevel);
			anchorX = 0.5f;
			anchorY = 0.5f;
		} else {
			PinOptions options = new PinOptions().setMode(pinMode).setBikeAvailable(showBikeKey);
			if (markerState.favorite != selectable) {
				// favorite state changed, regenerate the stored icon
				markerState.markerIcon = BitmapDescriptorFactory.fromBitmap(normalIcon.createMarker(station, options.setSelectable(selectable)
					.setClustered(clustered).setHighlighted(primaryHighlight)).getIcon());
				markerState.favorite = selectable;
				markerState.primaryHighlight = primaryHighlight;

				// keep favoriteIds in sync with the marker's favorite state
				if (selectable) {
					favoriteIds.add(station.getId());
				} else {
					favoriteIds.remove(station.getId());
				}
			}

			// Dock availability follows the selection here, in the single-marker redraw; the
			// background task never sets it, so a selected station's styling comes from this path.
			MarkerIcon drawable = normalIcon.createMarker(station, options.setDockAvailable(isValidSelection)
				.setSelectable(selectable).setClustered(clustered).setHighlighted(primaryHighlight));

			icon = BitmapDescriptorFactory.fromBitmap(drawable.getIcon());
			anchorX = drawable.getAnchorX();
			anchorY = drawable.getAnchorY();
		}

		marker.setIcon(icon);
		marker.setAnchor(anchorX, anchorY);
		marker.setVisible(visible);

		// The dot keeps its debug icon and only follows the main marker's anchor and visibility.
		if (showDebugDots) {
			Marker dotMarker = markerState.dotMarker;
			dotMarker.setAnchor(anchorX, anchorY);
			dotMarker.setVisible(visible);
		}
	}

	private boolean isSelected(Station station) {
		return station.getId() == selectedStationId;
	}

	private boolean isFavorite(Station station) {
		return favoriteIds.contains(station.getId());
	}

	private boolean isDecorated(Station station) {
		return decoratedTerminals.contains(station.getTerminalName());
	}

	/**
	 * Requires stations to be set; contains relies on Station equality, so an equal station object
	 * from another list still counts.
	 */
	public boolean isVisibleStation(Station station) {
		boolean favorite = isFavorite(station);

		return stations.contains(station) && (favoritesOnly && favorite || !favoritesOnly);
	}

	/**
	 * In compact mode, only the selected and highlighted stations are redrawn one by one. The
	 * other markers carry mini-pin icons built from pin level alone. Outside compact mode, a full
	 * rebuild runs.
	 */
	private void refreshAllMarkers() {
		if (compact) {
			if (selectedStationId != -1) {
				refreshMarker(selectedStationId);
			}

			if (firstHighlightId != null && firstHighlightId != -1) {
				refreshMarker(firstHighlightId);
			}

			if (secondHighlightId != null && secondHighlightId != -1) {
				refreshMarker(secondHighlightId);
			}

			if (fourthHighlightId != null && fourthHighlightId != -1) {
				refreshMarker(fourthHighlightId);
			}

			if (thirdHighlightId != null && thirdHighlightId != -1) {
				refreshMarker(thirdHighlightId);
			}
		} else {
			rebuildMarkers();
		}
	}

	/**
	 * Rebuilds at the current compact mode, unlike onZoomChanged, which passes a new one.
	 */
	private void rebuildMarkers() {
		createBitmaps(compact);
	}

	/**
	 * Camera and visible region are read here on the calling thread and handed to the task, which
	 * cannot query the map itself. lastZoom and compact are recorded before the task runs, so zoom
	 * checks made meanwhile compare against this rebuild.
	 */
	private void createBitmaps(boolean zoomedOut) {
		cancelBitmapCreation();
		if (this.stations != null) {
			if (markers == null) {
				markers = new HashMap<Station, StationsOverlay.MarkerState>();
				markersById = new HashMap<Long, MarkerState>();
				stationsByMarker = new HashMap<Marker, Station>();
			}

			CameraPosition cameraPosition = map.getCameraPosition();
			VisibleRegion visibleRegion = map.getProjection().getVisibleRegion();

			this.lastZoom = cameraPosition.zoom;
			this.compact = zoomedOut;

			if (markerListener != null) {
				markerListener.onRefreshStarted();
			}

			// The task constructor copies the station list and the id and terminal sets, so later
			// changes on the overlay do not reach the running task.
			bitmapCreator = new BitmapCreatorTask(this, app.getWidgetsConfig(), app.getApplicationContext(), stations, favoriteIds,
				firstHighlightId, secondHighlightId, decoratedTerminals, cameraPosition, visibleRegion, pinMode, showBikeKey,
				favoritesOnly, thirdHighlightId, fourthHighlightId, zoomedOut);
			bitmapCreator.executeOnExecutor2();
		}
	}

	/**
	 * Chunks from a superseded or cancelled task are dropped. Each item either creates a marker or
	 * updates the existing one for an equal Station, then is re-indexed in all three maps.
	 */
	private void applyChunk(BitmapCreatorTask source, List<MarkerItem> chunk) {
		if (source == bitmapCreator && !source.isCancelled()) {
			Map<Station, MarkerState> markers = this.markers;

			for (MarkerItem item : chunk) {
				Station station = item.station;
				MarkerState markerState = markers.get(station);
				boolean favorite = isFavorite(station);
				// Visibility uses the overlay's current favorites, not the task's copy, so
				// favorites changed during a rebuild are respected.
				boolean visible = favoritesOnly == false || (favoritesOnly && favorite);

				if (markerState == null) {
					// create
					MarkerOptions markerOptions = new MarkerOptions();
					markerOptions.position(item.station.getPosition());
					markerOptions.icon(item.icon);
					markerOptions.anchor(item.anchorX, item.anchorY);
					markerOptions.visible(visible);
					Marker marker = map.addMarker(markerOptions);
					if (markerListener != null) {
						markerListener.onMarkerAdded(station, marker);
					}

					Marker dotMarker = null;
					if (showDebugDots) {
						markerOptions = new MarkerOptions();
						markerOptions.position(item.station.getPosition());
						markerOptions.icon(dotIcon);
						markerOptions.anchor(0.5f, 0.5f);
						markerOptions.visible(visible);
						dotMarker = map.addMarker(markerOptions);
					}

					markerState = new MarkerState(marker, dotMarker, item.icon, item.favorite, item.secondaryHighlight);
				} else {
					// update
					markerState.marker.setPosition(item.station.getPosition());
					markerState.marker.setIcon(item.icon);
					markerState.marker.setAnchor(item.anchorX, item.anchorY);
					markerState.marker.setVisible(visible);

					if (showDebugDots) {
						markerState.dotMarker.setPosition(item.station.getPosition());
						markerState.dotMarker.setAnchor(0.5f, 0.5f);
						markerState.dotMarker.setVisible(visible);
					}

					markerState.markerIcon = item.icon;
					markerState.favorite = item.favorite;
				}

				// Removing before putting matters. HashMap.put keeps the old key object when an
				// equal key exists, so the remove makes the maps hold the newly supplied Station
				// instance.
				this.markers.remove(station);
				markersById.remove(station.getId());
				stationsByMarker.remove(markerState.marker);

				// apply all
				this.markers.put(station, markerState);
				markersById.put(station.getId(), markerState);
				stationsByMarker.put(markerState.marker, station);
			}

			// Runs after every chunk because the selected station's marker may have just been
			// created.
			updateSelectedMarker();
		}
	}

	/**
	 * Holds the overlay only through a WeakReference, so a pending task does not keep a destroyed
	 * overlay alive; each progress value is one chunk of rendered markers.
	 */
	private static class BitmapCreatorTask extends AsyncTask<Void, List<MarkerItem>, Void> {
		public final WeakReference<StationsOverlay> owner;
		public final List<Station> stations;
		public final Set<Long> favoriteIds;
		public final Set<String> decoratedTerminals;
		public final Long firstHighlightId;
		public final Long secondHighlightId;

		public final boolean compact;
		public final boolean zoomedOut;

		public final CameraPosition cameraPosition;
		public final VisibleRegion visibleRegion;

		public final int chunkSize;
		public final PinMode pinMode;
		public final boolean showBikeKey;
		public final Long thirdHighlightId;
		public final Long fourthHighlightId;

		private Context context;

		private MarkerIconCache mapProvider;

		public BitmapCreatorTask(StationsOverlay owner, MarkerIconCache mapProvider, Context context, List<Station> stations, Set<Long> favoriteIds,
				Long firstHighlight, Long secondHighlight, Set<String> decoratedTerminals, CameraPosition cameraPosition,
				VisibleRegion visibleRegion, PinMode pinMode, boolean showBikeKey, boolean favoritesOnly, Long thirdHighlightId,
				Long fourthHighlightId, boolean zoomedOut) {

			this.mapProvider = mapProvider;
			this.context = context;
			this.owner = new WeakReference<StationsOverlay>(owner);
			this.stations = new ArrayList<Station>(stations);
			this.favoriteIds = new HashSet<Long>(favoriteIds);
			this.firstHighlightId = firstHighlight;
			this.secondHighlightId = secondHighlight;
			this.decoratedTerminals = new HashSet<String>(decoratedTerminals);
			this.cameraPosition = cameraPosition;
			this.visibleRegion = visibleRegion;
			this.pinMode = pinMode;
			this.showBikeKey = showBikeKey;
			this.compact = favoritesOnly;
			this.zoomedOut = zoomedOut;
			this.thirdHighlightId = fourthHighlightId;
			this.fourthHighlightId = thirdHighlightId;

			// For example, a zoomed-out task publishes every 32 items, and a full-pin task every
			// 128.
			this.chunkSize = zoomedOut ? smallChunkSize : largeChunkSize;
		}

		/**
		 * Runs the task on the owner's single-thread executor; if the owner has already been
		 * collected, the task never starts.
		 */
		public void executeOnExecutor2() {
			StationsOverlay owner = this.owner.get();
			if (owner != null) {
				executeOnExecutor(owner.executor);
			}
		}

		/**
		 * Runs on the executor thread and reads only the task's own copied fields. It checks for
		 * cancellation before and after sorting and before each station, returning early so
		 * cancel(true) takes effect quickly.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			PerfTimer.start(TAG);
			PerfTimer.logReached(TAG, String.format("bitmap creator creating %d", stations.size()));

			if (isCancelled()) {
				PerfTimer.logReached(TAG, "bitmap creator cancelled");
				return null;
			}

			List<Station> prioritizedStations = prioritizeVisible(stations);

			if (isCancelled()) {
				PerfTimer.logReached(TAG, "bitmap creator cancelled");
				return null;
			}

			int size = prioritizedStations.size();
			List<MarkerItem> chunk = null;

			// One PinOptions object is reused; the per-station setters in the chain overwrite the
			// previous station's values before each createMarker call.
			PinOptions options = new PinOptions();
			options.setMode(pinMode);
			options.setBikeAvailable(showBikeKey);

			MarkerStyle normalIcon = mapProvider.getSelectedIcon();

			// Allocates once per process, only for full pins, sized as one icon's pixels times the
			// station count. For example, a 40 by 50 icon and 1000 stations give 2,000,000 ints,
			// logged as 8,000,000 bytes. The array is then dropped.
			if (!heapGrown && !zoomedOut && prioritizedStations.size() > 0) {
				// allocate a large throwaway array once so the heap grows before the bitmaps are created
				Bitmap bitmap = normalIcon.createMarker(stations.get(0), options).getIcon();
				int pixelCount = bitmap.getHeight() * bitmap.getWidth() * prioritizedStations.size();
				int[] pixels = new int[pixelCount];
				heapGrown = true;
				Logger.logWarning(TAG, String.format("make the heap bigger please size: %d bytes", 4 * pixels.length));
			}

			for (int i = 0; i < size; ++i) {
				if (isCancelled()) {
					PerfTimer.logReached(TAG, String.format("bitmap creator cancelled %d/%d", i + 1, stations.size()));
					return null;
				}

				Station station = prioritizedStations.get(i);

				if (chunk == null) {
					chunk = new ArrayList<MarkerItem>(chunkSize);
				}

				long stationId = station.getId();
				String terminalName = station.getTerminalName();

				// An id of -1 is never treated as a favorite or highlight.
				boolean favorite = stationId != -1 && favoriteIds.contains(stationId);
				boolean decorated = terminalName != null && decoratedTerminals.contains(terminalName);

				boolean primaryHighlight = stationId != -1 &&
						(firstHighlightId != null && firstHighlightId == stationId ||
						secondHighlightId != null && secondHighlightId == stationId);

				boolean secondaryHighlight = stationId != -1 &&
						(fourthHighlightId != null && fourthHighlightId == station.getId() ||
						thirdHighlightId != null && thirdHighlightId == station.getId());

				BitmapDescriptor icon;
				float anchorX,
				anchorY;

				// While zoomed out, only highlighted stations get full pins; everything else gets
				// a centred mini pin by pin level.
				if (zoomedOut && !primaryHighlight && !secondaryHighlight) {
					PinLevel pin = getPinLevel(station, pinMode);
					anchorX = 0.5f;
					anchorY = 0.5f;
					icon = normalIcon.toMarkerOptions(pin);
				} else {
					MarkerIcon drawable;
					drawable = normalIcon.createMarker(station, options.setSelectable(favorite).setClustered(decorated)
							.setHighlighted(primaryHighlight));

					anchorX = drawable.getAnchorX();
					anchorY = drawable.getAnchorY();
					icon = BitmapDescriptorFactory.fromBitmap(drawable.getIcon());
				}

				chunk.add(new MarkerItem(station, icon, favorite, primaryHighlight, anchorX, anchorY));

				// A chunk is published when full or at the last station. For example, 300 stations
				// with a chunk size of 128 publish 128, 128 and 44 items. A fresh list is started
				// next, since the published one is handed to the UI thread.
				if (chunk.size() == chunkSize || i == size - 1) {
					PerfTimer.logReached(TAG, String.format("bitmap creator chunk ready %d/%d", i + 1, size));
					publishProgress(chunk);
					chunk = null;
				}
			}

			return null;
		}

		/**
		 * A stable partition: stations inside the visible bounds come first in their original
		 * order, followed by the rest. visibleBias only sizes the lists; 100 stations give initial
		 * capacities of 25 and 75.
		 */
		private List<Station> prioritizeVisible(List<Station> allStations) {
			LatLngBounds bounds = visibleRegion.latLngBounds;
			int visibleBias = 4;
			List<Station> visible = new ArrayList<Station>(allStations.size() / visibleBias);
			List<Station> offScreen = new ArrayList<Station>(allStations.size() * (visibleBias - 1) / visibleBias);

			for (Station station : allStations) {
				if (bounds.contains(station.getPosition())) {
					visible.add(station);
				} else {
					offScreen.add(station);
				}
			}

			visible.addAll(offScreen);
			return visible;
		}

		/**
		 * Runs on the UI thread, where applyChunk can safely touch the map.
		 */
		@Override
		protected void onProgressUpdate(List<MarkerItem>... values) {
			StationsOverlay owner = this.owner.get();
			if (owner != null) {
				owner.applyChunk(this, values[0]);
			}
		}

		/**
		 * AsyncTask skips onPostExecute for a cancelled task, so cleanup and listeners run only
		 * after a full pass.
		 */
		@Override
		protected void onPostExecute(Void result) {
			StationsOverlay owner = this.owner.get();
			if (owner != null) {
				owner.finishBitmapCreation(this);
			}
		}
	}

	/**
	 * bitmapCreator is cleared only if this task is still the current one, so a newer task's
	 * reference survives. Markers whose stations are not in this task's copied list are removed
	 * from all three maps and from the map view.
	 */
	private void finishBitmapCreation(BitmapCreatorTask source) {
		if (source == bitmapCreator) {
			bitmapCreator = null;
		}

		if (!source.isCancelled()) {
			// clean up markers that have no stations attached.
			Set<Station> newStations = new HashSet<Station>(source.stations);
			Set<Station> markersWithoutStations = CoreUtils.difference(markers.keySet(), newStations);
			Logger.logWarning(TAG, "bitmap creator done, remove " + markersWithoutStations.size() +
					" markers for stations that no longer exist from the map");
			for (Station station : markersWithoutStations) {
				MarkerState markerState = markers.get(station);
				markers.remove(station);
				markersById.remove(station.getId());
				stationsByMarker.remove(markerState.marker);

				if (markerListener != null) {
					markerListener.onMarkerRemoved(station, markerState.marker);
				}

				markerState.marker.remove();
				if (showDebugDots) {
					markerState.dotMarker.remove();
				}
			}

			if (markerListener != null) {
				markerListener.onRefreshFinished();
			}

			changeNotifier.notifyListeners();
		}
	}

	/**
	 * The field is cleared before cancel, so any chunk already queued for this task fails the
	 * source check in applyChunk.
	 */
	private void cancelBitmapCreation() {
		if (bitmapCreator != null) {
			Logger.logWarning(TAG, "bitmap creator cancelled");
			BitmapCreatorTask task = this.bitmapCreator;
			this.bitmapCreator = null;
			task.cancel(true);
		}
	}

	/**
	 * The listener receives a null station for each removed marker. Setting the maps to null makes
	 * the next createBitmaps create fresh ones.
	 */
	private void clearMarkers() {
		for (MarkerState markerState : CoreUtils.nullToEmptyMap(markers).values()) {
			if (markerListener != null) {
				markerListener.onMarkerRemoved(null, markerState.marker);
			}

			markerState.marker.remove();
			if (showDebugDots) {
				markerState.dotMarker.remove();
			}
		}
		this.markers = null;
		this.markersById = null;
		this.stationsByMarker = null;
	}

	/**
	 * One rendered marker, built on the background thread and consumed by applyChunk on the UI
	 * thread.
	 */
	private static class MarkerItem {
		public final Station station;
		public final BitmapDescriptor icon;
		public final boolean favorite;
		public final boolean secondaryHighlight;

		public final float anchorX;
		public final float anchorY;

		public MarkerItem(Station station, BitmapDescriptor icon, boolean favorite, boolean secondaryHighlight,
				float anchorX, float anchorY) {

			this.station = station;
			this.icon = icon;
			this.favorite = favorite;
			this.secondaryHighlight = secondaryHighlight;

			this.anchorX = anchorX;
			this.anchorY = anchorY;
		}
	}

	/**
	 * Mutable per-station record kept across rebuilds, so applyChunk updates an existing marker
	 * instead of adding a new one.
	 */
	private static class MarkerState {
		public final Marker marker;
		public final Marker dotMarker;
		public BitmapDescriptor markerIcon;
		public boolean favorite;
		public boolean primaryHighlight;

		public MarkerState(Marker marker, Marker dotMarker,
				BitmapDescriptor markerIcon, boolean favorite, boolean primaryHighlight) {
			this.marker = marker;
			this.dotMarker = dotMarker;
			this.markerIcon = markerIcon;
			this.favorite = favorite;
			this.primaryHighlight = primaryHighlight;
		}
	}

	/**
	 * The origin is stored as the first primary highlight.
	 */
	public Long getOriginId() {
		return firstHighlightId;
	}

	/**
	 * The destination is stored as the second primary highlight.
	 */
	public Long getDestinationId() {
		return secondHighlightId;
	}

	public boolean isCompact() {
		return compact;
	}

	/**
	 * Out-of-service stations get OOS. A mode other than BIKE or DOCK uses the bikes percent. For
	 * example, 0.8 maps to High, 0.75 to Medium and 0.1 to Low. A NaN percent fails every
	 * comparison and falls through to OOS.
	 */
	public static PinLevel getPinLevel(Station station, PinMode mode) {
		if (station.isInService()) {
			float percent = station.getBikesPercent();

			if (mode == PinMode.BIKE) {
				percent = station.getBikesPercent();
			} else if (mode == PinMode.DOCK) {
				percent = station.getDocksPercent();
			}

			if (percent > 0.75f) {
				return PinLevel.High;
			} else if (percent >= 0.15f && percent <= 0.75f) {
				return PinLevel.Medium;
			} else if (percent < 0.15f) {
				return PinLevel.Low;
			}
		}

		return PinLevel.OOS;
	}
}
