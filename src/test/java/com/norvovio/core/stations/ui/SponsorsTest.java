/*
 * Tests the sponsor card and the sponsor and decorated pins on the map. Each test starts the local
 * Host server and opens the home screen on Montreal, then drives the map with taps and timed
 * settles. The first test registers intent handlers for the sponsor's web and dial links. It taps
 * station 6001, waits for the logo, picks each entry of the sponsor dialog and checks the intent
 * it starts. The second test polls the markers for the sponsor pin. It then clears the decorated
 * terminals so station 6003's pin is redrawn plain, and compares the two icons pixel by pixel.
 */
package com.norvovio.core.stations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.norvovio.android.spotcycle.Host;
import com.norvovio.core.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/**
 * Job 4, sponsors and decorations: the sponsored station's card shows the sponsor's logo and its
 * tap opens the sponsor dialog (website, phone); the sponsor pins are on the map; the decorated
 * stations' pins show the decoration.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SponsorsTest {
    /**
     * Assigned by each test once it starts the server; it stays null if a test fails before that.
     */
    private Host host;

    /**
     * Runs after every test, so the server is shut down even when an assertion fails.
     */
    @After
    public void tearDown() {
        // The null check covers a test that threw before the host was started.
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Adds a ResolveInfo to Robolectric's shadow package manager for an intent with exactly this
     * action and URI, so a lookup for a matching intent finds an activity.
     */
    private static void handles(String action, String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "handler";
        info.activityInfo.name = "handler.Activity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(action, Uri.parse(uri)), info);
    }

    /**
     * Climbs from the info window's current view until the parent is the ViewPager, giving the
     * pager child that holds the shown card page; with no ViewPager ancestor the walk ends in an
     * exception.
     */
    private static View page(HomeScreen home) {
        View view = home.fragment.infoWindowHelper.getCurrentView();
        while (!(view.getParent() instanceof ViewPager)) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void sponsoredStationCardOpensTheSponsorDialog() throws Exception {
        // The URL must match character for character: it is the data registered with handles and
        // the string compared with the started intent's data.
        String website = "http://127.0.0.1:" + Host.PORT + "/sponsors/cafe-velo.html";
        handles(Intent.ACTION_VIEW, website);
        handles(Intent.ACTION_DIAL, "tel:+1 514 555 0142");
        host = new Host().start();
        HomeScreen home = HomeScreen.open(host, "montreal", HomeScreen.MONTREAL);
        // Precondition: the sponsor data for station 6001 has loaded before the pin is tapped.
        assertTrue(home.fragment.sponsorsManager.hasStation("6001"));

        home.map.performMarkerClick(home.marker(6001));
        home.settle(300);
        ImageView logo = (ImageView) page(home).findViewById(R.id.sponsor_img);
        // The logo arrives asynchronously, so this polls in up to 20 rounds of 100 ms (2 s beyond
        // the first 300 ms), stopping as soon as a drawable is set.
        for (int i = 0; i < 20 && logo.getDrawable() == null; i++) {
            home.settle(100);
        }
        assertTrue(page(home).findViewById(R.id.sponsor_wrap).isShown());
        assertNotNull(logo.getDrawable());

        // The click opens an AlertDialog, which ShadowDialog returns as the latest dialog.
        page(home).findViewById(R.id.sponsor_wrap).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The sponsor's name is read from the appcompat title view of the dialog.
        assertEquals("Café Vélo", ((android.widget.TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // List position 0 is the website entry, which must start an ACTION_VIEW intent for the
        // sponsor page.
        dialog.getListView().performItemClick(null, 0, 0);
        Intent web = shadowOf(home.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(website, web.getDataString());

        // The area is clicked again so a fresh dialog offers position 1, the phone entry.
        page(home).findViewById(R.id.sponsor_wrap).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // getNextStartedActivity takes started intents in order, so after the view intent was
        // taken this one is the dial intent.
        Intent dial = shadowOf(home.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+1 514 555 0142", dial.getDataString());
    }

    @Test
    public void sponsorPinsAndDecoratedStationsShowOnTheMap() throws Exception {
        host = new Host().start();
        HomeScreen home = HomeScreen.open(host, "montreal", HomeScreen.MONTREAL);
        // Markers are matched with LatLng.equals, so this must be the sponsor pin's exact
        // position.
        LatLng downtown = new LatLng(45.5045, -73.566);
        Marker pin = null;
        // Polls in up to 20 rounds of 100 ms; each round scans every marker and keeps the last
        // visible one at that position.
        for (int i = 0; i < 20 && pin == null; i++) {
            for (Marker m : home.map.getMarkers()) {
                if (m.isVisible() && downtown.equals(m.getPosition())) {
                    pin = m;
                }
            }
            home.settle(100);
        }
        assertNotNull("sponsor pin", pin);
        // resolve turns the descriptor into a bitmap, which shows the pin's icon really exists.
        assertNotNull(pin.getIcon().resolve(RuntimeEnvironment.getApplication()));

        // the decorated stations are downloaded for the pins (6003 in Montreal)
        assertTrue(home.fragment.stationDecorations.getDecoratedStations().contains("6003"));

        // the decoration shows beside the pin: the decorated pin differs from the station's plain pin
        home.settle(200);
        // Keeps the decorated icon object so a change can be detected by reference below.
        BitmapDescriptor decorated = home.marker(6003).getIcon();
        // Clearing the decorated terminals makes the overlay redraw 6003's pin without its
        // decoration.
        home.fragment.directionsOverlay.setDecoratedTerminals(Collections.<String>emptySet());
        // == compares references: the loop waits, up to 20 rounds, for a new icon object.
        for (int i = 0; i < 20 && home.marker(6003).getIcon() == decorated; i++) {
            home.settle(100);
        }
        // sameAs compares the pixels of the two bitmaps, so the assertion fails if the decoration
        // drew nothing.
        assertFalse("decoration drawn on the pin", decorated.resolve(RuntimeEnvironment.getApplication())
                .sameAs(home.marker(6003).getIcon().resolve(RuntimeEnvironment.getApplication())));
    }
}
