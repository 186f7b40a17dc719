/*
 * Tests the search rules through a SearchController built by hand against the running application.
 * The listener stores each answering source's list and success flag by ResultType. search then
 * runs a query and pumps the main looper until the expected number of sources have answered.
 * Before searching, each test sets a location and map bounds built by around, and adds addresses
 * to the shadow geocoder's known list. The last test drives the recent-search storage directly and
 * reads it back through a second storage.
 */
package com.norvovio.core.unifiedsearch.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Address;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;
import com.norvovio.android.spotcycle.GeocoderService;
import com.norvovio.android.spotcycle.Host;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.unifiedsearch.data.RecentSearch;
import com.norvovio.core.unifiedsearch.data.RecentSearchStorage;
import com.norvovio.core.util.PointOfInterest;
import com.norvovio.core.util.PrefsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The rules search rests on: minimum query lengths per source, the Places radius clamp, the
 * address search area, and the recent-search limit and order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderService.class)
public class SearchRulesTest {
    /** Montreal centre; Old Port Cafe (places file) lies 0.8 km from it. */
    private static final LatLng CENTRE = new LatLng(45.5064, -73.5625);

    /**
     * Started in setUp before the controller, so searches that go to the local server can reach
     * it.
     */
    private Host host;
    private CoreApplication app;
    private SearchController controller;
    /**
     * Keyed by result type, and each callback overwrites its type's entry, so the size counts
     * distinct sources that answered.
     */
    private final Map<SearchController.ResultType, List<?>> results = new EnumMap<>(SearchController.ResultType.class);
    private final Map<SearchController.ResultType, Boolean> success = new EnumMap<>(SearchController.ResultType.class);

    /**
     * controller.app is assigned directly rather than injected.
     */
    @Before
    public void setUp() throws Exception {
        host = new Host().start();
        app = (CoreApplication) RuntimeEnvironment.getApplication();
        controller = new SearchController();
        controller.app = app;
        // Both maps are filled from this callback, which runs when the main looper is idled.
        controller.setListener(new SearchController.SearchListener() {
            @Override
            public void onResults(boolean ok, String query, List<?> list, SearchController.ResultType type,
                                  List<com.norvovio.core.places.data.PlaceHtmlAttribution> attributions) {
                results.put(type, list);
                success.put(type, ok);
            }
        });
    }

    @After
    public void tearDown() {
        // Outstanding searches are cancelled before the server stops.
        controller.cancel();
        host.stop();
    }

