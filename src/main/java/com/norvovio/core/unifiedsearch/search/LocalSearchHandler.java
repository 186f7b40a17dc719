/*
 * Searches on-device data only: stations, recent searches, favorite places and cached points of
 * interest. Each of the four searches posts its own response as soon as it finishes, so a single
 * request produces four listener callbacks. They always come in the order STATION, RECENT_SEARCH,
 * FAVORITE_PLACE, POI. Matching is a case-insensitive substring test done by SearchFilter.
 */
package com.norvovio.core.unifiedsearch.search;

import android.os.Handler;
import android.os.Looper;

import com.norvovio.core.CoreApplication;
import com.norvovio.core.poi.PoiManager;
import com.norvovio.core.poi.model.Poi;
import com.norvovio.core.unifiedsearch.data.RecentSearch;
import com.norvovio.core.util.DistanceComparator;
import com.norvovio.core.util.PointOfInterest;
import com.norvovio.core.util.PrefsStore;
import com.norvovio.core.util.WLGeoUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Search handler for local search queries (local on-device data)
 */
public class LocalSearchHandler extends SearchHandler {
    private int minQueryLength = 1;

    public LocalSearchHandler(Looper looper, Handler responseHandler, SearchCallback cb) {
        super(looper, responseHandler, cb);
    }

    @Override
    void performSearch(SearchRequest req) {
        // Each call ends in sendResponse, which clears the searching flag. As a result,
        // isSearching already reads false after the station results, while the other three
        // searches are still running.
        searchStations(req);
        searchRecentSearches(req);
        searchFavoritePlaces(req);
        searchPois(req);
    }

    void searchStations(SearchRequest req){
        CoreApplication app = req.app;
        List<? extends PointOfInterest> statList;
        String cityId = app.getCityRepository().getCurrentCityId();

        // When the map is set to show favorites for the current city, only favorite stations are
        // matched, not every station.
        if(PrefsStore.isMapShowFavorites(cityId))
            statList = app.getFavoriteGroupsManager().getFavoriteStations();
        else
            statList = app.getStationsManager().getStations();

        // An empty or null station list yields an immutable empty list, which is still sent as a
        // successful response.
        List<? extends PointOfInterest> stations = SearchFilter.filterInterests(statList, req.query);
        sendResponse(true, req, stations, SearchController.ResultType.STATION, null);
    }

    void searchRecentSearches(SearchRequest req){
        List<RecentSearch> searches = req.app.getRecentSearchStorage().getAllSearches();
        List<RecentSearch> ret = new ArrayList<RecentSearch>();
        // Matching uses the search's stored criteria text. A one-character query such as "a" keeps
        // every entry whose criteria contain an "a" in any case.
        for(RecentSearch search : searches)
            if(SearchFilter.matchesText(search.mCriteria, req.query))
                ret.add(search);

        sendResponse(true, req, ret, SearchController.ResultType.RECENT_SEARCH, null);
    }

    void searchFavoritePlaces(SearchRequest req){
        List<? extends PointOfInterest> favorites = SearchFilter.filterInterests(req.app.getFavoritePlacesConfig().getAllPlaces(), req.query);
        sendResponse(true, req, favorites, SearchController.ResultType.FAVORITE_PLACE, null);
    }

    void searchPois(SearchRequest req){
        List<Poi> results = new ArrayList<>();
        PoiManager hist = req.app.getHistoryManager();
        Map<String, List<Poi>> pois = hist.getCachedPois();

        // Only types that the PoiManager reports as enabled contribute. Their matches are joined
        // into one list, so types are mixed together once the list is sorted.
        for(String type : pois.keySet()){
            if(hist.isTypeEnabled(type)){
                List<Poi> poi = pois.get(type);
                results.addAll(SearchFilter.filterInterests(poi, req.query));
            }
        }

        WLGeoUtils utils = req.app.getGeoUtils();
        LatLng location = utils.getLastLatLng();
        // With no last known position, results keep the map's iteration order.
        if(location != null)
            Collections.sort(results, new DistanceComparator(location));

        sendResponse(true, req, results, SearchController.ResultType.POI, null);
    }

    @Override
    boolean canHandle(SearchRequest request){
        // A minimum of 1 means that only an empty query is refused.
        return isQueryLongEnough(request, minQueryLength);
    }
}
