/*
 * Drives the search screen: query text from the activity's SearchView runs through onQueryChanged,
 * which trims it, then either starts the search controller or clears the shared results, and
 * refreshes the adapter. The controller calls back onResults once per result category; each batch
 * goes to the adapter and into the shared UnifiedSearchState, and is saved when its query matches
 * the saved one. The injected fields must be set before initStores, and the three views before
 * applyPendingQuery. A row click either selects a point and returns to the map, reruns a recent
 * search, or opens a full list. SearchView listeners are attached in onPrepareOptionsMenu and
 * removed in onPause.
 */
package com.norvovio.core.unifiedsearch.ui;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvovio.core.R;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.data.WLAddress;
import com.norvovio.core.favoriteplaces.FavoritePlace;
import com.norvovio.core.favoriteplaces.FavoritePlaceManager;
import com.norvovio.core.map.CurrentPosition;
import com.norvovio.core.places.data.Place;
import com.norvovio.core.places.data.PlaceHtmlAttribution;
import com.norvovio.core.stations.ui.HomeActivity;
import com.norvovio.core.stations.ui.MapUiState;
import com.norvovio.core.ui.BackKeyListener;
import com.norvovio.core.ui.layout.InterceptableLinearLayout;
import com.norvovio.core.ui.layout.InterceptableViewGroup;
import com.norvovio.core.unifiedsearch.data.RecentSearch;
import com.norvovio.core.unifiedsearch.data.RecentSearchStorage;
import com.norvovio.core.unifiedsearch.data.UnifiedSearchResults;
import com.norvovio.core.unifiedsearch.search.SearchController;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.OnChangeListener;
import com.norvovio.core.util.PointOfInterest;
import com.norvovio.core.util.PrefsStore;
import com.norvovio.core.util.ViewUtils;

import java.util.Collections;
import java.util.List;

/**
 * Editing the search query
 *
 */
