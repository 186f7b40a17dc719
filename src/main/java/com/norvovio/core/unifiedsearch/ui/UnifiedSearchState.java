/*
 * Holds the search screen's state between uses: the current and pending query, an enabled flag,
 * the latest recent and favorite result sets, the search direction, and the recent-search and
 * favorite-place sets with their selection observers. It only stores and returns values through
 * getters and setters, without checking or copying them, so any caller that shares an instance
 * sees the same objects.
 */
package com.norvovio.core.unifiedsearch.ui;

import com.norvovio.core.favoriteplaces.FavoritePlace;
import com.norvovio.core.ui.RecyclerFragment;
import com.norvovio.core.unifiedsearch.data.RecentSearch;
import com.norvovio.core.unifiedsearch.data.UnifiedSearchResults;

import java.util.Set;

public class UnifiedSearchState {

	
	/** Pending query. */
	private String pendingQuery;
	
	/**
	 * Is in enabled in active state?
	 */
	private boolean enabled;

	/** The query used. */
	private String query;
	
	/** Latest favorite set results to show. */
	private UnifiedSearchResults favoriteResults;
	
	private UnifiedSearchResults recentResults;

	/** Current search direction. */
	private UnifiedSearchFragment.SearchMode direction;
	
	private Set<RecentSearch> recentSearchSet;

	private RecyclerFragment.SelectionState<RecentSearch> recentSearchObserver;

	private RecyclerFragment.SelectionState<FavoritePlace> favoritePlaceObserver;

	private Set<FavoritePlace> favoritePlaceSet;

	/**
	 * Construct.
	 */
	public UnifiedSearchState() {
		// The queries start empty rather than null, and both result holders start as new objects,
		// so these four getters return non-null values at first; the direction, the sets and the
		// observers stay null until they are set.
		query = "";
		pendingQuery = "";
		recentResults = new UnifiedSearchResults();
		favoriteResults = new UnifiedSearchResults();
		enabled = false;
	}

	public String getPendingQuery() {
		return pendingQuery;
	}

	public void setPendingQuery(String pendingQuery) {
		this.pendingQuery = pendingQuery;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public UnifiedSearchResults getFavoriteResults() {
		return favoriteResults;
	}

	public void setFavoriteResults(UnifiedSearchResults favoriteResults) {
		this.favoriteResults = favoriteResults;
	}
	
	public UnifiedSearchResults getRecentResults() {
		return recentResults;
	}

	public void setRecentResults(UnifiedSearchResults recentResults) {
		this.recentResults = recentResults;
	}
	
	public UnifiedSearchFragment.SearchMode getDirection() {
		return direction;
	}

	public void setDirection(UnifiedSearchFragment.SearchMode direction) {
		this.direction = direction;
	}
	
	public RecyclerFragment.SelectionState<RecentSearch> getRecentSearchObserver() {
		return recentSearchObserver;
	}
	
	public void setRecentSearchObserver(RecyclerFragment.SelectionState<RecentSearch> recentSearchObserver) {
		this.recentSearchObserver = recentSearchObserver;
	}
	
	public Set<RecentSearch> getRecentSearchSet() {
		return recentSearchSet;
	}

	public void setRecentSearchSet(Set<RecentSearch> recentSearchSet) {
		this.recentSearchSet = recentSearchSet;
	}
	
	public RecyclerFragment.SelectionState<FavoritePlace> getFavoritePlaceObserver() {
		return favoritePlaceObserver;
	}

	public void setFavoritePlaceObserver(
			RecyclerFragment.SelectionState<FavoritePlace> favoritePlaceObserver) {
		this.favoritePlaceObserver = favoritePlaceObserver;
	}

	public Set<FavoritePlace> getFavoritePlaceSet() {
		return favoritePlaceSet;
	}

	public void setFavoritePlaceSet(Set<FavoritePlace> favoritePlaceSet) {
		this.favoritePlaceSet = favoritePlaceSet;
	}
}
