/*
 * Shows a bottom-sheet panel for the selected map point (current position, station, address,
 * direction step, sponsor pin, favorite place or generic POI) and relays user actions to a
 * listener. setItem picks a per-kind setter by runtime type. Each setter saves its own last-shown
 * key, clears every kind's key, restores its own, and rebuilds rows and text only when forced or
 * when that key differs. Reverse-geocoding results and sponsor logos arrive through weakly held
 * callbacks and are applied only if they still match the shown item. applyStyles must run before
 * any setter, because it creates the address request and image loader the setters use.
 */
package com.norvovio.core.stations.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.location.Address;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvovio.core.R;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.data.WLAddress;
import com.norvovio.core.directions.GoogleDirectionsSearch;
import com.norvovio.core.directions.SearchDirectionStep;
import com.norvovio.core.favoriteplaces.FavoritePlace;
import com.norvovio.core.favoriteplaces.FavoritePlaceManager;
import com.norvovio.core.favorites.data.FavoriteGroupsManager;
import com.norvovio.core.imagecache.ImageProvider;
import com.norvovio.core.map.CurrentPosition;
import com.norvovio.core.map.MapLayerHolder;
import com.norvovio.core.poi.model.Poi;
import com.norvovio.core.sponsors.SponsorDetailResolver;
import com.norvovio.core.sponsors.SponsorsManager;
import com.norvovio.core.sponsors.data.SponsorPin;
import com.norvovio.core.sponsors.data.json.SponsorDetail;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.stations.ui.BottomSheetHelper.SheetState;
import com.norvovio.core.ui.DialogStyles;
import com.norvovio.core.ui.shape.ProgressDrawable;
import com.norvovio.core.ui.view2.ItemView;
import com.norvovio.core.util.AddressUtils;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.FileUtils;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.PointOfInterest;
import com.norvovio.core.util.ViewUtils;
import com.norvovio.core.util.WLGeoUtils;
import com.norvovio.core.util.WeakRunnable;
import com.norvovio.core.widgets.MarkerIconCache;
import com.norvovio.core.widgets.WLTextView;
import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * The info window for any map marker. This view supports the {@link ItemView} interface.
 */
public class InfoWindow extends LinearLayout implements ItemView<PointOfInterest> {

	/**
	 * Callbacks raised by the fire* methods below; each fire method does nothing while no listener
	 * is set.
	 */
	public interface InfoWindowListener {
		void onOpened();

		void onClosed();

		void onRouteRequested();

		void onFavoriteToggled();

		void onShareRequested();

		void onSponsorTapped();

		void onExpanded();

		void onCollapsed();

	}

	/**
	 * Passes each loaded logo bitmap to applySponsorLogo with a null name, so the sponsor is
	 * recovered there from the logo URL given as id. The window is held weakly so a pending load
	 * does not keep a detached view alive; a result that arrives after collection is dropped.
	 */
	private static class LogoCallback implements FileUtils.BitmapCallback {
		private final WeakReference<InfoWindow> canvasProjectionHolderRef;

		public LogoCallback(InfoWindow canvasProjectionHolder) {
			canvasProjectionHolderRef = new WeakReference<>(canvasProjectionHolder);
		}

		@Override
		public void onBitmapLoaded(String id, Bitmap bmp) {
			InfoWindow canvasProjectionHolder = canvasProjectionHolderRef.get();
			if (canvasProjectionHolder != null) {
				canvasProjectionHolder.applySponsorLogo(null, id, bmp);
			}
		}
	}

	/**
	 * Forwards reverse-geocoding results to onAddressResolved through a weak reference; results
	 * that arrive after the window is collected are dropped.
	 */
	private static class AddressLookupCallback implements AddressUtils.AddressCallback {
		private final WeakReference<InfoWindow> canvasProjectionHolderRef;

		public AddressLookupCallback(InfoWindow canvasProjectionHolder) {
			canvasProjectionHolderRef = new WeakReference<>(canvasProjectionHolder);
		}

		@Override
		public void onAddressResult(int resultCode, LatLng position, Address address, long lineNo) {
			InfoWindow canvasProjectionHolder = canvasProjectionHolderRef.get();
			if (canvasProjectionHolder != null) {
				canvasProjectionHolder.onAddressResolved(resultCode, position, address, lineNo);
			}
		}
	}

	/**
	 * Deferred sponsor update that updateSponsor posts with a 200 ms delay; it applies the name
	 * and logo URL with no bitmap, which shows the placeholder text unless applySponsorLogo
	 * decides to skip.
	 */
	private static class WindowTask extends WeakRunnable {
		private final String name;
		private final String logoUrl;

		@Override
		public void run(Object target) {
			applyTo((InfoWindow) target);
		}

		public WindowTask(InfoWindow canvasProjectionHolder, String name, String logoUrl) {
			super(canvasProjectionHolder);
			this.name = name;
			this.logoUrl = logoUrl;
		}

		public void applyTo(InfoWindow canvasProjectionHolder) {
			canvasProjectionHolder.applySponsorLogo(name, logoUrl, null);
		}
	}

