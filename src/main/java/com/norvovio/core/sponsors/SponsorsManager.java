/*
 * Loads two remote JSON resources through CachedJsonResource, one of sponsored stations and one of
 * sponsor pin types and points, and turns each parsed file into an in-memory structure in its
 * transform override. Stations become a map keyed by terminal name, which hasStation and
 * getStationDetail query. Pins become SponsorPinData built from validated types, points merged
 * with their type's details, and icons downloaded for every kept type. refresh fetches both
 * caches, but only the pins cache reports changes. initCaches and the application field must be
 * set, as SponsorsManagerSingleton does, before other calls.
 */
package com.norvovio.core.sponsors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.norvovio.core.R;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.cache.CachedJsonResource;
import com.norvovio.core.imagecache.ImageProvider;
import com.norvovio.core.sponsors.data.SponsorIcons;
import com.norvovio.core.sponsors.data.SponsorPin;
import com.norvovio.core.sponsors.data.SponsorPinData;
import com.norvovio.core.sponsors.data.json.SponsorDetail;
import com.norvovio.core.sponsors.data.json.SponsorPinPoint;
import com.norvovio.core.sponsors.data.json.SponsorPinType;
import com.norvovio.core.sponsors.data.json.SponsoredPins;
import com.norvovio.core.sponsors.data.json.SponsoredStation;
import com.norvovio.core.sponsors.data.json.SponsoredStations;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.OnChangeListener;
import com.norvovio.core.util.ViewUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SponsorsManager {

	private static final String TAG = "SponsorsManager";

	/**
	 * Set by SponsorsManagerSingleton.initContext and left null when the context given is not a
	 * CoreApplication; both caches read it for their context and URL.
	 */
	CoreApplication application;

	/**
	 * Both caches stay null until initCaches runs, so every public method depends on it having
	 * been called first.
	 */
	private StationsCache stationsCache;
	private PinsCache pinsCache;

	public static SponsorsManager getInstance(Context context) {
		return SponsorsManagerSingleton.getSingleton(context);
	}

	void initCaches() {
		stationsCache = new StationsCache();
		pinsCache = new PinsCache();
	}

	/**
	 * Only the pins cache is wired, so a change in sponsored stations never reaches this listener;
	 * the listener receives this manager rather than the cache's value.
	 */
	public void setOnChangeListener(final OnChangeListener<SponsorsManager> listener) {
		pinsCache.setOnChangeListener(new OnChangeListener() {

			@Override
			public void onChange(Object obj) {
				listener.onChange(SponsorsManager.this);
			}
		});
	}

	/**
	 * False until a station map has been built, and false for terminal names dropped by
	 * buildStations.
	 */
	public boolean hasStation(String terminalName) {
		StationMap stationMap = stationsCache.getStationMap();
		return stationMap == null
				? false
				: CoreUtils.nullToEmptyMap(stationMap.stations)
						.containsKey(terminalName);
	}

	/**
	 * Returns null when no map is loaded or the terminal is unknown, because resolveStation maps a
	 * null station to null; otherwise the station's details are resolved against the file's
	 * default language.
	 */
	public SponsorDetail getStationDetail(String terminalName) {
		StationMap stationMap = stationsCache.getStationMap();
		if (stationMap == null) {
			return null;
		}
		SponsoredStation station = (SponsoredStation) CoreUtils
				.nullToEmptyMap(stationMap.stations)
				.get(terminalName);
		return SponsorDetailResolver.resolveStation(
				stationMap.defaultLang,
				application,
				station);
	}

	public SponsorPinData getPins() {
		return pinsCache.getPinData();
	}

	public void refresh() {
		stationsCache.fetch();
		pinsCache.fetch();
	}

	private class StationsCache extends CachedJsonResource {

		public StationsCache() {
			super(new TypeToken<SponsoredStations>() {}.getType());
		}

		@Override
		protected String getPrefs() {
			return "sponsored-stations";
		}

		@Override
		protected Context getApplicationContext() {
			return application;
		}

		@Override
		protected String getUrl() {
			return application.getString(
					R.string.scheme_sponsored_stations_url);
		}

		@Override
		protected void setOnChangeListener(OnChangeListener listener) {
			super.setOnChangeListener(listener);
		}

		@Override
		protected Object getValue() {
			return getStationMap();
		}

		protected StationMap getStationMap() {
			return (StationMap) super.getValue();
		}

		@Override
		protected Object transform(Object file) {
			return buildStations((SponsoredStations) file);
		}

		/**
		 * Stations that are null, or that keep no detail after validateDetails, are left out. A
		 * later station with the same terminal name replaces an earlier one, and a null terminal
		 * name is accepted as a HashMap key.
		 */
		protected StationMap buildStations(SponsoredStations sponsoredStations) {
			Map<String, SponsoredStation> stations = new HashMap<String, SponsoredStation>();
			List<SponsoredStation> stationList = CoreUtils.nullToEmptyList(
					sponsoredStations.getSponsoredStations());

			for (SponsoredStation station : stationList) {
				if (station == null) {
					Logger.logDebug(TAG, "SponsoredStation is null");
					continue;
				}
				List<SponsorDetail> details = validateDetails(
						SponsoredStation.class.getSimpleName(),
						station.getTerminalName(),
						station.getDetails());
				if (details.isEmpty()) {
					Logger.logDebug(TAG, String.format(
							"SponsoredStation terminalName=%s has no details after validation",
							station.getTerminalName()));
					continue;
				}
				// Storing the filtered list means resolveDetails and findByLang never meet a null
				// entry, or one without a lang or name, for this station.
				station.setDetails(details);
				stations.put(station.getTerminalName(), station);
			}

			return new StationMap(sponsoredStations.getDefaultLang(), stations);
		}
	}

	private class PinsCache extends CachedJsonResource {

		public PinsCache() {
			super(new TypeToken<SponsoredPins>() {}.getType());
		}

		@Override
		protected String getPrefs() {
			return "sponsored-pins";
		}

		@Override
		protected Context getApplicationContext() {
			return application;
		}

		@Override
		protected String getUrl() {
			return application.getString(
					R.string.scheme_sponsored_pins_url);
		}

		@Override
		protected void setOnChangeListener(OnChangeListener listener) {
			super.setOnChangeListener(listener);
		}

		@Override
		protected Object getValue() {
			return getPinData();
		}

		protected SponsorPinData getPinData() {
			return (SponsorPinData) super.getValue();
		}

		@Override
		protected Object transform(Object file) {
			return buildPins((SponsoredPins) file);
		}

		/**
		 * Keeps the previous pin data when any pin image fails to download.
		 */
		protected SponsorPinData buildPins(SponsoredPins sponsoredPins) {
			// Read before building so it can be returned unchanged when an image download fails;
			// the types and points built below are then discarded.
			SponsorPinData oldSponsorPinData = getPinData();
			PinTypeSet pinTypeSet = buildPinTypes(sponsoredPins);
			List<SponsorPin> sponsorPins = buildPinPoints(sponsoredPins, pinTypeSet);
			Map<String, SponsorIcons> sponsorIconsMap = buildPinImages(pinTypeSet);
			return sponsorIconsMap != null
					? new SponsorPinData(sponsorPins, sponsorIconsMap)
					: oldSponsorPinData;
		}

		/**
		 * A type is kept only with a non-empty id, image URL and selected image URL, plus at least
		 * one detail that survives validateDetails. Two types sharing an id both stay in the list,
		 * but the id map, and later the icon map, keep only the last.
		 */
		private PinTypeSet buildPinTypes(SponsoredPins sponsoredPins) {
			List<SponsorPinType> pinTypes = CoreUtils.nullToEmptyList(sponsoredPins.getTypes());
			List<SponsorPinType> typeList = new ArrayList<SponsorPinType>(pinTypes.size());
			Map<String, SponsorPinType> typesById = new HashMap<String, SponsorPinType>();

			for (SponsorPinType type : pinTypes) {
				if (type == null) {
					Logger.logDebug(TAG, "SponsorPinType is null");
					continue;
				}
				if (CoreUtils.isNullOrEmpty(type.getId())) {
					Logger.logDebug(TAG, "SponsorPinType has no id");
					continue;
				}
				if (CoreUtils.isNullOrEmpty(type.getImgUrl())) {
					Logger.logDebug(TAG, "SponsorPinType has no image url");
					continue;
				}
				if (CoreUtils.isNullOrEmpty(type.getSelectedImgUrl())) {
					Logger.logDebug(TAG, "SponsorPinType has no selected image url");
					continue;
				}
				List<SponsorDetail> details = validateDetails(
						SponsorPinType.class.getSimpleName(),
						type.getId(),
						type.getDetails());
				if (details.isEmpty()) {
					Logger.logDebug(TAG, String.format(
							"SponsorPinType id=%s has no details after validation",
							type.getId()));
					continue;
				}
				type.setDetails(details);
				typeList.add(type);
				typesById.put(type.getId(), type);
			}

			return new PinTypeSet(typeList, typesById);
		}

		/**
		 * A point is dropped when it is null, when its typeId matches no kept type, or when both
		 * lat and lon are exactly zero, so a point at lat 0, lon 12 is kept. Each pin gets one
		 * detail per language of its type.
		 */
		private List<SponsorPin> buildPinPoints(
				SponsoredPins sponsoredPins,
				PinTypeSet pinTypeSet) {
			String defaultLang = sponsoredPins.getDefaultLang();
			List<SponsorPinPoint> points = CoreUtils.nullToEmptyList(sponsoredPins.getPoints());
			List<SponsorPin> pins = new ArrayList<SponsorPin>(points.size());

			for (SponsorPinPoint point : points) {
				if (point == null) {
					Logger.logDebug(TAG, "SponsorPinPoint is null");
					continue;
				}
				SponsorPinType type = pinTypeSet.typesById.get(point.getTypeId());
				if (type == null) {
					Logger.logDebug(TAG, "SponsorPinPoint has invalid typeId " + point.getTypeId());
					continue;
				}
				if (point.getLat() == 0 && point.getLon() == 0) {
					Logger.logDebug(TAG, "SponsorPinPoint has not lat and lon or has zero lat and zero lon " + point.getTypeId());
					continue;
				}

				SponsorPin pin = new SponsorPin();
				// The point's typeId becomes the pin's label, and the file's default language goes
				// into the pin's typeId, where SponsorDetailResolver.resolve reads it back.
				pin.setLabel(point.getTypeId());
				pin.setPosition(new LatLng(point.getLat(), point.getLon()));
				pin.setTypeId(defaultLang);

				// Point details override the type details per language
				List<SponsorDetail> typeDetails = CoreUtils.nullToEmptyList(type.getDetails());
				// Point details skip validateDetails, so they are copied into a new list, leaving
				// the point's own list untouched, and their null entries are removed before
				// findByLang iterates them.
				List<SponsorDetail> pointDetails = new ArrayList<SponsorDetail>(
						CoreUtils.nullToEmptyList(point.getDetails()));
				pointDetails.removeAll(Collections.singleton(null));
				List<SponsorDetail> details = new ArrayList<SponsorDetail>(typeDetails.size());

				// Example: type details [en{name Cafe, phone 1}, de{name Kaffee}] and point
				// details [en{address Main St}, fr{name Bistro}] give [en{Cafe, Main St, phone 1},
				// de{Kaffee, no address}]; fr is dropped because the type has no fr.
				for (SponsorDetail typeDetail : typeDetails) {
					SponsorDetail pointDetail = SponsorDetailResolver.findByLang(typeDetail.getLang(), pointDetails);

					SponsorDetail pinDetail = new SponsorDetail();
					pinDetail.setLang(typeDetail.getLang());
					pinDetail.setName(SponsorDetailResolver.pickName(pointDetail, typeDetail));
					// Address has no type fallback and comes only from the matching point detail.
					pinDetail.setAddress(pointDetail != null ? pointDetail.getAddress() : null);
					pinDetail.setPhone(SponsorDetailResolver.pickPhone(pointDetail, typeDetail));
					pinDetail.setWebsiteUrl(SponsorDetailResolver.pickWebsiteUrl(pointDetail, typeDetail));
					pinDetail.setLogoUrl(SponsorDetailResolver.pickLogoUrl(pointDetail, typeDetail));

					details.add(pinDetail);
				}
				pin.setDetails(details);

				pins.add(pin);
			}

			return pins;
		}

		/**
		 * Returns null as soon as either image of any type fails to load, so one bad URL discards
		 * every icon. Otherwise each type id maps to three icons: its image scaled to the small
		 * and the large square, and its selected image scaled to the large square.
		 */
		private Map<String, SponsorIcons> buildPinImages(PinTypeSet typeSet) {
			Logger.logWarning(TAG, "downloading all sponsor pin type images");
			ImageProvider imgProvider = application.getCoreDatabase();

			// getDimension returns pixels as a float and the cast truncates, so 40.7 px gives a 40
			// by 40 rectangle.
			int smallSize = (int) application.getResources().getDimension(
					R.dimen.sponsor_pin_small_size);
			RectF smallRect = new RectF(0, 0, smallSize, smallSize);

			int largeSize = (int) application.getResources().getDimension(
					R.dimen.sponsor_pin_large_size);
			RectF largeRect = new RectF(0, 0, largeSize, largeSize);

			Map<String, SponsorIcons> sponsorIconsMap = new HashMap<String, SponsorIcons>();

			for (SponsorPinType type : typeSet.types) {
				Bitmap bitmap = imgProvider.getBitmap(type.getImgUrl(), null, true);
				if (bitmap == null) {
					Logger.logWarning(TAG, "failed to download sponsor pin type image " + type.getImgUrl());
					return null;
				}
				Bitmap selectedBitmap = imgProvider.getBitmap(type.getSelectedImgUrl(), null, true);
				if (selectedBitmap == null) {
					Logger.logWarning(TAG, "failed to download sponsor pin type image " + type.getSelectedImgUrl());
					return null;
				}

				Bitmap icon1 = ViewUtils.scaleBitmap(bitmap, smallRect);
				Bitmap icon2 = ViewUtils.scaleBitmap(bitmap, largeRect);
				Bitmap icon3 = ViewUtils.scaleBitmap(selectedBitmap, largeRect);

				SponsorIcons icons = new SponsorIcons(icon1, icon2, icon3);
				sponsorIconsMap.put(type.getId(), icons);
			}

			Logger.logWarning(TAG, "downloaded sponsor pins");
			return sponsorIconsMap;
		}
	}

	/**
	 * The list keeps file order for downloading images, while the map serves point lookups by
	 * typeId.
	 */
	private static class PinTypeSet {
		public final List<SponsorPinType> types;
		public final Map<String, SponsorPinType> typesById;

		public PinTypeSet(
				List<SponsorPinType> types,
				Map<String, SponsorPinType> typesById) {
			this.types = types;
			this.typesById = typesById;
		}
	}

	private static class StationMap {
		public final String defaultLang;
		public final Map<String, SponsoredStation> stations;

		public StationMap(
				String defaultLang,
				Map<String, SponsoredStation> stations) {
			this.defaultLang = defaultLang;
			this.stations = stations;
		}
	}

	/**
	 * Keeps, in their original order, the non-null details that have a non-empty lang and name.
	 * Several details for one language all stay, and findByLang then picks the first. It never
	 * returns null, so callers can test isEmpty directly; tag and id only feed the debug messages.
	 */
	private List<SponsorDetail> validateDetails(
			String tag,
			String id,
			List<SponsorDetail> details) {
		List<SponsorDetail> list1 = CoreUtils.nullToEmptyList(details);
		List<SponsorDetail> list2 = new ArrayList<SponsorDetail>(list1.size());

		for (SponsorDetail detail : list1) {
			if (detail == null) {
				Logger.logDebug(TAG, String.format(
						"%s %s detail is null",
						id, tag));
				continue;
			}
			if (CoreUtils.isNullOrEmpty(detail.getLang())) {
				Logger.logDebug(TAG, String.format(
						"%s %s detail has no lang",
						id, tag));
				continue;
			}
			if (CoreUtils.isNullOrEmpty(detail.getName())) {
				Logger.logDebug(TAG, String.format(
						"%s %s detail has no name",
						id, tag));
				continue;
			}

			list2.add(detail);
		}

		return list2;
	}
}
