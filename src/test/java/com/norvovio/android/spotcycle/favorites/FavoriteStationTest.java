/*
 * Robolectric tests that start the app through a Host and wait until the home map shows a visible
 * marker at BERRI. They then tap that marker's card star and check the result three ways: the live
 * favourites manager, the star's label, and a fresh manager built over the same database. The
 * static helpers here (app, launchToHome, mapFragment, markerAt, card, starLabel) are also used by
 * the other tests in this package. Every UI action is followed by host.settle so that posted work
 * runs before anything is asserted. tearDown stops whatever Host a test started.
 */
package com.norvovio.android.spotcycle.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.norvovio.android.spotcycle.Host;
import com.norvovio.android.spotcycle.SpotApplication;
import com.norvovio.core.R;
import com.norvovio.core.favorites.data.FavoriteGroupsManager;
import com.norvovio.core.stations.ui.HomeActivity;
import com.norvovio.core.stations.ui.InfoWindow;
import com.norvovio.core.stations.ui.StationMapFragment;
import com.norvovio.core.util.PrefsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** The star in a station's card adds the station to the city's default group and removes it. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteStationTest {
    /** Berri / de Maisonneuve, Montreal's station 6001. */
    static final LatLng BERRI = new LatLng(45.515299, -73.561273);
    /**
     * Stays null until launchHome runs, so tearDown must check it before stopping.
     */
    private Host host;
    private HomeActivity<?> home;
    private StationMapFragment map;

    @After
    public void tearDown() {
        // A test that fails before its Host starts leaves this null, and stopping it then would
        // throw inside tearDown.
        if (host != null) {
            host.stop();
        }
    }

    static SpotApplication app() {
        return (SpotApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * The Host has to be started before launchToHome drives it, and the map fragment is looked up
     * in the activity that launchToHome returns.
     */
    private void launchHome() throws Exception {
        host = new Host().start();
        home = launchToHome(host);
        map = mapFragment(home);
    }

    /**
     * From the launcher to the home map of Montreal (the device is there, the terms were accepted
     * before), once its stations are on the map.
     */
    static HomeActivity<?> launchToHome(Host host) {
        // Both the location and the terms acceptance are set before host.launch(), so the first
        // screens already see them.
        Host.setLocation("45.5064,-73.5625");
        PrefsStore.acceptTermsOfUse(app());
        host.launch();
        // After a first settle of 1500, the loop settles 100 more per round for at most 300
        // rounds. It stops early once a HomeActivity with the BERRI marker is in front, which
        // bounds the wait.
        Activity shown = host.settle(1500);
        for (int i = 0; i < 300 && !(shown instanceof HomeActivity && stationsShown((HomeActivity<?>) shown)); i++) {
            shown = host.settle(100);
        }
        // On failure the message shows the activity reached, the station count and, once a map
        // exists, its marker list, so a slow or missing load can be told apart.
        assertTrue(shown + " stations " + app().getStationsManager().getStationCount()
                + (shown instanceof HomeActivity && mapFragment((HomeActivity<?>) shown).getGoogleMap() != null
                ? " markers " + mapFragment((HomeActivity<?>) shown).getGoogleMap().getMarkers() : ""),
                shown instanceof HomeActivity && stationsShown((HomeActivity<?>) shown));
        return (HomeActivity<?>) shown;
    }

    /**
     * This is the readiness signal for launchToHome: the map exists and a visible marker sits at
     * BERRI.
     */
    private static boolean stationsShown(HomeActivity<?> home) {
        StationMapFragment map = mapFragment(home);
        return map.getGoogleMap() != null && markerAt(map.getGoogleMap(), BERRI) != null;
    }


    /**
     * Returns the first StationMapFragment among the activity's support fragments. Throwing
     * AssertionError makes the test fail with a clear message instead of a later
     * NullPointerException.
     */
    static StationMapFragment mapFragment(HomeActivity<?> home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof StationMapFragment) {
                return (StationMapFragment) f;
            }
        }
        throw new AssertionError("no map fragment");
    }

    /**
     * Matches the first visible marker whose latitude and longitude each lie within 1e-6 of the
     * position. For example, 45.515299 and 45.5152995 differ by 5e-7 and match. Hidden markers are
     * skipped, so a station removed by a filter yields null.
     */
    static Marker markerAt(GoogleMap googleMap, LatLng position) {
        for (Marker marker : googleMap.getMarkers()) {
            if (marker.isVisible() && Math.abs(position.latitude - marker.getPosition().latitude) < 1e-6
                    && Math.abs(position.longitude - marker.getPosition().longitude) < 1e-6) {
                return marker;
            }
        }
        return null;
    }

    /** The card (a page of the info pager) that shows the station or place named name. */
    static InfoWindow card(View root, String name) {
        // This is a depth-first search. An InfoWindow matches when its first header line equals
        // name, compared through contentEquals so styled text still matches. Otherwise each child
        // is searched in order and the first hit returned, or null when none matches.
        if (root instanceof InfoWindow) {
            TextView line1 = root.findViewById(R.id.header_line1_txt);
            if (line1 != null && name.contentEquals(line1.getText())) {
                return (InfoWindow) root;
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                InfoWindow found = card(((ViewGroup) root).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Casts the label straight away, so a card without fav_item_lbl fails here.
     */
    static String starLabel(InfoWindow card) {
        return ((TextView) card.findViewById(R.id.fav_item_lbl)).getText().toString();
    }

    @Test
    public void starFavouritesTheStationAndItSurvivesARestart() throws Exception {
        launchHome();
        Marker berri = markerAt(map.getGoogleMap(), BERRI);
        assertNotNull(berri);
        // Selecting the marker opens its card in the info pager, and the settle lets the pager
        // build that page.
        map.getGoogleMap().performMarkerClick(berri);
        host.settle(300);
        InfoWindow card = card(map.getView(), "Berri / de Maisonneuve");
        assertNotNull(card);
        // Before the tap the star offers to add the station.
        assertEquals(app().getString(R.string.info_window_add_to_fav_lbl), starLabel(card));

        card.findViewById(R.id.toolbar_fav_wrap).performClick();
        host.settle(500);

        FavoriteGroupsManager favorites = app().getFavoriteGroupsManager();
        assertTrue(favorites.isStationInFavorites(6001));
        // The card is found again by name, so the label is read from whatever page the pager now
        // shows.
        card = card(map.getView(), "Berri / de Maisonneuve");
        assertEquals(app().getString(R.string.info_window_remove_lbl), starLabel(card));

        // a restart: the database is closed and a new manager reads the default group again
        app().getComponent().close();
        // The probe reads the default group from the database again. That 6002 is absent shows
        // that only the starred station was stored.
        SpotFavoriteGroupsManagerProbe restarted = new SpotFavoriteGroupsManagerProbe();
        assertTrue(restarted.isStationInFavorites(6001));
        assertFalse(restarted.isStationInFavorites(6002));

        // the star again removes it
        card.findViewById(R.id.toolbar_fav_wrap).performClick();
        host.settle(500);
        // Removal is checked on the live manager here and on a fresh probe below, so both memory
        // and database lose 6001.
        assertFalse(favorites.isStationInFavorites(6001));
        assertEquals(app().getString(R.string.info_window_add_to_fav_lbl), starLabel(card(map.getView(), "Berri / de Maisonneuve")));
        assertFalse(new SpotFavoriteGroupsManagerProbe().isStationInFavorites(6001));
    }

    @Test
    public void withoutACurrentCityTheStarOnlyTellsWhy() throws Exception {
        // the server's data in a folder of the test's own, from which the city is withdrawn later
        Path data = Host.copyData(Files.createTempDirectory("data").toFile()).toPath();
        // The property is set only while launchHome runs and cleared in finally, so it is gone
        // even if the launch fails.
        System.setProperty("start.data", data.toString());
        try {
            launchHome();
        } finally {
            System.clearProperty("start.data");
        }
        map.getGoogleMap().performMarkerClick(markerAt(map.getGoogleMap(), BERRI));
        host.settle(300);

        Files.delete(data.resolve("cities/montreal"));
        // what the home screen does when it comes back to the front
        app().getCitiesManager().checkIfCityDataNeedsUpdating();
        // the star tapped before the city list the app then opens comes to the front
        for (int i = 0; i < 30 && app().getCitiesManager().getCurrentCityId() != null; i++) {
            // This waits for the city to be cleared by sleeping and draining the main looper, at
            // most 30 rounds of 100 ms.
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(null, app().getCitiesManager().getCurrentCityId());

        card(map.getView(), "Berri / de Maisonneuve").findViewById(R.id.toolbar_fav_wrap).performClick();
        ShadowLooper.idleMainLooper();
        // Without a current city, the star's only visible effect is this toast, and nothing is
        // stored.
        assertEquals(app().getString(R.string.not_logged_in_favorite_warning), ShadowToast.getTextOfLatestToast());
        assertFalse(app().getFavoriteGroupsManager().isStationInFavorites(6001));
        try (Stream<Path> files = Files.walk(data)) {
            // Paths are sorted in reverse so each file comes before the folder that holds it, for
            // example data/cities/x before data/cities. Each folder is then empty when it is
            // deleted.
            files.sorted(java.util.Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        }
    }

    /** The app's manager class, built anew on the same database, as the app builds it at start. */
    static class SpotFavoriteGroupsManagerProbe extends com.norvovio.android.spotcycle.favorites.SpotFavoriteGroupsManager {
        /**
         * Constructed from the app as a plain manager, and init() then reads the stored default
         * group.
         */
        SpotFavoriteGroupsManagerProbe() throws Exception {
            super(app());
            init();
        }
    }
}