	/**
	 * Caps the sponsor row at 20% of the screen size reported by ViewUtils, or at the dimension
	 * resource if that is smaller. For example, a screen size of 1920 gives 384, and with a
	 * resource of 300 the result is 300.
	 */
	public static float computeSponsorHeight(Context context) {
		float screenSize = ViewUtils.getScreenSize(context);
		float exactSize = 0.20f * screenSize;
		return Math.min(exactSize, DialogStyles.defaultStyle.getResources(context)
				.getDimension(R.dimen.info_window_sponsor_height));
	}

	/**
	 * computes the heights for this view
	 * 
	 * @param sizes
	 *            , assume {@code int[2]} , returns values in {@link BottomSheetHelper.SheetState#SHOWING} and {@link BottomSheetHelper.SheetState#OPEN} format respectively
	 */
	public static void computeSheetHeights(Context context, PointOfInterest item, SponsorsManager sponsorRepository, int[] sizes) {
		// Sums header, toolbar and sponsor heights by item type. The SHOWING height is the header
		// alone for every known type; unknown types get 0 for both. Example: header 72, toolbar
		// 56, sponsor 120 on a sponsored station gives {72, 248}, or {72, 128} without a sponsor.
		Resources r = DialogStyles.defaultStyle.getResources(context);
		float openHeight = 0;
		float headerHeight = r.getDimension(R.dimen.info_window_header_height);
		float showingHeight = headerHeight;
		float toolbarHeight = r.getDimension(R.dimen.info_window_toolbar_height);
		float sponsorHeight = computeSponsorHeight(context);
		if (item instanceof CurrentPosition) {
			openHeight = headerHeight + toolbarHeight;
		} else if (item instanceof Station) {
			Station station = (Station) item;
			// Sponsor space is added only when the repository knows this station's terminal name.
			boolean hasSponsor = sponsorRepository.hasStation(station.getTerminalName());
			openHeight = headerHeight + toolbarHeight + (hasSponsor ? sponsorHeight : 0f);
		} else if (item instanceof WLAddress) {
			openHeight = headerHeight + toolbarHeight;
		} else if (item instanceof SearchDirectionStep) {
			openHeight = headerHeight;
		} else if (item instanceof SponsorPin) {
			openHeight = headerHeight + sponsorHeight;
		} else if (item instanceof FavoritePlace) {
			openHeight = headerHeight + toolbarHeight;
		} else if (item instanceof Poi) {
				openHeight = headerHeight + toolbarHeight;
		} else {
			showingHeight = 0;
		}
		// The int casts truncate, so fractional pixel sizes are dropped.
		sizes[0] = (int) showingHeight;
		sizes[1] = (int) openHeight;
	}

	/**
	 * View references used throughout without null checks; they must be bound before applyStyles
	 * or any setter runs.
	 */
	LinearLayout headerContainer;

	TextView line1Text;

	WLTextView line2Text;

	TextView rentButton;

	View poiAddressRow;

	View poiAddressDivider;

	TextView poiAddressText;

	TextView headerSubtitleText;

	View primaryRow;

	View serviceRow;

	View bikesRing;

	TextView bikesCountText;

	View serviceStatusRow;

	View docksRing;

	TextView docksCountText;

	View favoriteButton;

	ProgressBar favoriteProgress;

	ImageView favoriteIcon;

	TextView favoriteLabel;

	View routeRow;

	ImageView walkIcon;

	TextView walkLabel;

	ImageView bikesIcon;

	TextView bikesLabel;

	ImageView docksIcon;

	TextView docksLabel;

	ImageView rentIcon;

	TextView rentLabel;

	View detailsContainer;

	View addressRow;

	View favoriteRow;

	View extraRow;

	View sponsorRow;

	ImageView sponsorLogo;

	TextView sponsorPlaceholderText;

	/**
	 * addressHelper, sponsorRepository and geoUtils are not assigned by the constructor, so they
	 * must be set before applyStyles and the setters dereference them.
	 */
	FavoriteGroupsManager favoriteGroupsManager;

	FavoritePlaceManager favoritePlaces;

	AddressUtils addressHelper;

	ImageProvider settings;

	SponsorsManager sponsorRepository;

	WLGeoUtils geoUtils;

	private float lineSizeDefault;

	private float lineSizeMin;

	/**
	 * Read once in the constructor. When false, the ring drawables are never created, so every use
	 * of them is guarded by this flag.
	 */
	private boolean showRings = true;

	private ProgressDrawable bikesRingDrawable;

	private ProgressDrawable docksRingDrawable;

	/**
	 * Per-kind keys of the last shown item. Setters compare the incoming item against them to
	 * decide whether to rebuild, and onAddressResolved compares geocoding results against them to
	 * drop stale answers.
	 */
	private LatLng currentPositionLatLng;

	private LatLng stationPosition;

	private LatLng addressPosition;

	private LatLng poiPosition;

	private LatLng directionsPosition;

	private LatLng stepPosition;

	private SponsorPin sponsorPin;

