/*
 * Holds one search's results in seven lists: places, attributions, addresses, stations, recent
 * searches, favorite places and other POIs, each starting empty. Setters store the list they are
 * given. The copy constructor duplicates every list except places, which stays shared with the
 * source.
 */
package com.norvovio.core.unifiedsearch.data;

import com.norvovio.core.data.WLAddress;
import com.norvovio.core.favoriteplaces.FavoritePlace;
import com.norvovio.core.places.data.Place;
import com.norvovio.core.places.data.PlaceHtmlAttribution;
import com.norvovio.core.poi.model.Poi;
import com.norvovio.core.stations.data.Station;

import java.util.ArrayList;
import java.util.List;

public class UnifiedSearchResults {

    private List<Place> places = new ArrayList<>();
    private List<PlaceHtmlAttribution> attributions = new ArrayList<>();
    private List<WLAddress> addresses = new ArrayList<>();
    private List<Station> stations = new ArrayList<>();
    private List<RecentSearch> recentSearches = new ArrayList<RecentSearch>();
    private List<FavoritePlace> favoritePlaces = new ArrayList<FavoritePlace>();
    private List<Poi> others = new ArrayList<Poi>();

    public UnifiedSearchResults() {
    }

    /**
     * Places is not copied, so adding to or removing from it through either object shows in both;
     * every other list is a new ArrayList holding the same elements.
     */
    public UnifiedSearchResults(UnifiedSearchResults other) {
        this.places = other.getPlaces();
        this.addresses = new ArrayList<WLAddress>(other.getAddresses());
        this.stations = new ArrayList<Station>(other.getStations());
        // A null attributions list in the source leaves this copy's own empty list in place
        // instead of copying null.
        if (other.getAttributions() != null) {
            this.attributions = new ArrayList<PlaceHtmlAttribution>(other.getAttributions());
        }
        this.recentSearches = new ArrayList<RecentSearch>(other.getRecentSearches());
        this.favoritePlaces = new ArrayList<FavoritePlace>(other.getFavoritePlaces());
        this.others = new ArrayList<Poi>(other.getOthers());
    }

    public List<Place> getPlaces() {
        return places;
    }

    /**
     * No copy and no null check: the caller's list becomes this object's list.
     */
    public void setPlaces(List<Place> places) {
        this.places = places;
    }

    public List<WLAddress> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<WLAddress> addresses) {
        this.addresses = addresses;
    }

    public List<Station> getStations() {
        return stations;
    }

    public void setStations(List<Station> stations) {
        this.stations = stations;
    }

    public List<PlaceHtmlAttribution> getAttributions() {
        return attributions;
    }

    public void setAttributions(List<PlaceHtmlAttribution> attributions) {
        this.attributions = attributions;
    }

    public List<RecentSearch> getRecentSearches() {
        return recentSearches;
    }

    public void setRecentSearches(List<RecentSearch> recentSearches) {
        this.recentSearches = recentSearches;
    }

    public List<FavoritePlace> getFavoritePlaces() {
        return favoritePlaces;
    }

    public void setFavoritePlaces(List<FavoritePlace> favoritePlaces) {
        this.favoritePlaces = favoritePlaces;
    }

    public List<Poi> getOthers() {
        return others;
    }

    public void setOthers(List<Poi> others) {
        this.others = others;
    }

    /**
     * True only when all seven lists are empty. Attributions count too, so a result holding only
     * attributions is not empty. Every list must be non-null here.
     */
    public boolean hasNoResults() {
        return places.isEmpty() &&
               attributions.isEmpty() &&
               addresses.isEmpty() &&
               stations.isEmpty() &&
               recentSearches.isEmpty() &&
               favoritePlaces.isEmpty() &&
               others.isEmpty();
    }
}
