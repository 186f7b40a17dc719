package com.norvovio.core.stations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.norvovio.android.spotcycle.GeocoderService;
import com.norvovio.android.spotcycle.Host;
import com.norvovio.core.R;
import com.norvovio.core.stations.data.Station;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

/**
 * Job 3, the station card: a tapped pin opens the card in the bottom sheet (name, bikes, docks,
 * distance, the address once opened by its header); swiping pages through the favourite stations
 * by distance; back closes it. A long press selects the nearest station with bikes (or docks).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderService.class)
public class StationCardTest {
    private Host host;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    private HomeScreen open() throws Exception {
        host = new Host().start();
        return HomeScreen.open(host, "montreal", HomeScreen.MONTREAL);
    }

    /** The card page now shown: the pager's child holding the current header. */
    private static View page(HomeScreen home) {
        View view = home.fragment.infoWindowHelper.getCurrentView();
        while (!(view.getParent() instanceof ViewPager)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static String text(HomeScreen home, int id) {
        return ((TextView) page(home).findViewById(id)).getText().toString();
    }

    private static View sheet(HomeScreen home) {
        return home.view(R.id.info_bottom_sheet);
    }

    private static void tap(HomeScreen home, long stationId) {
        home.map.performMarkerClick(home.marker(stationId));
        home.settle(300);
    }

    @Test
    public void tappedPinOpensItsCardAndBackClosesIt() throws Exception {
        Address berri = new Address(Locale.CANADA);
        berri.setAddressLine(0, "1500 Rue Berri");
        berri.setAddressLine(1, "Montréal, QC H2L 4K9");
        berri.setLatitude(45.5153);
        berri.setLongitude(-73.5613);
        GeocoderService.known.add(berri);

        HomeScreen home = open();
        tap(home, 6001);
        assertTrue(sheet(home).isShown());
        assertEquals(6001L, ((Station) home.fragment.mapState.getSelectedInterest()).getId());
        assertEquals("Berri / de Maisonneuve", text(home, R.id.header_line1_txt));
        assertEquals("8", text(home, R.id.bikes_txt));
        assertEquals("11", text(home, R.id.docks_txt));
        assertEquals("994 m", text(home, R.id.distance_txt));

        // the header opens the card, where the second line is the station's address
        page(home).findViewById(R.id.header_wrap).performClick();
        home.settle(600);
        assertEquals(BottomSheetHelper.SheetState.OPEN, home.fragment.infoWindow.getState());
        assertTrue(text(home, R.id.header_line2_txt).contains("1500 Rue Berri"));
        page(home).findViewById(R.id.header_wrap).performClick();
        home.settle(600);
        assertEquals(BottomSheetHelper.SheetState.SHOWING, home.fragment.infoWindow.getState());

        home.activity.onBackPressed();
        home.settle(600);
        assertTrue(!sheet(home).isShown());
        assertEquals(null, home.fragment.mapState.getSelectedInterest());
    }

    @Test
    public void swipePagesThroughTheFavouriteStationsByDistance() throws Exception {
        HomeScreen home = open();
        for (long id : new long[] {6001, 6003, 6002}) {
            tap(home, id);
            page(home).findViewById(R.id.toolbar_fav_wrap).performClick();
            home.settle(500);
        }
        home.activity.onBackPressed();
        home.settle(300);
        // the list is built around the tapped station
        tap(home, 6001);
        ViewPager pager = (ViewPager) home.view(R.id.info_view_pager);
        // 3 favourites, looping: a copy at each end
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("Berri / de Maisonneuve", text(home, R.id.header_line1_txt));
        // from 6001, the next nearest is 6003 (about 1 km), then 6002 (about 1.5 km)
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        home.settle(300);
        assertEquals(6003L, ((Station) home.fragment.mapState.getSelectedInterest()).getId());
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        home.settle(300);
        assertEquals(6002L, ((Station) home.fragment.mapState.getSelectedInterest()).getId());
        // the camera follows the card
        for (int i = 0; i < 10 && !home.station(6002).getPosition().equals(home.map.getCameraPosition().target); i++) {
            home.settle(100);
        }
        assertEquals(home.station(6002).getPosition(), home.map.getCameraPosition().target);
    }

    @Test
    public void longPressSelectsTheNearestStationWithBikesOrDocks() throws Exception {
        HomeScreen home = open();
        // 6002 is nearest but has no bikes; 6003 is next
        home.map.performMapLongClick(home.map.getCameraPosition().target);
        home.settle(300);
        assertEquals(6003L, ((Station) home.fragment.mapState.getSelectedInterest()).getId());
        assertTrue(sheet(home).isShown());

        home.activity.onBackPressed();
        home.settle(300);
        home.view(R.id.fab_bikes_docks).performClick();
        // docks: 6002 (15 docks) is the nearest
        home.map.performMapLongClick(home.map.getCameraPosition().target);
        home.settle(300);
        assertEquals(6002L, ((Station) home.fragment.mapState.getSelectedInterest()).getId());
    }
}
