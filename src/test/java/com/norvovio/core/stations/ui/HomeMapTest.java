/*
 * Robolectric tests that start a fresh Host for each test and open the home screen of one sample
 * city through HomeScreen.open, which returns only once every listed station has a pin. They then
 * check the map camera, the station count and the pins against the station data. The Montreal test
 * also checks the drawer, the search item and the buttons, then toggles the pin style by clicking
 * the bikes/docks button. tearDown stops the host after each test.
 */
package com.norvovio.core.stations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.Menu;

import com.google.android.gms.maps.model.Marker;
import com.norvovio.android.spotcycle.Host;
import com.norvovio.android.spotcycle.ui.SpotHomeActivity;
import com.norvovio.core.R;
import com.norvovio.core.shared.PinMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1, the map with station pins: the home screen of each sample city (one per feed type) shows
 * the drawer, the toolbar with search and the map on the city with one pin per station, drawn by
 * the pin style for bikes or docks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeMapTest {
    /**
     * Set by open and read by tearDown; it stays null if Host.start throws, so tearDown skips
     * stop.
     */
    private Host host;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Starts a new host for this test, then opens the city with the given device fix as "lat,lng".
     */
    private HomeScreen open(String cityId, String location) throws Exception {
        host = new Host().start();
        return HomeScreen.open(host, cityId, location);
    }

    /**
     * Renders the marker's icon descriptor to a Bitmap with the application context, so that pins
     * can be compared pixel by pixel with sameAs.
     */
    private static Bitmap icon(Marker marker) {
        return marker.getIcon().resolve(RuntimeEnvironment.getApplication());
    }

    @Test
    public void montrealXmlFeedShowsItsStationPins() throws Exception {
        HomeScreen home = open("montreal", HomeScreen.MONTREAL);
        assertTrue(home.activity instanceof SpotHomeActivity);
        assertNotNull(home.activity.findViewById(R.id.drawer_layout));
        Menu menu = shadowOf(home.activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_search).isVisible());
        assertTrue(home.view(R.id.fab_bikes_docks).isShown());
        assertTrue(home.view(R.id.refresh_btn).isShown());
        // the map on the city centre, one pin per station at its place
        assertEquals(45.5064, home.map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(-73.5625, home.map.getCameraPosition().target.longitude, 1e-4);
        // The Montreal sample has four stations, with ids 6001 to 6004, which the loop below
        // walks.
        assertEquals(4, home.fragment.directionsOverlay.getStations().size());
        for (long id = 6001; id <= 6004; id++) {
            Marker pin = home.marker(id);
            assertTrue(pin.isVisible());
            assertEquals(home.station(id).getPosition(), pin.getPosition());
            assertNotNull(icon(pin));
        }
        // bikes mode: 6002 (no bikes), 6003 (19 bikes) and 6004 (out of service) are drawn apart;
        // docks mode redraws them
        assertEquals(PinMode.BIKE, home.fragment.mapState.getPinMode());
        // The icon before the toggle is kept as the baseline, so the redraw after the click can be
        // detected.
        Bitmap emptyBikes = icon(home.marker(6002));
        assertFalse(emptyBikes.sameAs(icon(home.marker(6003))));
        assertFalse(emptyBikes.sameAs(icon(home.marker(6004))));
        home.view(R.id.fab_bikes_docks).performClick();
        // Polls for up to 20 × 100 ms = 2 s and stops as soon as the pin of 6002 no longer matches
        // the baseline. The asserts after it still fail if no redraw came.
        for (int i = 0; i < 20 && emptyBikes.sameAs(icon(home.marker(6002))); i++) {
            home.settle(100);
        }
        assertEquals(PinMode.DOCK, home.fragment.mapState.getPinMode());
        assertFalse(emptyBikes.sameAs(icon(home.marker(6002))));
    }

    @Test
    public void torontoJsonFeedShowsItsStationPins() throws Exception {
        HomeScreen home = open("toronto", "43.6532,-79.3832");
        // The camera latitude 43.64985 differs from the device fix 43.6532, so the map is centred
        // from the city data and not from the device.
        assertEquals(43.64985, home.map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(4, home.fragment.directionsOverlay.getStations().size());
        assertEquals("Union Station", home.station(7001).getName());
        assertEquals(home.station(7001).getPosition(), home.marker(7001).getPosition());
    }

    @Test
    public void ottawaGbfsFeedsShowTheirStationPins() throws Exception {
        HomeScreen home = open("ottawa", "45.4215,-75.6972");
        // Here as well the expected target of 45.42385 is not the device fix of 45.4215.
        assertEquals(45.42385, home.map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(4, home.fragment.directionsOverlay.getStations().size());
        assertEquals("Parliament Hill / Wellington St", home.station(8001).getName());
        assertEquals(home.station(8004).getPosition(), home.marker(8004).getPosition());
    }
}
