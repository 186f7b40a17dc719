package com.norvovio.android.spotcycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norvovio.android.spotcycle.cities.SpotCitiesManager;
import com.norvovio.core.async.BackgroundRunner;
import com.norvovio.core.util.PrefsStore;
import com.norvovio.core.util.WLGeoUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The rules the city flow rests on, through SpotCitiesManager and the local server: the
 * closest-city distance limit, the language fallback, 304 keeping the stored file, a 404 city.
 */
@RunWith(RobolectricTestRunner.class)
public class CityRulesTest {
    private Host host;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    /** Waits until the cities manager's background queue has run what was queued so far. */
    static void drainBackground() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        BackgroundRunner.getInstance(1).enqueue(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
    }

    private static SpotApplication app() {
        return (SpotApplication) RuntimeEnvironment.getApplication();
    }

    private static File citiesFile(String name) {
        return new File(new File(app().getFilesDir(), "cities"), name);
    }

    private static InitResult initialize(SpotCitiesManager manager) throws InterruptedException {
        InitResult result = new InitResult();
        manager.initialize(null, result);
        drainBackground();
        return result;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String closestTo(SpotCitiesManager manager, String latLng, int limit) {
        // the app asks for fixes at most every 5 s
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        Host.setLocation(latLng);
        ShadowLooper.idleMainLooper();
        WLGeoUtils geo = app().getGeoUtils();
        return manager.findClosestCity(geo, limit) == null ? null : manager.findClosestCity(geo, limit).getId();
    }

    @Test
    public void closestCityIsTheNearestWithinTheLimit() throws Exception {
        host = new Host().start();
        SpotCitiesManager manager = app().getCitiesManager();
        assertTrue(initialize(manager).isNoCitySelected());
        int limit = app().getResources().getInteger(R.integer.auto_city_detect_max_distance);

        assertNull(manager.findClosestCity(app().getGeoUtils(), limit)); // no fix yet
        // 47 km and 55 km west of Montreal's centre, with a 50 km limit
        assertEquals("montreal", closestTo(manager, "45.5064,-74.1625", limit));
        assertNull(closestTo(manager, "45.5064,-74.2625", limit));
        // 62 km from Ottawa, 104 km from Montreal (listed first): the nearest wins
        assertEquals("ottawa", closestTo(manager, "45.46,-74.9", 200000));
    }

    @Test
    @Config(qualifiers = "fr")
    public void frenchIndexIsStoredWithTheDefaultOneWhichServesWhenOffline() throws Exception {
        host = new Host().start();
        SpotCitiesManager first = app().getCitiesManager();
        assertFalse(initialize(first).isNoCitiesAvailable());
        assertEquals("Montréal", first.getCityList().get(0).getName());
        assertTrue(citiesFile("cities_fr.json").isFile());
        assertTrue(citiesFile("cities_en.json").isFile());

        // The French index is lost and the server cannot be reached: the stored default one is used.
        assertTrue(citiesFile("cities_fr.json").delete());
        host.server().stop();
        SpotCitiesManager offline = new SpotCitiesManager(app());
        assertFalse(initialize(offline).isNoCitiesAvailable());
        assertEquals("Montreal", offline.getCityList().get(0).getName());
    }

    @Test
    public void refreshAnsweredNotModifiedKeepsTheStoredFile() throws Exception {
        host = new Host().start();
        SpotPreferences.setCityId("montreal");
        SpotCitiesManager manager = app().getCitiesManager();
        initialize(manager);
        File stored = citiesFile("montreal.json");
        String served = read(stored);

        // The stored copy differs from the server's, but its validators still match: 304 keeps it.
        String local = served.replace("555 0100", "555 0199");
        Files.write(stored.toPath(), local.getBytes(StandardCharsets.UTF_8));
        manager.checkIfCityDataNeedsUpdating();
        drainBackground();
        assertEquals(local, read(stored));
        assertFalse(citiesFile("montreal.tmp.json").exists());
        assertEquals("montreal", manager.getCurrentCityId());

        // Without validators the same refresh downloads the city again.
        app().getSharedPreferences("cities_prefs", Context.MODE_PRIVATE).edit().clear().commit();
        manager.checkIfCityDataNeedsUpdating();
        drainBackground();
        assertEquals(served, read(stored));
    }

    @Test
    public void savedCityMissingOnServerIsDroppedAtInit() throws Exception {
        host = new Host().start();
        SpotPreferences.setCityId("atlantis");
        // per-city keys of the dropped city and of one whose id contains it
        PrefsStore.setBpEnabled("atlantis", true);
        PrefsStore.setBpEnabled("atlantis2", true);
        PrefsStore.setMapPoisOverlay("atlantis2", "1", false);
        PrefsStore.setFavGroupsDefaultCreated("atlantis2", "user");
        InitResult result = initialize(app().getCitiesManager());

        assertTrue(result.isUserCityRemoved());
        assertTrue(result.isNoCitySelected());
        assertFalse(result.isFatalError());
        assertNull(SpotPreferences.getCityId());
        assertNull(app().getCitiesManager().getCurrentCityId());
        // only the dropped city's keys are removed
        assertFalse(PrefsStore.isBpEnabled("atlantis"));
        assertTrue(PrefsStore.isBpEnabled("atlantis2"));
        assertFalse(PrefsStore.isMapPoisOverlay("atlantis2", "1", true));
        assertTrue(PrefsStore.isFavGroupsDefaultCreated("atlantis2", "user"));
    }
}