    /** Runs the query and waits until `count` sources answered (or a while when none should). */
    private void search(String query, int count) throws InterruptedException {
        // Cleared first so the counts reflect only this query's answers.
        results.clear();
        success.clear();
        controller.search(query);
        // The deadline is 300 ms when no source should answer, otherwise 15 s. Each pass idles the
        // main looper so posted results are delivered, and sleeps 10 ms to let background work go
        // on.
        long end = System.currentTimeMillis() + (count == 0 ? 300 : 15000);
        while (System.currentTimeMillis() < end && results.size() < count) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // anything more that would come
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Bounds whose north-east corner lies `metres` from the centre (the search radius). */
    private static LatLngBounds around(LatLng centre, double metres) {
        // The south-west corner lies at bearing 225 and the north-east one at 45, both metres
        // away, so each side is about metres × √2. For example, around(CENTRE, 3000) spans about
        // 4.24 km.
        return new LatLngBounds(SphericalUtil.computeOffset(centre, metres, 225), SphericalUtil.computeOffset(centre, metres, 45));
    }

    private static List<String> names(List<?> found) {
        List<String> names = new ArrayList<>();
        for (Object o : found) {
            // Every result must be a PointOfInterest, or the cast throws.
            names.add(((PointOfInterest) o).getName());
        }
        return names;
    }

    private static Address address(String line, LatLng at) {
        // The address has one line and coordinates; the shadow geocoder returns it from its known
        // list.
        Address a = new Address(Locale.CANADA);
        a.setAddressLine(0, line);
        a.setLatitude(at.latitude);
        a.setLongitude(at.longitude);
        return a;
    }

    @Test
    public void localSearchFromOneCharacterPlacesAndAddressesFromThree() throws Exception {
        // The known address lies at the centre, well inside the 3 km box.
        controller.setLocation(CENTRE, around(CENTRE, 3000));
        GeocoderService.known.add(address("1 Cafe Lane, Montreal", CENTRE));

        // With count 0 the wait is only 300 ms, and no source may answer an empty query.
        search("", 0);
        assertTrue(results.toString(), results.isEmpty());

        // Two characters: exactly four sources answer, and places and addresses are not among
        // them.
        search("Ca", 4);
        assertEquals(results.keySet().toString(), 4, results.size());
        assertFalse(results.containsKey(SearchController.ResultType.PLACE));
        assertFalse(results.containsKey(SearchController.ResultType.ADDRESS));

        // Three characters: all six sources answer, and Old Port Cafe is the first place.
        search("Caf", 6);
        assertEquals(results.keySet().toString(), 6, results.size());
        assertEquals(names(results.get(SearchController.ResultType.PLACE)).toString(), "Old Port Cafe",
                names(results.get(SearchController.ResultType.PLACE)).get(0));
        assertEquals("[1 Cafe Lane, Montreal]", names(results.get(SearchController.ResultType.ADDRESS)).toString());
    }

    @Test
    public void placesRadiusIsClampedTo4kmAtLeastAnd50kmAtMost() throws Exception {
        // 3 km north of Old Port Cafe, with a map 500 m across: the search still reaches 4 km
        LatLng north = SphericalUtil.computeOffset(new LatLng(45.5055, -73.5535), 3000, 0);
        // A 500 m corner distance gives a box only about 707 m across, far smaller than the 3 km
        // to the cafe.
        controller.setLocation(north, around(north, 500));
        search("Cafe", 6);
        assertTrue(success.get(SearchController.ResultType.PLACE));
        assertEquals("[Old Port Cafe]", names(results.get(SearchController.ResultType.PLACE)).toString());

        // a map 400 km across asks for no more than the service's 50 km, so the search succeeds
        controller.setLocation(north, around(north, 200000));
        search("Cafe", 6);
        assertTrue(success.get(SearchController.ResultType.PLACE));
        assertEquals("[Old Port Cafe]", names(results.get(SearchController.ResultType.PLACE)).toString());
    }

    @Test
    public void addressesAreSoughtInTheMapFrom20kmElseIn20kmAroundAndWithin100km() throws Exception {
        // The two addresses lie due east (bearing 90), 18 km and 150 km from the centre.
        LatLng east18km = SphericalUtil.computeOffset(CENTRE, 18000, 90);
        LatLng east150km = SphericalUtil.computeOffset(CENTRE, 150000, 90);
        GeocoderService.known.add(address("18 Rue Principale, east", east18km));
        GeocoderService.known.add(address("150 Rue Principale, far east", east150km));

        // a small map: a box whose corners lie 20 km away (edges ~14 km), so 18 km east is out
        controller.setLocation(CENTRE, around(CENTRE, 5000));
        // Both addresses are outside the search box here, so the address list is empty.
        search("Rue Principale", 6);
        assertTrue(results.toString(), results.get(SearchController.ResultType.ADDRESS).isEmpty());

        // a map reaching 200 km: its bounds are used, but only addresses within 100 km are kept
        controller.setLocation(CENTRE, around(CENTRE, 200000));
        search("Rue Principale", 6);
        // The 150 km address falls inside the large map but is dropped beyond 100 km, leaving only
        // the 18 km one.
        assertEquals("[18 Rue Principale, east]", names(results.get(SearchController.ResultType.ADDRESS)).toString());
    }

    @Test
    public void recentSearchesKeepTheNewest20NewestFirst() throws Exception {
        RecentSearchStorage storage = app.getRecentSearchStorage();
        // Loading is asynchronous, so the loop below pumps the main looper for up to 10 s.
        storage.load();
        long end = System.currentTimeMillis() + 10000;
        while (!storage.isLoaded() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(storage.isLoaded());

        // Timestamps 1001 to 1025 make q25 the newest, so the 20 kept are q25 down to q6.
        for (int i = 1; i <= 25; i++) {
            storage.addSearchAt("q" + i, 1000 + i);
        }
        // A blank query with the latest time is not stored: the list stays at 20 and q25 is still
        // first.
        storage.addSearchAt("   ", 5000);
        List<RecentSearch> all = storage.getAllSearches();
        assertEquals(20, all.size());
        assertEquals("q25", all.get(0).mCriteria);
        assertEquals("q6", all.get(19).mCriteria);

        // searching again moves the text to the top, once
        storage.addSearchAt("q10", 2000);
        all = storage.getAllSearches();
        assertEquals(20, all.size());
        assertEquals("q10", all.get(0).mCriteria);
        assertEquals("q25", all.get(1).mCriteria);
        // getMostRecent returns only the first three entries.
        assertEquals(3, storage.getMostRecent().size());

        // stored under RECENT_SEARCHES: a fresh storage reads the same list back
        RecentSearchStorage reread = new RecentSearchStorage();
        // A new storage loads what the first one saved, again polled for up to 10 s.
        reread.load();
        end = System.currentTimeMillis() + 10000;
        while (!reread.isLoaded() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(all, reread.getAllSearches());
        // The stored value is a JSON array whose first object is q10.
        assertTrue(PrefsStore.getPreferences().getString("RECENT_SEARCHES", "").startsWith("[{\"mCriteria\":\"q10\""));
    }
}