	/**
	 * Sponsor of the shown station, plus whether its logo was last applied under the same name.
	 * updateSponsor applies the logo immediately only when the name is unchanged and this flag is
	 * set; otherwise it defers.
	 */
	private SponsorDetail stationSponsor;

	private boolean stationSponsorMatched;

	private boolean sponsorNameMatched;

	private InfoWindowListener listener;

	private Long favoritePlaceId;

	private SheetState stationMode;

	/**
	 * Created in applyStyles. The second argument of updateRequest selects which header line the
	 * result fills, as handled in onAddressResolved.
	 */
	private AddressUtils.AddressRequest addressLookup;

	private FileUtils.BitmapLoader imageLoader;

	private MapLayerHolder.MapLayerTarget mapLayerTarget;

	private BottomSheetHelper bottomSheetHelper;

	/**
	 * Reads configuration and resources only. View wiring and the address and image helpers are
	 * set up later, in applyStyles.
	 */
	public InfoWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
		final Resources r = DialogStyles.defaultStyle.getResources(getContext());
		CoreApplication cApp = CoreUtils.getCoreApplication(getContext());
		showRings = cApp.getAppHooks().areRingsEnabled();
		favoriteGroupsManager = cApp.getFavoriteGroupsManager();
		favoritePlaces = cApp.getFavoritePlacesConfig();
		settings = cApp.getCoreDatabase();
		lineSizeDefault = r.getDimension(R.dimen.info_window_line2_default_size);
		lineSizeMin = r.getDimension(R.dimen.info_window_line2_showing_min_size);
		mapLayerTarget = new MapLayerHolder.MapLayerTarget() {

		};
		// Both rings use the ring-width dimension as their inner inset.
		if (showRings) {
			final float inset = r.getDimension(R.dimen.bikes_docks_ring_width);
			bikesRingDrawable = new ProgressDrawable();
			bikesRingDrawable.setInnerInset(inset);
			docksRingDrawable = new ProgressDrawable();
			docksRingDrawable.setInnerInset(inset);
		}
	}

	/**
	 * One-time setup after the views are bound. It creates the address request and bitmap loader
	 * with weakly held callbacks, installs the ring drawables, tints the action icons and labels
	 * with the primary color, and sizes the sponsor row and logo.
	 */
	void applyStyles() {

		Context context = getContext();
		final Resources r = DialogStyles.defaultStyle.getResources(context);
		line2Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, lineSizeDefault);
		line2Text.setAddEllipsis(false);
		// The application context is cast to CoreApplication, which throws if the app's
		// Application class is of another type.
		addressLookup = addressHelper.createRequest((CoreApplication) getContext().getApplicationContext(), new AddressLookupCallback(this));
		imageLoader = new FileUtils.BitmapLoader(settings,new LogoCallback(this));

		if (showRings) {
			bikesRing.setBackgroundDrawable(bikesRingDrawable);
			docksRing.setBackgroundDrawable(docksRingDrawable);
		}

		final int primaryColor = r.getColor(R.color.info_window_primary_color);
		favoriteIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		favoriteLabel.setTextColor(primaryColor);
		walkIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		walkLabel.setTextColor(primaryColor);
		bikesIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		bikesLabel.setTextColor(primaryColor);
		docksIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		docksLabel.setTextColor(primaryColor);
		rentIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		rentLabel.setTextColor(primaryColor);
		final float sponsorHeight = computeSponsorHeight(context);
		// the sponsor logo keeps a 16:9 aspect ratio
		ViewUtils.setHeight(sponsorRow, (int) (sponsorHeight));
		// Width is height × 16 / 9; for example, a height of 180 gives a width of 320.
		ViewUtils.setWidth(sponsorLogo, (int) ((sponsorHeight / 9f) * 16f));
		ViewUtils.setHeight(sponsorLogo, (int) sponsorHeight);
	}

	public View getBottomSheetHeader() {
		return headerContainer;
	}

	public void setBottomSheetHelper(BottomSheetHelper helper) {
		this.bottomSheetHelper = helper;
	}

	public void setInfoWindowListener(InfoWindowListener listener) {
		this.listener = listener;
	}

	/**
	 * Each fire* method forwards to the listener only when one has been set.
	 */
	void fireOpened() {
		if (listener != null) {
			listener.onOpened();
		}
	}

	void fireClosed() {
		if (listener != null) {
			listener.onClosed();
		}
	}

	void fireRouteRequested() {
		if (listener != null) {
			listener.onRouteRequested();
		}
	}

	void fireFavoriteToggled() {
		if (listener != null) {
			listener.onFavoriteToggled();
		}
	}

	void fireShareRequested() {
		if (listener != null) {
			listener.onShareRequested();
		}
	}

	void fireSponsorTapped() {
		if (listener != null) {
			listener.onSponsorTapped();
		}

	}

	void fireExpanded() {
		if (listener != null) {
			listener.onExpanded();
		}
	}

	void fireCollapsed() {
		if (listener != null) {
			listener.onCollapsed();
		}
	}

	@Override
	public void setItem(PointOfInterest item) {
		setItem(item, false);
	}

	/**
	 * The first matching type wins. Null or any other type leaves the window unchanged.
	 */
	public void setItem(PointOfInterest item, boolean force) {
		if (item instanceof CurrentPosition) {
			setCurrentPosition((CurrentPosition) item, force);
		} else if (item instanceof Station) {
			setStation((Station) item, force);
		} else if (item instanceof WLAddress) {
			setAddress((WLAddress) item, force);
		} else if (item instanceof SearchDirectionStep) {
			setSearchDirectionStep((SearchDirectionStep) item, force);
		} else if (item instanceof SponsorPin) {
			setSponsorPin((SponsorPin) item, force);
		} else if (item instanceof FavoritePlace) {
			setFavoritePlace((FavoritePlace) item, force);
		} else if (item instanceof Poi) {
			setPoi((Poi) item, force);
		}
	}

	/**
	 * Clears every kind's key and the pending logo, then restores this kind's key, so repeating
	 * the same position only refreshes the header.
	 */
	public void setCurrentPosition(CurrentPosition item, boolean force) {
		LatLng pos = currentPositionLatLng;
		resetState();
		currentPositionLatLng = pos;
		LatLng latLng = item.getPosition();
		refreshHeader();
		if (force || latLng == null || !CoreUtils.equalsNullSafe(latLng, currentPositionLatLng)) {

			currentPositionLatLng = item.getPosition();
			setLine1(item.getName());
			addressLookup.updateRequest(currentPositionLatLng, 2L);

			hideAllRows();
			ViewUtils.setVisible(primaryRow, true);
			ViewUtils.setVisible(routeRow, true);
			ViewUtils.setVisible(detailsContainer, true);

		}

	}

	public void setStation(Station item, boolean force) {

		Locale locale = DialogStyles.defaultStyle.getResources(getContext()).getConfiguration().locale;
		// Keeps this kind's key, sponsor and match flag across clearPositions, so the comparisons
		// below still see the previous station.
		LatLng pos = stationPosition;
		SponsorDetail sponsor = stationSponsor;
		boolean matched = stationSponsorMatched;
		clearPositions();
		stationPosition = pos;
		stationSponsor = sponsor;
		stationSponsorMatched = matched;

		SheetState oldStationMode = stationMode;
		// bottomSheetHelper is dereferenced here without a check, so it must be set before any
		// station is shown.
		SheetState newStationMode = bottomSheetHelper.getMode();
		boolean pChanged = force || !CoreUtils.equalsNullSafe(stationPosition, item.getPosition());
		boolean sChanged = force || newStationMode != oldStationMode;
		stationMode = newStationMode;
		boolean inMapLayerMode = MapLayerHolder.defaultLayer.isEnabled();
		stationPosition = pChanged ? item.getPosition() : stationPosition;
		if (pChanged) {
			Logger.logInfo("InfoWindow", "setStation a new station, set everything");
		} else if (sChanged) {
			Logger.logInfo("InfoWindow", "setStation a new mode, adjust station's line2");
		}
		refreshHeader();
		if (pChanged) {

			boolean isOutOfService = item.isOutOfService();
			boolean isInService = item.isInService();
			setLine1(item.getName());
			hideAllRows();
			if(inMapLayerMode) {
				ViewUtils.setVisible(rentButton, true);
				MapLayerHolder.defaultLayer.setTarget(mapLayerTarget);
			} else {
				showPoiAddress(item);
			}
			ViewUtils.setVisible(primaryRow, true);
			// The service rows appear only when the station reports being in service or out of
			// service; if neither flag is set they stay hidden.
			ViewUtils.setVisible(serviceRow, isInService || isOutOfService);
			ViewUtils.setVisible(serviceStatusRow, isInService || isOutOfService);
			ViewUtils.setVisible(routeRow, true);
			ViewUtils.setVisible(detailsContainer, true);
			int bikes = item.getBikesAvailable();
			float bikesPercent = item.getBikesPercent();
			int docks = item.getDocksAvailable();
			float docksPercent = item.getDocksPercent();
			// Counts are formatted with the resources' locale, so the digits follow the app's
			// configured language.
			bikesCountText.setText(String.format(locale, "%d", bikes));
			docksCountText.setText(String.format(locale, "%d", docks));
			if (showRings) {
				bikesRingDrawable.setProgress(bikesPercent);
				docksRingDrawable.setProgress(docksPercent);
				updateRingColors();
			}
			// A sync in progress shows the syncing label with a spinner and disables the button.
			boolean sync = favoriteGroupsManager.isSyncInProgress();
			boolean faved = favoriteGroupsManager.isStationInFavorites(item.getId());
			updateFavoriteButton(sync, faved);
			stationSponsor = sponsorRepository.getStationDetail(item
					.getTerminalName());
			// oldName and matched come from before clearPositions, letting updateSponsor show the
			// logo at once when the same sponsor is shown again. When there is no detail, the
			// sponsor row stays hidden by hideAllRows.
			if (stationSponsor != null) {
				String oldName = sponsor == null ? null
						: sponsor.getName();
				updateSponsor(stationSponsor.getName(),
						stationSponsor.getLogoUrl(), oldName, matched);
			}
		}

		if (pChanged || sChanged) {
			if (SheetState.OPEN == newStationMode) {

				addressLookup.updateRequest(item.getPosition(),
						2L);
			} else {
				if(inMapLayerMode) {
					setLine2(CoreUtils.describeStationNearby(getContext(),
							geoUtils, item));
				} else {
					setLine2(CoreUtils.describeStation(getContext(),
							item));
				}

			}
		}

	}

	public void setAddress(WLAddress item, boolean force) {
		LatLng pos = addressPosition;
		resetState();
		addressLookup.reset();
		addressPosition = pos;
		refreshHeader();
		if (force
				|| !CoreUtils.equalsNullSafe(item.getPosition(), addressPosition)) {
			addressPosition = item.getPosition();
			hideAllRows();
			ViewUtils.setVisible(primaryRow, true);
			ViewUtils.setVisible(routeRow, true);
			ViewUtils.setVisible(detailsContainer, true);
			ViewUtils.setVisible(addressRow, true);
			setLine1(WLAddress.getTitle(getContext(), item));
			setLine2(WLAddress.getSubTitle(getContext(), item));
			showPoiAddress(item);
			// The button shows the syncing state while favorite places are enabled but not yet
			// loaded. An address here is always presented as not yet a favorite.
			updateFavoriteButton(favoritePlaces.isEnabled()
					&& !favoritePlaces.isLoaded(), false);

		}

	}

	public void setSearchDirectionStep(SearchDirectionStep item, boolean force) {
		LatLng pos = stepPosition;
		resetState();
		stepPosition = pos;
		refreshHeader();
		// Unlike the other setters, this compares with equals on the item's position, so a step
		// must have a non-null position.
		if (force || !item.getPosition().equals(stepPosition)) {

			stepPosition = item.getPosition();
			boolean isWayPoint = SearchDirectionStep.SearchDirectionStepType.END == item
					.getStepType();
			boolean isWarning = SearchDirectionStep.SearchDirectionStepType.WARNING == item
					.getStepType();

			if (!isWayPoint && !isWarning) {

				GoogleDirectionsSearch ds = geoUtils.getDirectionsSearch();
				Context context = getContext();
				CharSequence time = ds.formatDuration(item);
				CharSequence dist = ds.formatDistance(context, item);
				String timeDist = getContext().getString(
						R.string.map_directions_step_time_and_distance, time,
						dist);
				// explicitly start the line1 lookup
				addressLookup.updateRequest(item.getPosition(), 1L);
				setLine2(timeDist);
			} else {
				// explicitly start the line1 and line2 lookup
				addressLookup.updateRequest(item.getPosition(), 3L);
			}
			// Every row is hidden, so a rebuilt step shows only the header.
			hideAllRows();
		}

	}

	/**
	 * Keeps the previous pin and its match flag across clearPositions. The pin itself serves as
	 * the key and is compared by position, and a missing previous pin always rebuilds.
	 */
	public void setSponsorPin(SponsorPin item, boolean force) {
		SponsorPin pin = sponsorPin;
		boolean matched = sponsorNameMatched;
		clearPositions();
		sponsorPin = pin;
		sponsorNameMatched = matched;

		refreshHeader();
		if (force
				|| sponsorPin == null
				|| !CoreUtils.equalsNullSafe(item.getPosition(),
						sponsorPin.getPosition())) {
			sponsorPin = item;
			hideAllRows();
			SponsorDetail detail = SponsorDetailResolver.resolve(getContext(), sponsorPin);
			String displayName = detail == null ? null : detail.getName();
			String address = detail == null ? null : detail.getAddress();
			String logoUrl = detail == null ? null : detail.getLogoUrl();

			setLine1(displayName);
			setLine2(address);
			if (CoreUtils.isNullOrEmpty(address)) {
				addressLookup.updateRequest(sponsorPin.getPosition(),
						2L);
			}
			showPoiAddress(item);
			// The previous pin's name and match flag let updateSponsor choose between showing the
			// logo at once and deferring it.
			String piName = pin == null ? null : pin.getName();
			updateSponsor(displayName, logoUrl, piName, matched);
		}

	}

	/**
	 * Keyed by id rather than position; a missing saved id always rebuilds.
	 */
	public void setFavoritePlace(FavoritePlace item, boolean force) {
		Long pos = favoritePlaceId;
		resetState();
		favoritePlaceId = pos;
		refreshHeader();
		if (force || favoritePlaceId == null || !favoritePlaceId.equals(item.getId())) {
			favoritePlaceId = item.getId();
			hideAllRows();
			setLine1(item.getName());
			setLine2(item.getAddress());
			showPoiAddress(item);
			ViewUtils.setVisible(primaryRow, true);
			ViewUtils.setVisible(routeRow, true);
			ViewUtils.setVisible(detailsContainer, true);
			ViewUtils.setVisible(favoriteRow, true);
			// Presented as a favorite, with no sync in progress.
			updateFavoriteButton(false, true);
		}

	}

	public void setPoi(Poi item, boolean force) {
		LatLng pos = poiPosition;
		resetState();
		poiPosition = pos;
		refreshHeader();
		// Keyed by position; a rebuild shows the name, address and formatted address row.
		if (force || !CoreUtils.equalsNullSafe(item.getPosition(), poiPosition)) {
			poiPosition = item.getPosition();
			hideAllRows();

			ViewUtils.setVisible(primaryRow, true);
			ViewUtils.setVisible(routeRow, true);
			ViewUtils.setVisible(detailsContainer, true);
			setLine1(item.getName());
			setLine2(item.getAddress());
			showPoiAddress(item);
		}

	}


	/**
	 * clearPositions plus load(null) on the image loader. The loader is created in applyStyles, so
	 * every setter that calls this needs applyStyles to have run first.
	 */
	public void resetState() {
		clearPositions();
		imageLoader.load(null);
	}

	/**
	 * After this, any setter rebuilds unless it restored its own key beforehand. Both sponsor
	 * match flags are cleared too.
	 */
	public void clearPositions() {
		currentPositionLatLng = null;
		stationPosition = null;
		stationSponsor = null;
		stationSponsorMatched = false;
		addressPosition = null;
		poiPosition = null;
		directionsPosition = null;
		stepPosition = null;
		sponsorPin = null;
		sponsorNameMatched = false;
		favoritePlaceId = null;
	}

	private void setLine1(String text) {
		line1Text.setText(text);
	}

	/**
	 * Newlines become spaces so multi-line addresses fit on one marquee line, and null passes
	 * through. For example, "12 Main St\nTown" becomes "12 Main St Town".
	 */
	private void setLine2(String text) {
		String replaced = text == null ? null : text.replace('\n', ' ');
		line2Text.setText(replaced);

	}

	/**
	 * setup the header colors, line sizes and marquee based on the current sheet mode
	 */
	public void refreshHeader() {
		// Without a helper, mode is null and the height bounds are the int minimum and maximum.
		// The header then gets the showing colors, the line sizes are left unchanged, and the
		// marquee is off.
		SheetState mode = bottomSheetHelper == null ? null : bottomSheetHelper
				.getMode();
		SheetState preAnimationMode = bottomSheetHelper == null ? null
				: bottomSheetHelper.getPreAnimationMode();
		boolean animating = bottomSheetHelper == null ? false : bottomSheetHelper.isAnimating();
		boolean dragging = bottomSheetHelper == null ? false : bottomSheetHelper.isDragging();
		int minHeight = bottomSheetHelper == null ? Integer.MIN_VALUE
				: bottomSheetHelper.getMinHeight();
		int maxHeight = bottomSheetHelper == null ? Integer.MAX_VALUE
				: bottomSheetHelper.getMaxHeight();
		Logger.logInfo(
				"InfoWindow",
				String.format("header mode=%s preAnimatingMode=%s animating=%b dragging=%b minHeight=%d maxHeight=%d", mode, preAnimationMode, animating, dragging,
						minHeight, maxHeight));
		updateHeaderColors(mode, preAnimationMode, animating);
		updateLineSizes(mode);
		updateMarquee(mode, animating, dragging, minHeight, maxHeight);

	}

	
	
	/**
	 * Open colors apply in OPEN mode and also while animating away from OPEN to SHOWING or HIDDEN,
	 * so the header keeps its open look until the animation ends. Example: preMode OPEN, mode
	 * SHOWING and animating true give open colors; once animating is false, the showing colors
	 * apply.
	 */
	private void updateHeaderColors(SheetState mode, SheetState preMode,
			boolean isAnimating) {
		boolean openedStart = SheetState.OPEN == preMode
					&& SheetState.SHOWING == mode && isAnimating;
		boolean closedStart = SheetState.OPEN == preMode
				&& SheetState.HIDDEN == mode && isAnimating;
		boolean isFinal = SheetState.OPEN == mode;
		boolean isOpen = openedStart || closedStart || isFinal;
		Logger.logInfo("InfoWindow",
				String.format("headerColors open=%b", isOpen));
		int line1ColorId = isOpen ? R.color.info_window_open_line1_text_color
				: R.color.info_window_showing_line1_text_color;
		int line2ColorId = isOpen ? R.color.info_window_open_line2_text_color
				: R.color.info_window_showing_line2_text_color;
		int headerBgColorId = isOpen ? R.color.info_window_open_background_color
				: R.color.info_window_showing_background_color;
		int headerSubTitleColorId = isOpen ? R.color.info_window_open_line2_text_color
				: R.color.info_window_showing_line2_text_color;
		int poiAddressColorId = isOpen ? R.color.info_window_open_line1_text_color
				: R.color.info_window_showing_line1_text_color;
		Resources r = DialogStyles.defaultStyle.getResources(getContext());
		headerContainer.setBackgroundColor(r.getColor(headerBgColorId));
		line1Text.setTextColor(r.getColor(line1ColorId));
		line2Text.setTextColor(r.getColor(line2ColorId));
		headerSubtitleText.setTextColor(r.getColor(headerSubTitleColorId));
		poiAddressText.setTextColor(r.getColor(poiAddressColorId));
		
	}

	private void updateLineSizes(SheetState mode) {
		if (SheetState.SHOWING == mode) {
			line2Text.setMinTextSize(lineSizeMin);
			line2Text.setMaxTextSize(lineSizeDefault);
		} else if (SheetState.OPEN == mode) {
			line2Text.setMinTextSize(lineSizeDefault);
			line2Text.setMaxTextSize(lineSizeDefault);
		}
	}

	void updateMarquee(SheetState mode, boolean isAnimating, boolean isDragging, int minHeight, int maxHeight) {
		boolean expandedShowing = SheetState.OPEN == mode
				|| (minHeight == maxHeight);
		boolean enableMarquee = !isDragging && !isAnimating
				&& expandedShowing;
		TextUtils.TruncateAt ellipsis = expandedShowing ? TextUtils.TruncateAt.MARQUEE
				: null;
		line1Text.setSelected(enableMarquee);
		line2Text.setEllipsize(ellipsis);
		line2Text.setSelected(enableMarquee);
	}

	private void updateRingColors() {
		MarkerIconCache markers = CoreUtils.getCoreApplication(getContext())
				.getWidgetsConfig();
		int bikesColor = markers.getIconWidth();
		bikesRingDrawable.setColorFilter(bikesColor, PorterDuff.Mode.SRC_IN);
		int docksColor = markers.getIconHeight();
		docksRingDrawable.setColorFilter(docksColor, PorterDuff.Mode.SRC_IN);
	}

	private void setRentBikeButtonStyleEnabled(boolean enabled) {
		int colorId = enabled ? R.color.primary_light_text_color
				: R.color.primary_dark_text_color;
		int backgroundId = enabled ? R.drawable.primary_button_selector
				: R.drawable.primary_disabled_button_selector;
		Resources r = DialogStyles.defaultStyle.getResources(getContext());
		rentButton.setTextColor(r.getColor(colorId));
		rentButton.setBackgroundResource(backgroundId);
	}

	/**
	 * Also reveals the address row and divider that hideAllRows turned off, so it must be called
	 * after hideAllRows.
	 */
	private void showPoiAddress(PointOfInterest pOI) {
		poiAddressText.setText(geoUtils.formatAddress(getContext(), pOI));
		ViewUtils.setVisible(poiAddressRow, true);
		ViewUtils.setVisible(poiAddressDivider, true);
	}

	/**
	 * Label priority is syncing, then remove, then add. The icon follows isFave even while
	 * syncing, and the button cannot be clicked during a sync.
	 */
	private void updateFavoriteButton(boolean sync, boolean isFave) {
		ViewUtils.setVisible(favoriteButton, true);

		int labelId = sync ? R.string.info_window_syncing_fav_lbl
				: isFave ? R.string.info_window_remove_lbl : R.string.info_window_add_to_fav_lbl;

		ViewUtils.setVisible(favoriteProgress, sync);
		int iconId = isFave ? R.drawable.misc_favorite_selected : R.drawable.misc_favorite_unselected;
		favoriteIcon.setImageDrawable(DialogStyles.defaultStyle.getResources(getContext()).getDrawable(iconId));
		favoriteLabel.setText(labelId);
		favoriteButton.setClickable(!sync);
	}

	/**
	 * Hides the logo and placeholder first. It then applies the logo at once when the name equals
	 * oldName and the previous application matched; otherwise it posts a WindowTask to run after
	 * 200 ms. The bitmap load starts in both cases, and LogoCallback later delivers the bitmap.
	 */
	private void updateSponsor(String name, String logoSrc, String oldName, boolean oldMatched) {
		boolean hasSponsor = name != null;
		ViewUtils.setVisible(sponsorRow, hasSponsor);
		ViewUtils.setVisible(sponsorLogo, false);
		sponsorLogo.setImageBitmap(null);
		ViewUtils.setVisible(sponsorPlaceholderText, false);
		boolean nameMatches = CoreUtils.equalsNullSafe(name, oldName);
		boolean useDeferred = !nameMatches || !oldMatched;
		if (!useDeferred) {
			applySponsorLogo(name, logoSrc, null);
		} else {
			org.androidannotations.api.UiThreadExecutor.runTask("", new WindowTask(this, name, logoSrc), 200);
		}
		imageLoader.load(logoSrc);

	}

	/**
	 * Baseline for every rebuild; each setter then turns on only its own rows. The header lines
	 * are left untouched.
	 */
	private void hideAllRows() {
		ViewUtils.setVisible(rentButton, false);
		ViewUtils.setVisible(poiAddressRow, false);
		ViewUtils.setVisible(poiAddressDivider, false);
		ViewUtils.setVisible(primaryRow, false);
		ViewUtils.setVisible(serviceRow,false);
		ViewUtils.setVisible(serviceStatusRow, false);
		ViewUtils.setVisible(favoriteButton, false);
		ViewUtils.setVisible(routeRow, false);
		ViewUtils.setVisible(detailsContainer, false);
		ViewUtils.setVisible(addressRow, false);
		ViewUtils.setVisible(favoriteRow, false);
		ViewUtils.setVisible(extraRow, false);
		ViewUtils.setVisible(sponsorRow, false);
	}

	public void onAddressResolved(int resultCode, LatLng position,
			Address address, long lineNo) {
		boolean isOpen = bottomSheetHelper != null
				&& SheetState.OPEN == bottomSheetHelper.getMode();
		boolean match1 = CoreUtils.equalsNullSafe(stationPosition,
				position);
		boolean match2 = CoreUtils.equalsNullSafe(currentPositionLatLng,
				position);
		boolean match3 = CoreUtils.equalsNullSafe(directionsPosition, position);
		boolean match4 = CoreUtils.equalsNullSafe(stepPosition, position);
		boolean match5 = sponsorPin != null
				&& CoreUtils.equalsNullSafe(sponsorPin.getPosition(),
						position);

		boolean lookupMatches = match1 || match2 || match3 || match4 || match5;

		// a station's address is only shown while the sheet is open
		if (lookupMatches && (!match1 || isOpen)) {
			String prefix = null;
			// Codes 0, 2 and 3 select the fetching, no-connection and error prefixes; any other
			// code adds no prefix.
			switch (resultCode) {
			case 0: {
				prefix = getContext().getString(
						R.string.station_address_fetching);
				break;
			}
			case 2: {
				prefix = getContext().getString(
						R.string.station_address_no_internet);
				break;
			}
			case 3: {
				prefix = getContext().getString(
						R.string.station_address_fetch_error);
				break;
			}
			default:
				break;
			}

			if (lineNo == 1L) {
				setLine1(CoreUtils.withPrefix(prefix, AddressUtils.getAllAddressLines(address)));
			} else if (lineNo == 2L) {
				setLine2(CoreUtils.withPrefix(prefix, AddressUtils.getAllAddressLines(address)));
			} else if (lineNo == 3L) {
				String addressLine1 = AddressUtils.getFirstAddressLine(address);
				setLine1(CoreUtils.withPrefix(prefix, addressLine1));
				String remainder = AddressUtils.getAddressLinesFromSecond(address);
				setLine2(remainder);
			}

		}
	}

	/**
	 * Reached with a name and URL but no bitmap (directly or through WindowTask), or with no name
	 * and a bitmap keyed by URL (through LogoCallback). A named call is skipped when the name
	 * matches neither current sponsor or a logo is already visible. Any call whose non-null URL
	 * belongs to neither sponsor is ignored, so late results for a previous item do nothing.
	 */
	private void applySponsorLogo(String name, String logoUrl,
			Bitmap window) {
		Context context = getContext();
		String stationSponsorName = stationSponsor == null ? null
				: stationSponsor.getName();
		String stationSponsorUrl = stationSponsor == null ? null
				: stationSponsor.getLogoUrl();
		SponsorDetail pinDetail = SponsorDetailResolver.resolve(context,
				sponsorPin);
		String pinName = pinDetail == null ? null : pinDetail.getName();
		String pinLogoUrl = pinDetail == null ? null : pinDetail.getLogoUrl();
		boolean nameNotChanged = name == null
				|| CoreUtils.equalsNullSafe(name, stationSponsorName)
				|| CoreUtils.equalsNullSafe(name, pinName);
		boolean logoIsSet = name != null
				&& sponsorLogo.getVisibility() == ImageView.VISIBLE;
		boolean skipping = !nameNotChanged || logoIsSet;

		if (!skipping) {
			boolean applyingToStation = CoreUtils.equalsNullSafe(
					logoUrl, stationSponsorUrl);
			boolean applyingToPin = CoreUtils.equalsNullSafe(logoUrl,
					pinLogoUrl);

			boolean proceeding = logoUrl == null || applyingToStation
					|| applyingToPin;
			if (proceeding) {
				// The match flags record whether the name equals the current sponsor names; a
				// bitmap call, whose name is null, clears both.
				stationSponsorMatched = name == null ? false : CoreUtils
						.equalsNullSafe(name, stationSponsorName);
				sponsorNameMatched = name == null ? false : CoreUtils
						.equalsNullSafe(name, pinName);
				// A bitmap call recovers its name from whichever sponsor owns the URL, so the
				// placeholder can still name it if the bitmap is null.
				if (name == null && applyingToStation) {
					name = stationSponsorName;
				} else if (name == null && applyingToPin) {
					name = pinName;
				}
				ViewUtils.setVisible(sponsorRow, true);
				ViewUtils.setVisible(sponsorLogo, window != null);
				sponsorLogo.setImageBitmap(window);
				ViewUtils.setVisible(sponsorPlaceholderText, window == null);
				// Station wording is used when the URL belongs to the station sponsor, and pin
				// wording otherwise.
				int placeHolderLblFormatId = applyingToStation ? R.string.SPONSORED_STATION_LBL_NO_LOGO_PLACEHOLDER
						: R.string.SPONSORED_PIN_LBL_NO_LOGO_PLACEHOLDER;
				String placeholder = null;
				if (window == null) {
					placeholder = context.getString(placeHolderLblFormatId,
							name);
				}
				sponsorPlaceholderText.setText(placeholder);

			}
		}
	}



}
