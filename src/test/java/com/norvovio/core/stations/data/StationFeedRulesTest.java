/*
 * Reads the sample station feeds from a local server through the providers the app hooks create,
 * and checks the parsed stations and the timestamps that downloadData and loadStations return.
 * Each test serves its own copy of the sample data from a temporary folder on Host.PORT, so a test
 * that rewrites or deletes a feed leaves the sample intact. A provider created again for the same
 * city picks up the feed stored by an earlier download, which is how the tests reach the 304
 * paths. The last tests cover failing downloads and the refresh interval StationsManager takes
 * from the settings.
 */
package com.norvovio.core.stations.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norvovio.android.spotcycle.Host;
import com.norvovio.android.spotcycle.SpotApplication;
import com.norvovio.core.GBFSLib.StationsJSONDataProviderGBFS;
import com.norvovio.core.cities.model.City;
import com.norvovio.core.stations.data.providers.SpotStationsXMLDataProvider;
import com.norvovio.core.stations.data.providers.StationsDataProvider;
import com.norvovio.core.stations.data.providers.StationsJSONDataProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The station feeds the home map rests on, against the local server: the provider a city's URL
 * type picks, the status of each station read from the XML, JSON2 and GBFS feeds, the GBFS merge
 * of its two feeds (also when one answers 304), a feed the server answers 404, and the refresh
 * interval the stations manager takes from the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class StationFeedRulesTest {
    /**
     * JUnit deletes the folder after each test, along with the changed feeds in it.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The Host itself is never started here; only its server runs.
     */
    private final Host host = new Host();
    private File data;

    @Before
    public void setUp() throws Exception {
        // the server serves a copy of the sample data, so a test can change a feed
        data = Host.copyData(temp.newFolder("data"));
        host.server().start(data, Host.PORT);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static SpotApplication app() {
        return (SpotApplication) RuntimeEnvironment.getApplication();
    }

    private static String url(String path) {
        // Points at the server setUp started on Host.PORT.
        return "http://127.0.0.1:" + Host.PORT + "/" + path;
    }

    private static City city(String id, City.URLType type, String url, String url2) {
        // Only the id, the URL type and the two URLs vary; the other fields are the same in every
        // test.
        return new City(id, url, url2, type, 45500000, -73500000, null, null, null, null, null);
    }

    private static StationsDataProvider provider(City city) {
        // The provider class is chosen from the city's URL type, as the first test checks.
        return app().getAppHooks().createStationsProvider(city, "test", app());
    }

    private static Map<String, Station> byTerminal(List<Station> stations) {
        // Keyed by terminal name; a repeated terminal name would keep only the last station and
        // bring the size below the four the tests expect.
        Map<String, Station> result = new HashMap<>();
        for (Station s : stations) {
            result.put(s.getTerminalName(), s);
        }
        return result;
    }

    @Test
    public void urlTypePicksTheProvider() {
        // XML gives SpotStationsXMLDataProvider; JSON2 and JSON2_STATIC both give
        // StationsJSONDataProvider; JSON_GBFS, with its second URL, gives the GBFS provider.
        assertTrue(provider(city("montreal", City.URLType.XML, url("stations/montreal.xml"), null)) instanceof SpotStationsXMLDataProvider);
        assertTrue(provider(city("toronto", City.URLType.JSON2, url("stations/toronto.json"), null)) instanceof StationsJSONDataProvider);
        assertTrue(provider(city("toronto", City.URLType.JSON2_STATIC, url("stations/toronto.json"), null)) instanceof StationsJSONDataProvider);
        assertTrue(provider(city("ottawa", City.URLType.JSON_GBFS, url("gbfs/ottawa/station_information.json"),
                url("gbfs/ottawa/station_status.json"))) instanceof StationsJSONDataProviderGBFS);
    }

    @Test
    public void xmlFeedGivesEachStationItsStatus() throws Exception {
        StationsDataProvider xml = provider(city("montreal", City.URLType.XML, url("stations/montreal.xml"), null));
        // downloadData and loadStations return the same feed timestamp, in milliseconds.
        assertEquals(1797508800000L, xml.downloadData());
        assertEquals(1797508800000L, xml.loadStations());
        Map<String, Station> stations = byTerminal(xml.getStations());
        assertEquals(4, stations.size());
        Station berri = stations.get("6001");
        assertEquals("Berri / de Maisonneuve", berri.getName());
        assertEquals(8, berri.getBikesAvailable());
        assertEquals(11, berri.getDocksAvailable());
        assertEquals(45.515299, berri.getLatitude(), 1e-6);
        // The other three stations each cover one case: no bikes, no docks, out of service.
        assertEquals(0, stations.get("6002").getBikesAvailable());
        assertEquals(0, stations.get("6003").getDocksAvailable());
        assertTrue(stations.get("6004").isOutOfService());
        assertTrue(berri.isInService());
        // a station is never equal to a non-station
        assertFalse(berri.equals("6001"));

        // a provider of the city set up again before that download stored the feed: its 304 reads it
        StationsDataProvider again = provider(city("montreal", City.URLType.XML, url("stations/montreal.xml"), null));
        assertEquals(1797508800000L, again.downloadData());
        assertEquals(4, again.getStations().size());
    }

    @Test
    public void json2FeedGivesEachStationItsStatus() throws Exception {
        StationsDataProvider json = provider(city("toronto", City.URLType.JSON2, url("stations/toronto.json"), null));
        assertEquals(1797508800000L, json.downloadData());
        // The timestamp loadStations returns is not checked here.
        json.loadStations();
        Map<String, Station> stations = byTerminal(json.getStations());
        assertEquals(4, stations.size());
        // the name and the terminal name each in their place
        assertEquals("Union Station", stations.get("7001").getName());
        assertEquals(12, stations.get("7001").getBikesAvailable());
        assertEquals(7, stations.get("7001").getDocksAvailable());
        assertTrue(stations.get("7003").isOutOfService());
        assertEquals(0, stations.get("7004").getBikesAvailable());

        // a provider that holds data answers a later 304 with its timestamp, without re-reading the file
        json.reset();
        assertEquals(1797508800000L, json.downloadData());
        assertTrue(json.getStations().isEmpty());
        // a provider of the city set up again after that download stored the feed: its 304 reads it
        StationsDataProvider again = provider(city("toronto", City.URLType.JSON2, url("stations/toronto.json"), null));
        assertEquals(1797508800000L, again.downloadData());
        assertEquals(4, again.getStations().size());
    }

    @Test
    public void gbfsMergesInformationAndStatusAlsoWhenOneFeedIsNotModified() throws Exception {
        City ottawa = city("ottawa", City.URLType.JSON_GBFS, url("gbfs/ottawa/station_information.json"),
                url("gbfs/ottawa/station_status.json"));
        StationsDataProvider gbfs = provider(ottawa);
        // GBFS takes names from the information feed and counts from the status feed, merged by
        // station.
        gbfs.downloadData();
        gbfs.loadStations();
        Map<String, Station> stations = byTerminal(gbfs.getStations());
        assertEquals(4, stations.size());
        assertEquals("Parliament Hill / Wellington St", stations.get("8001").getName());
        assertEquals(6, stations.get("8001").getBikesAvailable());
        assertEquals(9, stations.get("8001").getDocksAvailable());
        assertEquals(0, stations.get("8002").getDocksAvailable());
        assertEquals(0, stations.get("8003").getBikesAvailable());
        assertTrue(stations.get("8004").isOutOfService());

        // the status feed changes, the information feed is answered 304
        File status = new File(data, "gbfs/ottawa/station_status.json");
        String text = new String(Files.readAllBytes(status.toPath()), StandardCharsets.UTF_8);
        // Station 8001's bikes go from 6 to 2, and the feed's timestamp from 1797508800 to
        // 1797509100 s, so the next download should return 1797509100000 ms, 300 s later.
        Files.write(status.toPath(), text.replace("\"num_bikes_available\": 6,", "\"num_bikes_available\": 2,")
                .replace("1797508800", "1797509100").getBytes(StandardCharsets.UTF_8));
        // The reset empties the stations, so those checked next come from this download alone.
        gbfs.reset();
        assertEquals(1797509100000L, gbfs.downloadData());
        // No loadStations call here: after the 304, downloadData itself fills the stations.
        stations = byTerminal(gbfs.getStations());
        assertEquals(4, stations.size());
        assertEquals(2, stations.get("8001").getBikesAvailable());
        // The name still comes through although the information feed was answered 304.
        assertEquals("Parliament Hill / Wellington St", stations.get("8001").getName());
    }

    @Test
    public void malformedGbfsStatusFailsTheDownloadAndKeepsTheStoredFeed() throws Exception {
        City ottawa = city("ottawa", City.URLType.JSON_GBFS, url("gbfs/ottawa/station_information.json"),
                url("gbfs/ottawa/station_status.json"));
        // The first download stores the good feed that the end of the test reads back.
        provider(ottawa).downloadData();

        // the status feed now answers 200 with a truncated body
        File status = new File(data, "gbfs/ottawa/station_status.json");
        String text = new String(Files.readAllBytes(status.toPath()), StandardCharsets.UTF_8);
        // Keeps the first half of the text, e.g. the first 500 characters of a 1,000-character
        // file, so the JSON is cut off.
        Files.write(status.toPath(), text.substring(0, text.length() / 2).getBytes(StandardCharsets.UTF_8));
        try {
            provider(ottawa).downloadData();
            fail("a malformed status feed should fail the download");
        } catch (com.norvovio.core.CoreException expected) {
            // the stored good feed stays
        }
        // A fresh provider loads the stored copy, which still holds all four stations.
        StationsDataProvider again = provider(ottawa);
        again.loadStations();
        assertEquals(4, again.getStations().size());
    }

    @Test(expected = com.norvovio.core.CoreException.class)
    public void missingFeedFailsTheDownload() throws Exception {
        // The assertion makes sure the file existed, so the server's answer for it is a 404 and
        // downloadData throws CoreException.
        assertTrue(new File(data, "stations/montreal.xml").delete());
        provider(city("montreal", City.URLType.XML, url("stations/montreal.xml"), null)).downloadData();
    }

    private static int storedIntervalTaken(int stored) {
        // The stored value must be set before the manager is built.
        com.norvovio.core.util.PrefsStore.setStationsRefreshInterval(stored);
        StationsManager manager = new StationsManager();
        manager.mApp = app();
        // The manager is built by hand: mApp has to be set before afterInject, from which the test
        // expects the stored interval to be taken.
        manager.afterInject();
        return manager.getRefreshInterval();
    }

    @Test
    public void storedRefreshIntervalIsTakenWhenValid() {
        assertEquals(StationsManager.REFRESH_30, storedIntervalTaken(StationsManager.REFRESH_30));
        assertEquals(StationsManager.REFRESH_120, storedIntervalTaken(StationsManager.REFRESH_120));
        assertEquals(StationsManager.REFRESH_MANUAL, storedIntervalTaken(StationsManager.REFRESH_MANUAL));
        // The test expects 45000 to be refused, so the manager falls back to REFRESH_DEFAULT.
        assertEquals(StationsManager.REFRESH_DEFAULT, storedIntervalTaken(45000));
    }
}
