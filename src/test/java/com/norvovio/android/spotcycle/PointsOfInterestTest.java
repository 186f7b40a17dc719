/*
 * Drives the app's home screen against the local server's point-of-interest data and checks it
 * three ways: the manager's cached lists, the markers on the map and the search rows. The first
 * test also turns one type off through the map settings' chooser and checks that the map and
 * search follow. The second serves a private copy of the data, so it can edit a file and check
 * when a refresh fetches again. Each test makes its own Host and stops its server afterwards.
 */
package com.norvovio.android.spotcycle;

import static com.norvovio.android.spotcycle.SearchScreens.current;
import static com.norvovio.android.spotcycle.SearchScreens.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.R;
import com.norvovio.core.cache.CachedJsonResource;
import com.norvovio.core.poi.PoiManager;
import com.norvovio.core.poi.cache.model.PoiType;
import com.norvovio.core.poi.model.Poi;
import com.norvovio.core.stations.ui.HomeActivity;
import com.norvovio.core.stations.ui.StationMapFragment;
import com.norvovio.core.unifiedsearch.ui.UnifiedSearchAdapter;
import com.norvovio.core.unifiedsearch.ui.UnifiedSearchFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;
import java.util.List;

/** Points of interest from the local server: on the map, in search, the type chooser. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderService.class)
public class PointsOfInterestTest {
    /**
     * A new Host per test; its server listens on the fixed Host.PORT, so it has to be stopped
     * before another test starts one.
     */
    private final Host host = new Host();

    @After
    public void tearDown() {
        // Runs after a failed test too, freeing Host.PORT for the next test's server.
        host.stop();
    }

    /**
     * Counts markers rather than points: for each point, every marker at exactly its position adds
     * the point's name. Two markers on one point add it twice, and a point with no marker adds
     * nothing; the tests compare this count with the list's size.
     */
    private static List<String> markersAt(GoogleMap map, List<Poi> pois) {
        List<String> names = new ArrayList<>();
        for (Poi poi : pois) {
            for (Marker marker : map.getMarkers()) {
                if (marker.getPosition().equals(poi.getPosition())) {
                    names.add(poi.getName());
                }
            }
        }
        return names;
    }

    /**
     * Depth-first search of the view tree; returns the first ListView met, or null when the tree
     * has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void poisShowOnTheMapAndInSearchAndTheChooserHidesAType() throws Exception {
        HomeActivity<?> home = SearchScreens.home(host);
        // The test reads the types, cached lists and enabled flags straight from this manager
        // rather than from the screens.
        PoiManager pois = ((CoreApplication) home.getApplication()).getHistoryManager();
        List<String> types = new ArrayList<>();
        for (PoiType type : pois.getPois()) {
            types.add(type.getTypeId());
        }
        // Types come in this order; row 1 clicked in the chooser below is the one that turns
        // repair off.
        assertEquals("[metro, repair]", types.toString());
        List<Poi> metro = pois.getCachedPois().get("metro");
        List<Poi> repair = pois.getCachedPois().get("repair");
        assertEquals(4, metro.size());
        assertTrue(pois.getTypeIcon("metro") != null);

        StationMapFragment map = (StationMapFragment) current(home);
        assertEquals(metro.size(), markersAt(map.getGoogleMap(), metro).size());
        // Repair's count is checked the same way, though its size is not fixed here.
        assertEquals(repair.size(), markersAt(map.getGoogleMap(), repair).size());

        UnifiedSearchFragment search = search(host, home, "Peel");
        // The adapter's item at the POI row is the Poi itself, so the name check reads the model,
        // not the row's text.
        Object found = search.getListAdapter().getItem(SearchScreens.rowOf(search, UnifiedSearchAdapter.ItemType.POI));
        assertEquals("Peel", ((Poi) found).getName());
        home.onBackPressed();
        // Back closes search; the settle lets the map return before the settings button is
        // clicked.
        host.settle(300);

        // the map settings, "points of interest": two types, so the chooser
        home.findViewById(R.id.map_settings_btn).performClick();
        host.settle(300);
        Fragment settings = current(home);
        settings.getView().findViewById(R.id.display_pois_wrap).performClick();
        host.settle(300);
        // Host.dialogs lists only showing dialogs of DialogFragments, so get(0) finds the chooser
        // only when it is shown that way.
        AlertDialog chooser = (AlertDialog) Host.dialogs(home).get(0);
        ListView rows = findList(chooser.getWindow().getDecorView());
        assertEquals(2, rows.getAdapter().getCount());
        // Builds a fresh row view for position 1, as the list would pass on a tap; the id argument
        // is 1 as well.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        host.settle(300);
        assertTrue(pois.isTypeEnabled("metro"));
        assertTrue(!pois.isTypeEnabled("repair"));

        // back on the map the repair stands are gone and the metro stations stay; search skips them
        chooser.cancel();
        home.onBackPressed();
        // The longer settle gives the map time to come back and redraw its markers after the
        // chooser and settings close.
        host.settle(800);
        map = (StationMapFragment) current(home);
        assertEquals(0, markersAt(map.getGoogleMap(), repair).size());
        assertEquals(metro.size(), markersAt(map.getGoogleMap(), metro).size());
        search = search(host, home, "Repair stand");
        // No rows at all for the disabled type's name.
        assertEquals(0, search.getListAdapter().getCount());
    }

    @Test
    public void poiListsAreCachedAndRefreshedAfterSixHours() throws Exception {
        // the server's data in a folder of its own, so the test can change a file
        Path data = Host.copyData(Files.createTempDirectory("poi-data").toFile()).toPath();
        // Host.start reads start.data, so the server serves the copy; the finally clears it, so
        // later tests read stubs/data even when starting fails.
        System.setProperty("start.data", data.toString());
        HomeActivity<?> home;
        try {
            home = SearchScreens.home(host);
        } finally {
            System.clearProperty("start.data");
        }
        PoiManager pois = ((CoreApplication) home.getApplication()).getHistoryManager();
        assertEquals(4, pois.getCachedPois().get("metro").size());
        assertTrue(new File(home.getFilesDir(), "pois_montreal_metro.json").isFile());

        // the server drops a station: within six hours a refresh does not ask
        Path metro = data.resolve("poi/montreal/metro");
        String json = new String(Files.readAllBytes(metro), StandardCharsets.UTF_8);
        // Finds the separator before the array's last object; the write keeps everything before it
        // and closes the array and outer object. The file must keep this exact layout: with no
        // match lastIndexOf gives -1 and substring throws.
        int peel = json.lastIndexOf(",\n  {");
        Files.write(metro, (json.substring(0, peel) + "\n ]\n}\n").getBytes(StandardCharsets.UTF_8));
        pois.refresh();
        host.settle(500);
        // Still four: the cached list is younger than the refresh interval, so the refresh does
        // not fetch.
        assertEquals(4, pois.getCachedPois().get("metro").size());

        // six hours after the last answer it asks again and takes the new list
        Field fetchers = PoiManager.class.getDeclaredField("poiFetchers");
        fetchers.setAccessible(true);
        // The fetchers are private and keyed by type id; the metro one is a CachedJsonResource
        // whose mTimestamp marks its last answer.
        Object fetcher = ((Map<?, ?>) fetchers.get(pois)).get("metro");
        Field stamp = CachedJsonResource.class.getDeclaredField("mTimestamp");
        stamp.setAccessible(true);
        // Back-dates the stamp by the interval plus one second: a stamp T becomes T -
        // REFRESH_INTERVAL - 1000, so the next refresh finds it older than the interval by at
        // least a second.
        stamp.setLong(fetcher, stamp.getLong(fetcher) - CachedJsonResource.REFRESH_INTERVAL - 1000);
        pois.refresh();
        host.settle(500);
        // Three: this refresh fetched the edited file.
        assertEquals(3, pois.getCachedPois().get("metro").size());
    }
}
