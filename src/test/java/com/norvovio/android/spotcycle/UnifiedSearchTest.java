/*
 * Checks unified search through SearchScreens: each test reaches the home map, opens search, types
 * or submits a query and reads the rows, the map selection and the stored recent searches.
 * Geocoder results come from the GeocoderService shadow's known list, which the first test fills
 * before it searches. The first test loops over the station, address and place kinds, reopening
 * search for each one, since tapping a row returns to the map. shows() walks a view tree to find
 * visible text.
 */
package com.norvovio.android.spotcycle;

import static com.norvovio.android.spotcycle.SearchScreens.address;
import static com.norvovio.android.spotcycle.SearchScreens.current;
import static com.norvovio.android.spotcycle.SearchScreens.rowOf;
import static com.norvovio.android.spotcycle.SearchScreens.search;
import static com.norvovio.android.spotcycle.SearchScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvovio.core.CoreApplication;
import com.norvovio.core.R;
import com.norvovio.core.data.WLAddress;
import com.norvovio.core.stations.ui.HomeActivity;
import com.norvovio.core.stations.ui.MapUiState;
import com.norvovio.core.stations.ui.StationMapFragment;
import com.norvovio.core.unifiedsearch.data.RecentSearchStorage;
import com.norvovio.core.unifiedsearch.ui.UnifiedSearchAdapter;
import com.norvovio.core.unifiedsearch.ui.UnifiedSearchAdapter.ItemType;
import com.norvovio.core.unifiedsearch.ui.UnifiedSearchFragment;
import com.norvovio.core.util.PointOfInterest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Unified search from the toolbar's search action, on the sample data and the local server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderService.class)
public class UnifiedSearchTest {
    /**
     * A new host for each test; SearchScreens.home starts it, and tearDown stops it after each
     * test.
     */
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    /** Whether a shown text view of the tree reads the text. */
    private static boolean shows(View view, String text) {
        // An invisible view hides its whole subtree, so none of its children are searched.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // The whole text must match exactly; a partial match does not count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void queryFindsStationPlaceAndAddressEachSelectableOnTheMap() throws Exception {
        HomeActivity<?> home = SearchScreens.home(host);
        // The addresses are registered after launch but before the search; the second one is far
        // from the map, and the test expects it to be left out.
        GeocoderService.known.add(address("250 De la Commune St W, Montreal", 45.5030, -73.5550));
        GeocoderService.known.add(address("De la Commune, Quebec City", 46.8100, -71.2100));
        MapUiState mapState = MapUiState.getInstance(home);
        RecentSearchStorage recent = ((CoreApplication) home.getApplication()).getRecentSearchStorage();

        // expected and kinds are read in step by index k: station, then address, then place.
        String[] expected = {"de la Commune / Place Jacques-Cartier", "250 De la Commune St W, Montreal", "Old Port Cafe"};
        ItemType[] kinds = {ItemType.STATION, ItemType.ADDRESS, ItemType.PLACE};
        for (int k = 0; k < kinds.length; k++) {
            // Search is opened again on each pass, because the tap at the end of the previous pass
            // returned to the map.
            UnifiedSearchFragment search = search(host, home, "Commune");
            UnifiedSearchAdapter adapter = (UnifiedSearchAdapter) search.getListAdapter();
            // one of each kind under its header (the address far from the map is left out); the
            // places end with the attribution row
            int row = rowOf(search, kinds[k]);
            // With a header just above the row and a header just below it (or the attribution row
            // for places), the first row of that kind is also the last, so there is exactly one.
            assertEquals(ItemType.HEADER, adapter.getItemKind(row - 1));
            assertEquals(kinds[k] == ItemType.PLACE ? ItemType.ATTRIBUTION_GOOGLE : ItemType.HEADER, adapter.getItemKind(row + 1));
            // with its distance from the device
            TextView distance = (TextView) adapter.getView(row, null, search.getListView()).findViewById(R.id.item_distance_value_lbl);
            // The pattern accepts values such as "350 m" or "1.2 km"; on failure the message shows
            // the actual text.
            assertTrue(distance.getText().toString(), distance.getText().toString().matches("[0-9.,]+ (m|km)"));

            PointOfInterest chosen = (PointOfInterest) tap(search, row);
            assertEquals(expected[k], chosen.getName());
            host.settle(400);
            // After the tap and a 400 ms settle, the map fragment is back in the container.
            assertTrue(current(home) instanceof StationMapFragment);
            // a place is pinned as an address
            PointOfInterest selected = mapState.getSelectedInterest();
            if (kinds[k] == ItemType.PLACE) {
                assertTrue(String.valueOf(selected), selected instanceof WLAddress);
                // A place becomes a new address object, so positions are compared rather than
                // identity.
                assertEquals(chosen.getPosition(), selected.getPosition());
            } else {
                // Stations and addresses are selected as the same instance the row held.
                assertSame(chosen, selected);
            }
            // the card opens on it
            assertTrue(expected[k], shows(current(home).getView(), expected[k]));
            // Each tap records the typed text "Commune" as the first stored search.
            assertEquals("Commune", recent.getAllSearches().get(0).mCriteria);
        }
    }

    @Test
    public void noResultsTextShowsOnlyWhenNothingMatches() throws Exception {
        HomeActivity<?> home = SearchScreens.home(host);
        String none = home.getString(R.string.no_search_results);
        // The query "qzxw" is expected to match nothing, so the empty-results text is shown.
        UnifiedSearchFragment search = search(host, home, "qzxw");
        assertTrue(shows(search.getView(), none));
        // The same search fragment is kept, and the new query replaces the old one; once "Peel"
        // finds results, the empty text must be hidden.
        home.getSearchView().setQuery("Peel", false);
        host.settle(800);
        assertFalse(shows(search.getView(), none));
    }

    @Test
    public void submitStoresTheTextAndBackReturnsToTheMap() throws Exception {
        HomeActivity<?> home = SearchScreens.home(host);
        RecentSearchStorage recent = ((CoreApplication) home.getApplication()).getRecentSearchStorage();
        search(host, home, "Peel");
        // Passing true submits the query; the stored criteria come out trimmed to "Peel".
        home.getSearchView().setQuery("  Peel ", true);
        host.settle(300);
        assertEquals("Peel", recent.getAllSearches().get(0).mCriteria);
        // Back closes search and returns to the map fragment.
        home.onBackPressed();
        host.settle(300);
        assertTrue(current(home) instanceof StationMapFragment);
    }
}
