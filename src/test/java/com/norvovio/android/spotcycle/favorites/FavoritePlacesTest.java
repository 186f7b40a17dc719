/*
 * Checks favourite places through an address card on the home map. dropPin() selects a new address
 * the way the map does, and shownCard() finds the visible card, whose star and edit buttons the
 * tests click. Results are read from the FavoritePlaceManager and from the JSON stored in
 * preferences under KEY. The tests cover add, rename and remove, the limit of 20, places that tie
 * on name and time, and a missing city. Each test launches its own host, and tearDown stops it.
 */
package com.norvovio.android.spotcycle.favorites;

import static com.norvovio.android.spotcycle.favorites.FavoriteStationTest.app;
import static com.norvovio.android.spotcycle.favorites.FavoriteStationTest.mapFragment;
import static com.norvovio.android.spotcycle.favorites.FavoriteStationTest.launchToHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.norvovio.android.spotcycle.Host;
import com.norvovio.android.spotcycle.cityfavorites.CityFavoritePlaces;
import com.norvovio.core.R;
import com.norvovio.core.data.WLAddress;
import com.norvovio.core.favoriteplaces.FavoritePlace;
import com.norvovio.core.favoriteplaces.FavoritePlaceManager;
import com.norvovio.core.stations.ui.HomeActivity;
import com.norvovio.core.stations.ui.InfoWindow;
import com.norvovio.core.stations.ui.StationMapFragment;
import com.norvovio.core.util.PrefsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Favourite places from an address's card: add, rename, remove, and their limit. */
@RunWith(RobolectricTestRunner.class)
public class FavoritePlacesTest {
    /**
     * This position is used for each dropped pin, and for the first place saved directly.
     */
    private static final LatLng PIN = new LatLng(45.5040, -73.5560);
    /**
     * The preference key under which the city's places are stored as JSON, which the assertions
     * read back.
     */
    private static final String KEY = "montrealPREF_FAVORITE_PLACES";
    private Host host;
    private HomeActivity<?> home;
    private StationMapFragment map;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    private void launchHome() throws Exception {
        host = new Host().start();
        home = launchToHome(host);
        map = mapFragment(home);
    }

    private FavoritePlaceManager places() {
        return app().getFavoritePlacesConfig();
    }

    /** A dropped pin chosen as the map takes a chosen point: its pin, its address looked up, its card. */
    private WLAddress dropPin(LatLng position) {
        // The address starts from a position only; the 300 ms settle leaves time for its address
        // lookup and its card to appear.
        WLAddress pin = new WLAddress(position);
        map.handleInterestType(pin);
        map.showInterest(pin);
        host.settle(300);
        return pin;
    }

    /** The card on show: the info pager's page for the selection. */
    private InfoWindow shownCard() {
        // The pager may hold several pages, and the card on show is the visible InfoWindow among
        // them.
        ViewGroup pager = map.getView().findViewById(R.id.info_view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page instanceof InfoWindow && page.getVisibility() == View.VISIBLE) {
                return (InfoWindow) page;
            }
        }
        throw new AssertionError("no card shown");
    }

    @Test
    public void aDroppedPinBecomesAFavouritePlaceIsRenamedAndRemoved() throws Exception {
        launchHome();
        dropPin(PIN);

        // Tapping the star on an address that is not yet a favourite adds it as a place.
        shownCard().findViewById(R.id.toolbar_fav_wrap).performClick();
        host.settle(300);
        List<FavoritePlace> all = places().getAllPlaces();
        assertEquals(1, all.size());
        FavoritePlace place = all.get(0);
        assertEquals(PIN, place.getPosition());
        // The stored JSON must contain the new place's id, which shows the save reached
        // preferences.
        assertTrue(PrefsStore.getPreferences().getString(KEY, "").contains("\"mId\":" + place.getId()));

        // edit -> the rename dialog (id 201) -> the new name
        shownCard().findViewById(R.id.toolbar_edit_pin_wrap).performClick();
        host.settle(300);
        // The rename dialog is found by its tag, and getDialog gives the AlertDialog that holds
        // the text field.
        DialogFragment rename = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("wlInputDialogFrg");
        assertNotNull(rename);
        AlertDialog dialog = (AlertDialog) rename.getDialog();
        ((EditText) dialog.findViewById(android.R.id.input)).setText("Market");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(300);
        assertEquals("Market", places().getAllPlaces().get(0).getName());
        assertTrue(PrefsStore.getPreferences().getString(KEY, "").contains("\"mName\":\"Market\""));

        // the star again removes it: the place is a plain pin again
        shownCard().findViewById(R.id.toolbar_fav_wrap).performClick();
        host.settle(300);
        assertTrue(places().getAllPlaces().isEmpty());
        // After the last place is removed, the stored value is an empty JSON array, not a missing
        // key.
        assertEquals("[]", PrefsStore.getPreferences().getString(KEY, ""));
    }

    @Test
    public void atMostTwentyPlaces() throws Exception {
        launchHome();
        for (int i = 0; i < 20; i++) {
            // places are kept newest first: each one a moment after the last
            Thread.sleep(2);
            // addPlace returns non-null for each of the first 20 places; the 21st returns null.
            assertNotNull(places().addPlace(new WLAddress(new LatLng(45.50 + i * 0.001, -73.55))));
        }
        assertNull(places().addPlace(new WLAddress(new LatLng(45.60, -73.55))));

        dropPin(PIN);
        shownCard().findViewById(R.id.toolbar_fav_wrap).performClick();
        host.settle(300);
        // The card's star hits the same limit: a toast appears, and the count stays at 20.
        assertEquals(app().getString(R.string.MAP_ERROR_MSG_MAX_FAV_PLACES_REACHED), ShadowToast.getTextOfLatestToast());
        assertEquals(20, places().getAllPlaces().size());
    }

    @Test
    public void placesSavedWithTheSameNameAndTimeAreBothKept() throws Exception {
        launchHome();
        // the order compares timestamp, then name: these two tie
        places().savePlace(new FavoritePlace(1, "Market", PIN, "1 Rue Saint-Paul", 1000));
        places().savePlace(new FavoritePlace(2, "Market", new LatLng(45.51, -73.55), "2 Rue Peel", 1000));
        // A size of 2 shows that neither place replaced the other, even though they tie in the
        // order.
        assertEquals(2, places().getAllPlaces().size());
    }

    @Test
    public void placesNeedTheCitysPreferenceKey() throws Exception {
        launchHome();
        // the city provider reports no city: the places have no preference key
        ((CityFavoritePlaces) places()).onCityChanged(null);
        dropPin(PIN);
        shownCard().findViewById(R.id.toolbar_fav_wrap).performClick();
        host.settle(300);
        // With no city, tapping the star shows the login message and saves nothing.
        assertEquals(app().getString(R.string.MAP_ERROR_MSG_LOGIN_TO_USE_FAV_PLACES), ShadowToast.getTextOfLatestToast());
        assertTrue(places().getAllPlaces().isEmpty());
    }
}
