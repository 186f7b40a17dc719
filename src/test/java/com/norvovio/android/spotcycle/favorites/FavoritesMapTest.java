/*
 * Robolectric tests of the map's favourites filter and info pager over the four stations 6001 to
 * 6004, reusing FavoriteStationTest's launch and lookup helpers. The favourite helper selects a
 * station's marker and taps its card star. stationsShown reports which stations have a visible
 * marker, which is how the filter is observed. toggleImage reads which drawable resource the
 * toggle's current state came from. selectCity changes city on a background thread while the test
 * thread keeps the main looper running, so the reload can be checked.
 */
package com.norvovio.android.spotcycle.favorites;

import static com.norvovio.android.spotcycle.favorites.FavoriteStationTest.app;
import static com.norvovio.android.spotcycle.favorites.FavoriteStationTest.card;
import static com.norvovio.android.spotcycle.favorites.FavoriteStationTest.mapFragment;
import static com.norvovio.android.spotcycle.favorites.FavoriteStationTest.markerAt;
import static com.norvovio.android.spotcycle.favorites.FavoriteStationTest.launchToHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.widget.ImageButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.norvovio.android.spotcycle.Host;
import com.norvovio.core.R;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.stations.ui.StationMapFragment;
import com.norvovio.core.ui.RecyclingPagerAdapter;
import com.norvovio.core.util.PrefsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The favourites-only map: the toolbar's toggle and the long press on the bikes/docks button. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesMapTest {
    /**
     * Null until launchHome, and tearDown checks for that before stopping.
     */
    private Host host;
    private StationMapFragment map;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    private void launchHome() throws Exception {
        host = new Host().start();
        map = mapFragment(launchToHome(host));
    }

    private Station station(long id) {
        return app().getStationsManager().getStationById(id);
    }

    /** Selects the station on the map and taps the star of its card. */
    private void favourite(long id) {
        Station station = station(id);
        map.getGoogleMap().performMarkerClick(markerAt(map.getGoogleMap(), station.getPosition()));
        host.settle(200);
        card(map.getView(), station.getName()).findViewById(R.id.toolbar_fav_wrap).performClick();
        host.settle(300);
        assertTrue(app().getFavoriteGroupsManager().isStationInFavorites(id));
    }

    /** The stations whose markers show on the map. */
    private List<Long> stationsShown() {
        GoogleMap googleMap = map.getGoogleMap();
        List<Long> shown = new ArrayList<>();
        for (Station station : app().getStationsManager().getStations()) {
            Marker marker = markerAt(googleMap, station.getPosition());
            if (marker != null) {
                shown.add(station.getId());
            }
        }
        return shown;
    }

    /** The image the favourites toggle shows in its current state. */
    private int toggleImage() {
        // The drawable's getCurrent() is the one for the button's present state, and the
        // Robolectric shadow tells which resource it was created from.
        ImageButton toggle = map.getView().findViewById(R.id.fav_toggle_btn);
        return Shadows.shadowOf(toggle.getDrawable().getCurrent()).getCreatedFromResId();
    }

    @Test
    public void toggleShowsOnlyFavouriteStations() throws Exception {
        launchHome();
        assertEquals(List.of(6001L, 6002L, 6003L, 6004L), stationsShown());
        favourite(6003);
        // Clearing the selection first means no station is selected when the filter is toggled.
        map.clearSelection();
        host.settle(200);

        map.getView().findViewById(R.id.fav_toggle_btn).performClick();
        host.settle(300);
        // The filter setting is stored per city id.
        assertTrue(PrefsStore.isMapShowFavorites("montreal"));
        // With the filter on, only the one favourite, 6003, keeps a visible marker.
        assertEquals(List.of(6003L), stationsShown());
        assertEquals(R.drawable.misc_favorite_selected, toggleImage());

        // the long press on the bikes/docks button turns the filter off again
        map.getView().findViewById(R.id.fab_bikes_docks).performLongClick();
        host.settle(300);
        assertFalse(PrefsStore.isMapShowFavorites("montreal"));
        assertEquals(List.of(6001L, 6002L, 6003L, 6004L), stationsShown());
        assertEquals(R.drawable.misc_favorite_unselected, toggleImage());
    }

    @Test
    public void withoutFavouritesTheFilterTurnsOffWithTheAppsMessage() throws Exception {
        launchHome();
        // Toggling with no favourites leaves the setting off and shows the toast, and all four
        // markers stay.
        map.getView().findViewById(R.id.fav_toggle_btn).performClick();
        host.settle(300);
        assertFalse(PrefsStore.isMapShowFavorites("montreal"));
        assertEquals(app().getString(R.string.no_stations_in_group), ShadowToast.getTextOfLatestToast());
        assertEquals(4, stationsShown().size());
    }

    @Test
    public void cardPagesThroughFavouritesNearestFirst() throws Exception {
        launchHome();
        favourite(6001);
        favourite(6003);
        favourite(6002);
        // 6002 is selected: its card pages through the favourites by distance from it
        ViewPager pager = map.getView().findViewById(R.id.info_view_pager);
        RecyclingPagerAdapter<?> adapter = (RecyclingPagerAdapter<?>) pager.getAdapter();
        // Three favourites plus two more pages. The loop below reads pages 1 to 3 as the stations,
        // so pages 0 and 4 are the extra ones.
        assertEquals(3 + 2, adapter.getCount());
        List<Long> order = new ArrayList<>();
        for (int page = 1; page <= 3; page++) {
            order.add(((Station) adapter.getItem(page)).getId());
        }
        // 6002 is the selected station, so it comes first at distance zero, followed by 6003 and
        // then 6001.
        assertEquals(List.of(6002L, 6003L, 6001L), order);
    }

    /** The city picker's choice: setUserCity runs off the main thread, as the picker runs it. */
    private void selectCity(String cityId) throws Exception {
        // A one-element array lets the lambda hand back an exception, since it may only capture
        // effectively final locals. The exception is rethrown on the test thread.
        Exception[] failure = new Exception[1];
        Thread picker = new Thread(() -> {
            try {
                app().getCitiesManager().setUserCity(cityId);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        picker.start();
        // The host is settled every round while the picker thread is alive, so the main thread
        // keeps running until setUserCity returns.
        while (picker.isAlive()) {
            host.settle(100);
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        host.settle(500);
    }

    @Test
    public void favouritesReloadOnACityChange() throws Exception {
        launchHome();
        favourite(6001);
        selectCity("toronto");
        // After the switch the manager holds Toronto's default group, which is empty, so 6001 is
        // no longer found.
        assertFalse(app().getFavoriteGroupsManager().isStationInFavorites(6001));
        assertTrue(app().getFavoriteGroupsManager().getFavoriteStations().isEmpty());
        selectCity("montreal");
        assertTrue(app().getFavoriteGroupsManager().isStationInFavorites(6001));
        // each city has its one default group
        SQLiteDatabase db = app().getComponent().getReadableDatabase();
        for (String city : new String[] {"montreal", "toronto"}) {
            // Exactly one group per city shows that switching back to Montreal reused its group
            // rather than adding another.
            try (Cursor c = db.rawQuery("SELECT count(*) FROM favoritegroups WHERE city=?", new String[] {city})) {
                c.moveToFirst();
                assertEquals(city, 1, c.getInt(0));
            }
        }
    }
}