public class UnifiedSearchFragment extends ListFragment
        implements SearchView.OnCloseListener, SearchView.OnQueryTextListener, BackKeyListener,
        InterceptableViewGroup.OnInterceptTouchListener, SearchController.SearchListener {

    private UnifiedSearchAdapter resultsAdapter;

    /**
     * Last trimmed non-blank query sent to the controller, or null once the field is cleared; used
     * to skip repeat searches of the same text and to keep late results out of the list.
     */
    private String currentQuery;

    CurrentPosition currentPosition;

    MapUiState poiStore;

    RecentSearchStorage recentSearchStore;

    FavoritePlaceManager favoritePlaceStore;

    /**
     * Shared controller; this fragment registers itself as its listener in initStores.
     */
    SearchController searchEngine;

    UnifiedSearchState searchState;

    protected ProgressBar progressBar;

    protected TextView emptyTextView;

    protected InterceptableLinearLayout interceptLayout;

    /**
     * SEARCH is the only mode that records recent searches, the last criteria and saved results;
     * the direction modes just pick a point.
     */
    public enum SearchMode {SEARCH, DIRECTION_TO, DIRECTION_FROM }

    @Deprecated
    public UnifiedSearchFragment() {}

    /**
     * Needs the host activity plus currentPosition and searchEngine already set, since the adapter
     * and the controller listener are built from them.
     */
    void initStores() {

        CoreApplication appConfig = getHomeActivity().getCoreApplication();

        resultsAdapter = new UnifiedSearchAdapter(getHomeActivity(), currentPosition);
        searchEngine.setListener(this);

        recentSearchStore = appConfig.getRecentSearchStorage();
        // The listener is set before load, so any change reported during loading refreshes the
        // adapter's recent searches.
        recentSearchStore.setChangeListener(new OnChangeListener<RecentSearchStorage>() {
            @Override
            public void onChange(RecentSearchStorage recentSearchStorage) {
                refreshRecentSearches();
            }
        });

        recentSearchStore.load();

        favoritePlaceStore = appConfig.getFavoritePlacesConfig();
        favoritePlaceStore.addChangeListener(new OnChangeListener<FavoritePlaceManager>() {
            @Override
            public void onChange(FavoritePlaceManager favoritePlacesStore) {
                refreshFavoritePlaces();
            }
        }, favoritePlaceStore.getChangeCount());

        favoritePlaceStore.load();
    }

    @Override
    public void onCreate(Bundle bdl) {
        super.onCreate(bdl);
        this.setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        Logger.logWarning("UnifiedSearchFragment", "onCreateView IN");
        // Inflated with no parent, so the root is not attached here; the fragment machinery adds
        // it.
        View root = inflater.inflate(R.layout.unified_search_activity, null);

        setHasOptionsMenu(true);
        // Forces onPrepareOptionsMenu to run again, which wires the SearchView to this fragment.
        getHomeActivity().invalidateOptionsMenu();
        return root;
    }

    void applyPendingQuery() {

        this.interceptLayout.setOnInterceptTouchListener(this);
        // Only sets the text; which empty view ListFragment shows is not decided here.
        this.emptyTextView.setText(R.string.no_search_results);

        // The enabled flag marks a pending query not yet applied; whichever of this method or
        // onPrepareOptionsMenu runs first clears it, so the query is applied once.
        if (searchState.isEnabled()) {
            searchState.setEnabled(false);
            onQueryChanged(searchState.getPendingQuery());
        }
    }

    // Show search panel
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        HomeActivity context = getHomeActivity();
        ActionBar actionBar = context.getSupportActionBar();

        if (actionBar != null) {

            context.setHomeAsUp(true);
            actionBar.setTitle((CharSequence) null);

            // Submit is requested only if the pending query was still unapplied; a submit goes
            // through onQueryTextSubmit and also records the query as a recent search.
            boolean needUpdate = this.searchState.isEnabled();
            this.searchState.setEnabled(false);

            SearchView searchView = context.getSearchView();
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
            searchView.setIconified(false);
            searchView.setQuery(this.searchState.getPendingQuery(), needUpdate);
        }
    }

    // Show list
    @Override
    public void onStart() {
        super.onStart();
        getHomeActivity().setActionBarVisible(false);
    }

    // Show last search
    @Override
    public void onResume() {
        super.onResume();

        // Restored from state so the same text arriving again from the SearchView does not restart
        // the search.
        this.currentQuery = searchState.getPendingQuery();

        getHomeActivity().invalidateOptionsMenu();

        // A search still running from before the pause keeps the spinner visible.
        ViewUtils.setVisible(progressBar, searchEngine.isSearching());

        resultsAdapter.setSearchMode(searchState.getDirection());
        resultsAdapter.setRecentSearches(recentSearchStore.getMostRecent());
        resultsAdapter.setFavoritePlaces(favoritePlaceStore.getRecentPlaces());
        resultsAdapter.updateResults(this.currentQuery, searchState.getRecentResults());

        setListAdapter(resultsAdapter);
    }

    // Freeze list
    @Override
    public void onPause() {

        super.onPause();

        SearchView searchView = getHomeActivity().getSearchView();
        // With both listeners removed, SearchView text changes while this screen is hidden do not
        // reach it; onPrepareOptionsMenu sets them again.
        searchView.setOnQueryTextListener(null);
        searchView.setOnCloseListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Hands null to the controller and both stores in place of the listeners set in
        // initStores.
        this.searchEngine.setListener(null);
        this.recentSearchStore.setChangeListener(null);
        this.favoritePlaceStore.addChangeListener(null, 0);
    }

    @Override
    public boolean onBackKeyPressed() {
        // Clears the direction mode, hides the keyboard and returns to the map, then reports the
        // key as consumed; onBackKeyHandled does the same steps but returns false.
        this.searchState.setDirection(null);
        ViewUtils.hideSoftKeyboard(getHomeActivity().getSearchView());
        getHomeActivity().resetToMap();
        return true;
    }

    public boolean onBackKeyHandled() {
        this.searchState.setDirection(null);
        ViewUtils.hideSoftKeyboard(getHomeActivity().getSearchView());
        getHomeActivity().resetToMap();
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setListAdapter((ListAdapter) null);
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public boolean consumeTouch(MotionEvent event) {
        return false;
    }

    /**
     * Not locked: interceptTouch only needs ACTION_DOWN, which reaches it whatever the children
     * request, so the list keeps its own scroll handling.
     */
    @Override
    public boolean isInterceptLocked() {
        return false;
    }

    @Override
    public boolean interceptTouch(MotionEvent event) {
        // Any touch starting inside the layout hides the keyboard; returning false lets the touch
        // go on to the list.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ViewUtils.hideSoftKeyboard(getHomeActivity().getSearchView());
        }
        return false;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // A null kind leaves the click ignored.
        UnifiedSearchAdapter.ItemType resultType = resultsAdapter.getItemKind(position);

        if (resultType != null) {
            switch (resultType) {

                case CURRENT_POSITION:
                case STATION:
                case PLACE:
                case POI:
                case ADDRESS:
                    // These five kinds all hold PointOfInterest items, so one cast serves them
                    // all.
                    PointOfInterest poi = (PointOfInterest)resultsAdapter.getItem(position);
                    selectPointOfInterest(poi);
					break;

                case RECENT_SEARCH:
                    RecentSearch search = (RecentSearch)resultsAdapter.getItem(position);
                    // Passes the search to the recent store again, then submits its text, which
                    // goes through onQueryTextSubmit and starts the search.
                    recentSearchStore.addSearch(search.mCriteria);
                    getHomeActivity().getSearchView().setQuery(search.mCriteria, true);
                    break;

                case MORE_RECENT_SEARCHES:
                    ViewUtils.hideSoftKeyboard(getView());
                    getHomeActivity().showRecentSearches();
                    break;

                case FAVORITE_PLACE:
                    FavoritePlace place = (FavoritePlace)resultsAdapter.getItem(position);
                    // The favorite is touched by id before it is selected like any other point.
                    favoritePlaceStore.touchPlace(place.getId());
                    selectPointOfInterest(place);
                    break;

                case MORE_FAVORITE_PLACES:
                    ViewUtils.hideSoftKeyboard(getView());
                    getHomeActivity().showFavoritePlaces();
                    break;
            }
        }
    }

    /**
     * Selection has been made
     */
    private void selectPointOfInterest(PointOfInterest poi) {

        // A place goes to the map as an address pin, which the map and its card show.
        poiStore.setSelectedPoi(poi instanceof Place ? new WLAddress((Place) poi) : poi);

        String query = searchState.getPendingQuery();

        // Has an effect only in SEARCH mode, as saveResults checks the mode.
        saveResults(query, searchState.getRecentResults());

        if (searchState.getDirection() == SearchMode.SEARCH) {

            CoreApplication appConfig = getHomeActivity().getCoreApplication();
            String userId = appConfig.getFavoriteGroupsManager().getUserId();

            // Falls back to a fixed user key when the favorites manager has no user id.
            if (userId == null) { userId = "SPOT_DEFAULT_USER"; }

            PrefsStore.setLastSearchCriteria(query, userId);
            // Only a plain search records the query; choosing a direction start or end does not.
            recentSearchStore.addSearch(query);
        }

        ViewUtils.hideSoftKeyboard(getHomeActivity().getSearchView());
        getHomeActivity().resetToMap();
    }

    private void refreshRecentSearches() {
        resultsAdapter.setRecentSearches(recentSearchStore.getMostRecent());
    }

    private void refreshFavoritePlaces() {
        resultsAdapter.setFavoritePlaces(favoritePlaceStore.getRecentPlaces());
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        onQueryChanged(query);

        // Trimmed before storing, so "  cafe " is saved as "cafe" and an all-blank submit stores
        // nothing.
        String keywords = CoreUtils.emptyIfNull(query).trim();

        if (keywords.length() >= 1) {
            recentSearchStore.addSearch(keywords);
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        onQueryChanged(query);
        return true;
    }

    private void onQueryChanged(String query) {

        String keywords = CoreUtils.emptyIfNull(query).trim();

        // A null or all-whitespace query trims to length 0 and clears the search.
        if (keywords.length() < 1) {

            // Stops any in-flight request and empties each result category in shared state; the
            // recent searches and favorite places held there are left as they are.
            searchEngine.cancel();
            currentQuery = null;
            searchState.setPendingQuery(null);

            UnifiedSearchResults searchResults = searchState.getRecentResults();
            searchResults.setAttributions(Collections.emptyList());
            searchResults.setAddresses(Collections.emptyList());
            searchResults.setPlaces(Collections.emptyList());
            searchResults.setStations(Collections.emptyList());
            searchResults.setOthers(Collections.emptyList());

            boolean listIsEmpty = keywords.length() == 0;
            boolean isSearch = searchState.getDirection() == SearchMode.SEARCH;

            // In SEARCH mode the cleared state is also saved, and the user's last criteria reset
            // to null.
            if (listIsEmpty && isSearch) {

                saveResults(null, searchResults);

                CoreApplication appConfig = getHomeActivity().getCoreApplication();
                String userId = appConfig.getFavoriteGroupsManager().getUserId();

                if (userId == null) { userId = "SPOT_DEFAULT_USER"; }

                PrefsStore.setLastSearchCriteria(null, userId);
            }

        } else if (keywords.length() >= 1 && !keywords.equals(currentQuery)) {

            currentQuery = keywords;
            searchState.setPendingQuery(currentQuery);
            searchEngine.search(currentQuery);
        }

        // Both branches end here, so the list and spinner always show the latest state.
        resultsAdapter.updateResults(currentQuery, searchState.getRecentResults());
        ViewUtils.setVisible(progressBar, searchEngine.isSearching());
    }

    @Override
    public void onResults(boolean success, String query, List<?> results, SearchController.ResultType resultType,
                          List<PlaceHtmlAttribution> attributions) {

        if (success) {

            // Results that arrive after the query was cleared stay out of the list, but
            // populateResults still stores them in state.
            if (!TextUtils.isEmpty(currentQuery)) {
                resultsAdapter.setItemsForCategory(results, resultType, attributions);
            }
            populateResults(query, results, resultType, attributions);
        }

        ViewUtils.setVisible(progressBar, searchEngine.isSearching());
    }

    private void populateResults(String query, List<?> results,
                                 SearchController.ResultType resultType,
                                 List<PlaceHtmlAttribution> attributions) {

        // Each callback replaces one category of the shared results; the categories are filled
        // independently as they arrive.
        UnifiedSearchResults appendTo = searchState.getRecentResults();

        switch (resultType) {

            case ADDRESS:
                appendTo.setAddresses((List) results);
                break;

            case PLACE:
                appendTo.setPlaces((List) results);
                // Attributions come with the places only.
                appendTo.setAttributions(attributions);
                break;

            case STATION:
                appendTo.setStations((List) results);
                break;

            case RECENT_SEARCH:
                appendTo.setRecentSearches((List) results);
                break;

            case FAVORITE_PLACE:
                appendTo.setFavoritePlaces((List) results);
                break;

            case POI:
                appendTo.setOthers((List) results);
                break;
        }

        // Only results for the query already saved in state update the saved copy; results for any
        // other query remain only in the recent results.
        if (query.equalsIgnoreCase(searchState.getQuery())) {
            saveResults(query, appendTo);
        }
    }

    private void saveResults(String query, UnifiedSearchResults searchResults) {

        // Outside SEARCH mode nothing is saved, so direction searches never overwrite the saved
        // search.
        if (this.searchState.getDirection() == SearchMode.SEARCH) {
            searchState.setQuery(query);
            searchState.setFavoriteResults(new UnifiedSearchResults(searchResults));
        }
    }

    private HomeActivity getHomeActivity() {
        // The fragment assumes its host is a HomeActivity; every activity call in this class goes
        // through this cast.
        return (HomeActivity)getActivity();
    }
}
