/*
 * Keeps point-of-interest data for the current city: the list of POI types with their scaled
 * icons, and the POI list of each type whose overlay is switched on. When a resource flag enables
 * it, init subscribes to the city provider. Each city change drops every fetcher and all data,
 * then starts a types fetch for the new city. When the types arrive, a list fetch starts for every
 * type whose overlay preference is on, and each list that arrives is written into a shared index
 * and a copy-on-write map. Two versioned notifiers report changes, and callbacks for a city that
 * is no longer current are ignored.
 */
package com.norvovio.core.poi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.norvovio.core.R;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.cache.CachedJsonResource;
import com.norvovio.core.cities.CityProvider;
import com.norvovio.core.cities.model.City;
import com.norvovio.core.imagecache.ImageProvider;
import com.norvovio.core.poi.cache.BitmapPair;
import com.norvovio.core.poi.cache.PoiCache;
import com.norvovio.core.poi.model.LocalizedName;
import com.norvovio.core.poi.model.Poi;
import com.norvovio.core.poi.model.PoiResponse;
import com.norvovio.core.poi.cache.model.PoiType;
import com.norvovio.core.poi.model.PoiTypes;
import com.norvovio.core.unifiedsearch.ui.UnifiedSearchState;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.OnChangeListener;
import com.norvovio.core.util.PrefsStore;
import com.norvovio.core.util.VersionedValue;
import com.norvovio.core.util.ViewUtils;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PoiManager implements CityProvider.CityListener {
    /**
     * Read once in init. When it is false, no notifiers or fetchers are created, so the methods
     * that use them return early.
     */
    private boolean enabled; //display_pois

    /**
     * Both notifiers are bumped on a city change and on a types change, and typeNotifier is also
     * bumped on every stored or removed POI list.
     */
    private VersionedValue<PoiManager> poiNotifier;
    private VersionedValue<PoiManager> typeNotifier;

    /**
     * Replaced by a fresh copy on every store or removal and never changed in place, so a reader
     * holding the old map sees a consistent snapshot.
     */
    private volatile Map<String, List<Poi>> cachedPois;

    private PoiTypesFetcher typesFetcher;
    /**
     * Keyed by type id. It is null until a city is applied and starts empty for each new city.
     */
    private Map<String, PoiListFetcher> poiFetchers;

    private OnChangeListener typesChangeListener;
    private OnChangeListener poiChangeListener;

    private String cityId;

    /**
     * Comes from typesFetcher. Its typeImages has an entry for every type in its list, because
     * buildTypeImages gives up entirely if any single icon fails.
     */
    private PoiTypesData typesData;

    /**
     * Wraps unmodifiable views of poisByType and typeImages, so later puts and removes on those
     * two maps show through the PoiCache that was handed out.
     */
    private PoiCache poiLookup;
    private Map<String, List<Poi>> poisByType;
    private Map<String, BitmapPair> typeImages;

    CoreApplication app;

    UnifiedSearchState unifiedSearchManager;

    public static PoiManager getInstance(Context context) {
        return PoiManagerImpl.obtainInstance(context);
    }

    /**
     * Must run after app is set, since it reads resources and the city repository from it. The
     * closing applyCity loads the current city straight away.
     */
    void init() {
        enabled = app.getResources().getBoolean(R.bool.display_pois);

        if(enabled) {
            poiNotifier = new VersionedValue<PoiManager>(this);
            typeNotifier = new VersionedValue<PoiManager>(this);

            // These two listeners are created once and shared by all fetchers, so a fetcher is
            // detached by setting its listener to null.
            typesChangeListener = new OnChangeListener() {
                @Override public void onChange(Object event) {
                    onTypesChanged();
                }
            };

            poiChangeListener = new OnChangeListener() {
                @Override public void onChange(Object event) {
                    onPoiChanged((PoiListFetcher)event);
                }
            };

            final CityProvider cityProvider = app.getCityRepository();
            cityProvider.addListener(this);

            applyCity(cityProvider.getCurrentCity());
        }
    }

    /** Version of the POI type list */
    public int getPoiCount() {
        if(!enabled) return 0;

        return poiNotifier.getVersion();
    }

    public void addPoiListener(OnChangeListener<PoiManager> listener, int version) {
        if(!enabled) return;

        poiNotifier.setListenerIfChanged(listener, version);
    }

    public void refresh() {
        if(!enabled) return;

        if(typesFetcher != null) {
            typesFetcher.fetch();
        }

        // Also refetches lists of types that were switched off, because removePoi leaves their
        // fetchers in the map.
        for(PoiListFetcher fetcher : CoreUtils.nullToEmptyMap(poiFetchers).values()) {
            fetcher.fetch();
        }
    }

    public List<PoiType> getPois() {
        return CoreUtils.nullToEmptyList(typesData != null ? typesData.types : null);
    }

    /**
     * Check whether the POI overlay of a type is turned on for the current city
     */
    public boolean isTypeSupported(String typeId) {
        // Without a city the answer is false; otherwise the per-city, per-type overlay preference
        // decides.
        if(cityId == null) return false;

        return PrefsStore.isMapPoisOverlay(cityId, typeId, true);
    }

    public boolean isTypeEnabled(String typeId) {
        return isTypeSupported(typeId);
    }

    /**
     * Picks the first name in the device language and returns it at once. Otherwise it uses the
     * English name, where the last English entry wins, then the first name in the list, then the
     * generic title. For example, with names [de, en, fr], language fr returns the fr name and
     * language it returns the en name.
     */
    public static String getLocalizedTitle(PoiType poi, Context context) {
        final String language = CoreUtils.getLanguageCode(context);

        String titleEnglish = null;

        final List<LocalizedName> allNames = poi.getNames();

        for(LocalizedName name : allNames) {
            if(name.getLanguage().equals(language)) {
                return name.getName();
            }

            if(name.getLanguage().equals("en")) {
                titleEnglish = name.getName();
                continue;
            }
        }

        String title = titleEnglish;

        if(title == null) {
            final LocalizedName anyLocalization = CoreUtils.firstOrNull(allNames);
            if(anyLocalization != null ) {
                title = anyLocalization.getName();
            } else {
                title = context.getString(R.string.pois_title);
            }
        }

        return title;
    }

    public boolean isPoiFetching(String typeId) {
        // Returns false when no fetcher exists for the type, which includes the cases of no city
        // and a disabled manager.
        final PoiListFetcher fetcher = CoreUtils.nullToEmptyMap(poiFetchers).get(typeId);
        return fetcher != null && fetcher.isFetching();
    }

    public void setTypeSelected(String typeId, boolean selected) {
        // This runs before the checks below, so it happens even when the type is not in the
        // current city.
        unifiedSearchManager.setEnabled(true);

        // The preference is stored only for types in the currently loaded type list.
        if(cityId == null || !isTypeInCity(typeId)) return;

        PrefsStore.setMapPoisOverlay(cityId, typeId, selected);
        if(selected) {
            fetchPoi(typeId);
        } else {
            removePoi(typeId);
        }
    }

    /** Version of the loaded POIs */
    public int getTypeCount() {
        if(!enabled) return 0;

        return typeNotifier.getVersion();
    }

    public void addTypeListener(OnChangeListener<PoiManager> listener, int version) {
        if(!enabled) return;

        typeNotifier.setListenerIfChanged(listener, version);
    }

    public PoiCache getPoiIndex() {
        return poiLookup;
    }

    public Bitmap getTypeIcon(String typeId) {
        if(typesData == null) return null;

        // Returns the unselected image of the pair.
        final BitmapPair pair = typesData.typeImages.get(typeId);
        return pair == null ? null : pair.image;
    }

    public Map<String, List<Poi>> getCachedPois() {
        return CoreUtils.nullToEmptyMap(cachedPois);
    }

    @Override public void onCityChanged(City city) {
        applyCity(city);
    }

    @Override public void onCityNotFound(String cityId) {}
    @Override public void onCitiesIndexChanged() {}

    /**
     * Listeners are detached before the references are dropped, so results for the old city stop
     * arriving through them. The notifiers are bumped even when the new city is null, so observers
     * see the cleared state.
     */
    private void applyCity(City city) {
        if (!enabled) return;

        if (typesFetcher != null) {
            typesFetcher.setOnChangeListener(null);
            typesFetcher = null;
        }

        for (PoiListFetcher fetcher : CoreUtils.nullToEmptyMap(poiFetchers).values()) {
            fetcher.setOnChangeListener(null);
        }
        poiFetchers = null;

        typesData = null;
        poiLookup = null;
        poisByType = null;
        typeImages = null;

        cachedPois = null;

        // cityId is null when there is no city, and then no fetchers are created.
        cityId = city != null ? CoreUtils.nullIfEmpty(city.getCityId()) : null;

        if (cityId != null) {
            typesFetcher = new PoiTypesFetcher(cityId);
            typesFetcher.setOnChangeListener(typesChangeListener);
            typesFetcher.fetch();

            // fetchPoi and removePoi rely on this map, and they are reached only while a city is
            // set.
            poiFetchers = new java.util.HashMap<String, PoiListFetcher>();
        }

        poiNotifier.notifyChange();
        typeNotifier.notifyChange();
    }

    private void onTypesChanged() {
        // Ignores callbacks from a types fetcher that belongs to an earlier city.
        if(typesFetcher == null || !CoreUtils.equalsNullSafe(typesFetcher.cityId, cityId)) {
            return;
        }

        typesData = typesFetcher.getTypesData();
        // Clearing poiLookup makes the next storePoi build new maps and a new PoiCache. A PoiCache
        // already handed out keeps the old maps.
        poiLookup = null;
        cachedPois = null;

        final List<PoiType> allTypes = CoreUtils.nullToEmptyList(typesData != null ? typesData.types : null);
        for(PoiType poiType : allTypes) {
            // POI lists are fetched only for types whose overlay preference is on.
            if(isTypeSupported(poiType.getTypeId())) {
                fetchPoi(poiType.getTypeId());
            }
        }

        poiNotifier.notifyChange();
        typeNotifier.notifyChange();
    }

    private void fetchPoi(String typeId) {
        // A fetcher that already exists has its last value stored right away and is then
        // refetched. A new fetcher stores nothing until its first callback.
        PoiListFetcher fetcher = poiFetchers.get(typeId);

        if(fetcher == null) {
            fetcher = new PoiListFetcher(cityId, typeId);
            poiFetchers.put(typeId, fetcher);
        } else {
            storePoi(fetcher);
        }

        fetcher.setOnChangeListener(poiChangeListener);
        fetcher.fetch();
    }

    private void onPoiChanged(PoiListFetcher fetcher) {
        String typeId = fetcher.typeId;
        // Drops results for another city and for types no longer in the type list.
        if(cityId == null || !CoreUtils.equalsNullSafe(fetcher.cityId, cityId) || !isTypeInCity(typeId)) {
            return;
        }

        storePoi(fetcher);
    }

    /**
     * Requires typesData to be non-null. Both callers ensure this: onPoiChanged through
     * isTypeInCity, and fetchPoi because it is reached only for types taken from typesData.
     */
    private void storePoi(PoiListFetcher fetcher) {
        String typeId = fetcher.typeId;

        // The same unmodifiable list is shared by cachedPois and poisByType.
        final List<Poi> poisCopy = Collections.unmodifiableList(CoreUtils.nullToEmptyList(fetcher.getPoiList()));
        final BitmapPair bitmapPair = typesData.typeImages.get(typeId);

        // The maps and index are created lazily on the first list stored after a reset.
        if(poiLookup == null) {
            poisByType = new java.util.HashMap<String, List<Poi>>();
            typeImages = new java.util.HashMap<String, BitmapPair>();
            poiLookup = new PoiCache(Collections.unmodifiableMap(poisByType), Collections.unmodifiableMap(typeImages));
        }

        // Copy-on-write: a new map is built and published, so the old snapshot is left unchanged.
        Map<String, List<Poi>> newCache = new java.util.HashMap<String, List<Poi>>(CoreUtils.nullToEmptyMap(cachedPois));
        newCache.put(typeId, poisCopy);
        cachedPois = newCache;

        poisByType.put(typeId, poisCopy);
        typeImages.put(typeId, bitmapPair);

        typeNotifier.notifyChange();
    }

    /**
     * The fetcher stays in the map, so selecting the type again reuses it and shows its last list
     * at once. Nothing is notified if no index exists yet.
     */
    private void removePoi(String typeId) {
        final PoiListFetcher fetcher = poiFetchers.get(typeId);
        if(fetcher != null) {
            fetcher.setOnChangeListener(null);
        }

        if(poiLookup != null) {
            poisByType.remove(typeId);
            typeImages.remove(typeId);
            Map<String, List<Poi>> newCache = new java.util.HashMap<String, List<Poi>>(CoreUtils.nullToEmptyMap(cachedPois));
            newCache.remove(typeId);
            cachedPois = newCache;
            typeNotifier.notifyChange();
        }
    }

    private boolean isTypeInCity(String typeId) {
        final PoiType poiType = typesData != null ? typesData.typesById.get(typeId) : null;
        return poiType != null;
    }

    /**
     * Loads the type list of one city from the POI base URL plus the city id and caches it under a
     * per-city key. transform turns the raw response into PoiTypesData, downloading the icons
     * along the way.
     */
    private class PoiTypesFetcher extends CachedJsonResource {
        public final String cityId;

        public PoiTypesFetcher(String cityId) {
            super(new TypeToken<PoiTypes>(){}.getType());
            this.cityId = cityId;
        }

        @Override protected void setOnChangeListener(OnChangeListener onChangeListener) {
            super.setOnChangeListener(onChangeListener);
        }

        protected PoiTypesData getTypesData() {
            return (PoiTypesData)super.getValue();
        }

        @Override protected Context getApplicationContext() {
            return app;
        }

        @Override protected String getPrefs() {
            // For example, city "42" gives the key "poi_types_42".
            return "poi_types_${CITY_ID}".replace("${CITY_ID}", cityId);
        }

        @Override protected String getUrl() {
            return app.getString(R.string.poi_base_url) + "/" + cityId;
        }

        @Override protected Object getValue() {
            return getTypesData();
        }

        @Override protected Object transform(Object rawValue) {
            return toTypes((PoiTypes)rawValue);
        }

        /**
         * If any icon fails, the previously held data is kept, and it may be null. This way the
         * type list and its icons always change together. For example, with three types where the
         * second type's selected image fails, the old data is returned.
         */
        protected PoiTypesData toTypes(PoiTypes rawTypes) {
            PoiTypesData oldData = getTypesData();
            PoiTypesData newData = oldData;

            List<PoiType> newTypes = copyTypes(rawTypes.getTypes());
            if(newTypes != null) {
                Map<String, PoiType> typesById = new java.util.HashMap<String, PoiType>(newTypes.size());
                for (PoiType type : newTypes) {
                    // With duplicate type ids, the later one wins in typesById, while both stay in
                    // the list.
                    typesById.put(type.getTypeId(), type);
                }

                Map<String, BitmapPair> newTypeImages = buildTypeImages(newTypes);

                newData = newTypeImages == null ?
                        oldData :
                        new PoiTypesData(typesById, newTypeImages, newTypes);
            }

            return newData;
        }

        private List<PoiType> copyTypes(List<PoiType> types) {
            return CoreUtils.nullToEmptyList(types);
        }

        /**
         * Fetches both the normal and the selected image of every type through the image provider
         * and scales each to a square of poi_pin_size. The float dimension is truncated, so 40.7
         * becomes 40.
         */
        private Map<String, BitmapPair> buildTypeImages(List<PoiType> newTypes) {
            Logger.logWarning("PoiManager", "downloading all poi types images");

            ImageProvider provider = app.getCoreDatabase();
            int switchSize = (int)app.getResources().getDimension(R.dimen.poi_pin_size);
            RectF scale = new RectF(0, 0, switchSize, switchSize);

            Map<String, BitmapPair> newTypeImages = new java.util.HashMap<String, BitmapPair>(newTypes.size());
            for(PoiType type : newTypes) {
                Bitmap image = provider.getBitmap(type.getImageUrl(), null, true);
                if(image == null) {
                    Logger.logWarning("PoiManager", "failed to download poi type image " + type.getImageUrl());
                    newTypeImages = null;
                    break;
                }

                Bitmap selectedImage = provider.getBitmap(type.getSelectedImageUrl(), null, true);
                if(selectedImage == null) {
                    Logger.logWarning("PoiManager", "failed to download poi type selected image " + type.getSelectedImageUrl());
                    newTypeImages = null;
                    break;
                }

                image = ViewUtils.scaleBitmap(image, scale);
                selectedImage = ViewUtils.scaleBitmap(selectedImage, scale);

                newTypeImages.put(type.getTypeId(), new BitmapPair(image, selectedImage));
            }

            return newTypeImages;
        }
    }

    /**
     * Loads the POIs of one type in one city from the base URL plus the city id and type id,
     * cached under a key naming both, for example "pois_42_atm".
     */
    private class PoiListFetcher extends CachedJsonResource {
        public final String cityId;
        public final String typeId;

        public PoiListFetcher(String cityId, String typeId) {
            super(new TypeToken<PoiResponse>(){}.getType());

            this.cityId = cityId;
            this.typeId = typeId;
        }

        @Override protected void setOnChangeListener(OnChangeListener onChangeListener) {
            super.setOnChangeListener(onChangeListener);
        }

        protected List<Poi> getPoiList() {
            return (List<Poi>)super.getValue();
        }

        @Override protected Context getApplicationContext() {
            return app;
        }

        @Override protected String getPrefs() {
            return "pois_${CITY_ID}_${POI_TYPE_ID}"
                    .replace("${CITY_ID}", cityId)
                    .replace("${POI_TYPE_ID}", typeId);
        }

        @Override protected String getUrl() {
            return app.getString(R.string.poi_base_url) + "/" + cityId + "/" + typeId;
        }

        @Override protected Object getValue() {
            return getPoiList();
        }

        @Override protected Object transform(Object rawValue) {
            return toPois((PoiResponse)rawValue);
        }

        protected List<Poi> toPois(PoiResponse rawPois) {
            // A response without points yields an empty list rather than null.
            return CoreUtils.nullToEmptyList(rawPois.getPointsOfInterest());
        }
    }

    /**
     * typesById and typeImages are built from the same types list. typeImages has a key for every
     * type id.
     */
    private static class PoiTypesData {
        public final Map<String, PoiType> typesById;
        public final Map<String, BitmapPair> typeImages;
        public final List<PoiType> types;

        public PoiTypesData(Map<String, PoiType> typesById, Map<String, BitmapPair> typeImages, List<PoiType> types) {
            this.typesById = typesById;
            this.typeImages = typeImages;
            this.types = types;
        }
    }
}
