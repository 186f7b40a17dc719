package com.norvovio.android.spotcycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvovio.android.spotcycle.cities.ui.CityNotFoundDialogFragment;
import com.norvovio.android.spotcycle.cities.ui.SelectCityActivity;
import com.norvovio.android.spotcycle.cities.ui.SelectCityDialogFragment;
import com.norvovio.android.spotcycle.menu.SpotMenuFragment;
import com.norvovio.android.spotcycle.ui.SpotHomeActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.norvovio.core.cities.model.CityHeader;
import com.norvovio.core.menu.model.MenuItem2;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.stations.ui.StationMapFragment;
import com.norvovio.core.util.PrefsStore;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The startup city flow from the launcher, against the local server: city init, auto-detect, the
 * first-start picker, a city gone from the server, changing city from home, and the refresh on
 * home resume.
 */
@RunWith(RobolectricTestRunner.class)
public class CityFlowTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Host host;

    @After
    public void tearDown() {
        System.clearProperty("start.data");
        if (host != null) {
            host.stop();
        }
    }

    private static SpotApplication app() {
        return (SpotApplication) RuntimeEnvironment.getApplication();
    }

    private static File citiesDir() {
        return new File(app().getFilesDir(), "cities");
    }

    /** A returning user (terms accepted, the given saved city), launched with the given fix. */
    private Activity launch(String savedCityId, String location, BooleanSupplier until) throws Exception {
        PrefsStore.acceptTermsOfUse(app());
        SpotPreferences.setCityId(savedCityId);
        if (host == null) {
            host = new Host().start();
        }
        Host.setLocation(location);
        host.launch();
        return until(until);
    }

    /**
     * Runs the app until the condition holds, at most 5 s; the device clock runs ahead of the wall
     * clock so the 2 s location wait passes sooner.
     */
    private Activity until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        Activity last = host.settle(20);
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            last = host.settle(20);
        }
        return last;
    }

    private BooleanSupplier shown(Class<? extends Activity> type) {
        return () -> type.isInstance(host.activities().get(host.activities().size() - 1));
    }

    private static BooleanSupplier showing(Activity activity, String tag) {
        return () -> {
            Fragment f = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && ((android.support.v4.app.DialogFragment) f).getDialog() != null
                    && ((android.support.v4.app.DialogFragment) f).getDialog().isShowing();
        };
    }

    private BooleanSupplier startupShowing(String tag) {
        return () -> showing(host.activities().get(0), tag).getAsBoolean();
    }

    /** The server's data is a copy of stubs/data without the detail files of the given cities. */
    private File serveWithout(String... cityIds) throws Exception {
        File data = Host.copyData(temp.newFolder("data"));
        for (String id : cityIds) {
            assertTrue(new File(data, "cities/" + id).delete());
        }
        System.setProperty("start.data", data.getPath());
        return data;
    }

    private static String currentCityId() {
        return app().getCitiesManager().getCurrentCityId();
    }

    private static Dialog dialog(Activity activity, String tag) {
        Fragment f = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no fragment " + tag, f);
        Dialog dialog = ((android.support.v4.app.DialogFragment) f).getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Taps the city's row in a country-grouped list, as the user would after opening its country. */
    private static void tapCity(ExpandableListView list, String cityId) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (cityId.equals(((CityHeader) adapter.getChild(g, c)).getId())) {
                    list.expandGroup(g);
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    list.performItemClick(adapter.getChildView(g, c, false, null, list), flat, adapter.getChildId(g, c));
                    return;
                }
            }
        }
        throw new AssertionError("city not listed: " + cityId);
    }

    private static ExpandableListView pickerList(Activity startup) {
        return (ExpandableListView) dialog(startup, SelectCityDialogFragment.FRAGMENT_TAG).findViewById(R.id.cities_list);
    }

    // Job 1: the index and the saved city are downloaded and stored, the city is current, home opens.
    @Test
    public void launchLoadsIndexAndSavedCityThenOpensHome() throws Exception {
        Activity shown = launch("toronto", null, shown(SpotHomeActivity.class));

        assertTrue(shown instanceof SpotHomeActivity);
        assertTrue(host.activities().get(0).isFinishing());
        assertEquals("toronto", currentCityId());
        assertEquals("Toronto Bike Share", app().getCitiesManager().getCurrentScheme());
        assertTrue(new File(citiesDir(), "cities_en.json").isFile());
        assertTrue(new String(Files.readAllBytes(new File(citiesDir(), "toronto.json").toPath()), StandardCharsets.UTF_8)
                .contains("stations/toronto.json"));
        assertEquals(3, app().getCitiesManager().getCityList().size());
    }

    // Job 1, error path: no index to be had ends in the app's alert, and its OK finishes.
    @Test
    public void noCitiesEndsInAlertThenFinish() throws Exception {
        host = new Host().start();
        host.server().stop();
        Activity startup = launch("toronto", null, startupShowing("alertDialogFrg"));

        AlertDialog alert = (AlertDialog) dialog(startup, "alertDialogFrg");
        assertEquals(app().getString(R.string.error_cities_download),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(50);
        assertTrue(startup.isFinishing());
        assertEquals(1, host.activities().size());
    }

    // Job 2: first run with a fix in Montreal saves Montreal and opens home with it.
    @Test
    public void fixNearACityPicksItAndOpensHome() throws Exception {
        Activity shown = launch(null, "45.52,-73.58", shown(SpotHomeActivity.class));

        assertTrue(shown instanceof SpotHomeActivity);
        assertEquals("montreal", currentCityId());
        assertEquals("montreal", SpotPreferences.getCityId());
    }

    // Job 2, other branch: a fix far from every city opens the picker.
    @Test
    public void fixFarFromEveryCityOpensThePicker() throws Exception {
        Activity startup = launch(null, "46.81,-71.21", startupShowing(SelectCityDialogFragment.FRAGMENT_TAG));

        assertEquals(3, pickerList(startup).getExpandableListAdapter().getChildrenCount(0));
        assertNull(currentCityId());
        assertEquals(1, host.activities().size());
    }

    // Job 3: no fix within 2 s opens the picker, grouped by country; a tap saves the city and opens home.
    @Test
    public void pickerAtFirstStartSavesTappedCityAndOpensHome() throws Exception {
        Activity startup = launch(null, null, startupShowing(SelectCityDialogFragment.FRAGMENT_TAG));

        ExpandableListView list = pickerList(startup);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Canada", list.getExpandableListAdapter().getGroup(0));
        TextView second = (TextView) list.getExpandableListAdapter().getChildView(0, 1, false, null, list)
                .findViewById(R.id.item_city_name_txt);
        assertEquals("Ottawa", second.getText().toString());
        tapCity(list, "ottawa");
        Activity shown = until(shown(SpotHomeActivity.class));

        assertTrue(shown instanceof SpotHomeActivity);
        assertEquals("ottawa", currentCityId());
        assertEquals("ottawa", SpotPreferences.getCityId());
    }

    // Job 3, other branch: cancelling the picker finishes the app.
    @Test
    public void cancellingThePickerFinishes() throws Exception {
        Activity startup = launch(null, null, startupShowing(SelectCityDialogFragment.FRAGMENT_TAG));

        dialog(startup, SelectCityDialogFragment.FRAGMENT_TAG).cancel();
        host.settle(50);
        assertTrue(startup.isFinishing());
        assertNull(SpotPreferences.getCityId());
    }

    // Job 4: a listed city whose detail answers 404 shows the not-found dialog; OK re-opens the picker.
    @Test
    public void cityGoneFromServerShowsNotFoundThenPickerAgain() throws Exception {
        serveWithout("ottawa");
        Activity startup = launch(null, null, startupShowing(SelectCityDialogFragment.FRAGMENT_TAG));

        tapCity(pickerList(startup), "ottawa");
        until(showing(startup, CityNotFoundDialogFragment.FRAGMENT_TAG));
        AlertDialog notFound = (AlertDialog) dialog(startup, CityNotFoundDialogFragment.FRAGMENT_TAG);
        assertEquals(app().getString(R.string.error_city_not_found),
                ((TextView) notFound.findViewById(android.R.id.message)).getText().toString());
        assertNull(SpotPreferences.getCityId());

        notFound.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        until(showing(startup, SelectCityDialogFragment.FRAGMENT_TAG));
        assertEquals(3, pickerList(startup).getExpandableListAdapter().getChildrenCount(0));
        assertEquals(1, host.activities().size());
    }

    // Job 5: the drawer's City item opens the full-screen list; a tap switches city and returns home.
    @Test
    public void drawerCityItemChangesCityAndReturnsHome() throws Exception {
        Activity home = launch("montreal", null, shown(SpotHomeActivity.class));
        assertTrue(home instanceof SpotHomeActivity);
        until(() -> app().getStationsManager().hasStations());
        List<LatLng> montreal = stationPlaces();

        SpotMenuFragment menu = null;
        for (Fragment f : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            if (f instanceof SpotMenuFragment) {
                menu = (SpotMenuFragment) f;
            }
        }
        ListView drawer = menu.getListView();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item instanceof MenuItem2 && "CITY".equals(((MenuItem2) item).action)) {
                drawer.performItemClick(null, i, i);
            }
        }
        Activity select = until(shown(SelectCityActivity.class));
        assertTrue(select instanceof SelectCityActivity);
        tapCity((ExpandableListView) select.findViewById(R.id.cities_list), "toronto");
        ((FragmentActivity) select).getSupportFragmentManager().executePendingTransactions();
        assertNotNull(((FragmentActivity) select).getSupportFragmentManager().findFragmentByTag("prgDialogFrg"));
        until(select::isFinishing);

        assertTrue(select.isFinishing());
        assertFalse(home.isFinishing());
        assertEquals("toronto", currentCityId());
        assertEquals("toronto", SpotPreferences.getCityId());
        // the resumed map draws the picked city's station pins and none of the old city's
        until(() -> pins(home).containsAll(stationPlaces()));
        assertTrue(pins(home).containsAll(stationPlaces()));
        assertTrue(Collections.disjoint(pins(home), montreal));
    }

    private static List<LatLng> stationPlaces() {
        List<LatLng> places = new ArrayList<>();
        for (Station station : app().getStationsManager().getStations()) {
            places.add(station.getPosition());
        }
        return places;
    }

    private static List<LatLng> pins(Activity home) {
        List<LatLng> places = new ArrayList<>();
        for (Fragment f : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            if (f instanceof StationMapFragment) {
                for (Marker marker : ((StationMapFragment) f).getGoogleMap().getMarkers()) {
                    places.add(marker.getPosition());
                }
            }
        }
        return places;
    }

    // Jobs 6 and 5: the refresh on home resume finds the city gone (404): the full-screen list opens
    // with the choice forced (back blocked), a failed pick shows the alert, a good one is saved.
    @Test
    public void refreshFindingCityGoneForcesANewChoice() throws Exception {
        serveWithout("montreal", "ottawa");
        // Montreal was stored on an earlier run; the server no longer has it.
        File stored = new File(citiesDir(), "montreal.json");
        stored.getParentFile().mkdirs();
        Files.copy(new File("stubs/data/cities/montreal").toPath(), stored.toPath());

        Activity select = launch("montreal", null, shown(SelectCityActivity.class));
        assertTrue(host.activities().get(1) instanceof SpotHomeActivity);
        assertTrue(select instanceof SelectCityActivity);
        assertNull(currentCityId());
        assertNull(SpotPreferences.getCityId());
        assertFalse(stored.exists());
        assertEquals(app().getString(R.string.error_city_not_found), ShadowToast.getTextOfLatestToast());

        select.onBackPressed();
        assertFalse(select.isFinishing());

        ExpandableListView list = (ExpandableListView) select.findViewById(R.id.cities_list);
        tapCity(list, "ottawa");
        until(showing(select, "alertDialogFrg"));
        assertEquals(app().getString(R.string.CITY_SELECTION_MSG_USER_SELECT_CITY_FAILED),
                ((TextView) dialog(select, "alertDialogFrg").findViewById(android.R.id.message)).getText().toString());
        assertFalse(select.isFinishing());

        tapCity(list, "toronto");
        until(select::isFinishing);
        assertTrue(select.isFinishing());
        assertEquals("toronto", currentCityId());
    }

    // Job 6: a language change reloads the index in the new language; the current city stays.
    @Test
    public void languageChangeReloadsIndexInNewLanguage() throws Exception {
        launch("montreal", null, shown(SpotHomeActivity.class));
        RuntimeEnvironment.setQualifiers("fr");
        app().onConfigurationChanged(app().getResources().getConfiguration());
        CityRulesTest.drainBackground();

        assertTrue(new File(citiesDir(), "cities_fr.json").isFile());
        assertEquals("Vélopartage Montréal", app().getCitiesManager().getCurrentScheme());
        assertEquals("montreal", currentCityId());
    }
}
