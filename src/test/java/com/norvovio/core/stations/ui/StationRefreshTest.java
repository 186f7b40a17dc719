/*
 * Tests how station data is refreshed and how the result is reported. Each test copies the served
 * data into a temporary folder and starts the Host. It then changes what is served by rewriting or
 * deleting the Montreal station feed on disk. waitFor repeatedly settles the home screen until a
 * condition holds, and the test asserts once it returns. The tests cover the refresh button and
 * its status text, the timed updater, the suspended-scheme label, and the prompt that turns a
 * manual interval into one minute.
 */
package com.norvovio.core.stations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.norvovio.android.spotcycle.Host;
import com.norvovio.core.R;
import com.norvovio.core.stations.data.StationsManager;
import com.norvovio.core.util.PrefsStore;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Job 2, refresh: the refresh button downloads now and the status strip tells the result (also
 * for a feed the server answers 404), the timed updater follows the interval, a suspended scheme
 * shows its label, and a manual refresh is offered one minute on resume.
 */
@RunWith(RobolectricTestRunner.class)
public class StationRefreshTest {
    /**
     * Gives each test a fresh folder that is deleted afterwards, so feed edits never reach another
     * test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Null until a test starts the server; tearDown checks for that.
     */
    private Host host;
    /**
     * The copied data folder that serveBikesAt6002 and the delete step edit; it is set by open,
     * which must therefore run first.
     */
    private File data;

    /**
     * The start.data system property is cleared so it does not carry over to the next test.
     */
    @After
    public void tearDown() {
        System.clearProperty("start.data");
        if (host != null) {
            host.stop();
        }
    }

    private HomeScreen open() throws Exception {
        // The data is copied before the host starts, so the server serves the copy from the start.
        data = HomeScreen.copyData(temp.newFolder("data"));
        host = new Host().start();
        return HomeScreen.open(host, "montreal", HomeScreen.MONTREAL);
    }

    /** Station 6002 gets the given number of bikes in the served feed, with a later feed time. */
    private void serveBikesAt6002(int bikes, long timestamp) throws Exception {
        // Works on the copied data only, so the feed can be rewritten freely.
        File feed = new File(data, "stations/montreal.xml");
        String xml = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
        // The first replace swaps the first timestamp; the second matches lazily from 6002's id to
        // the first bikesAvailable after it and keeps both tags through $1 and $2. Example: bikes
        // 5 turns 6002's "<bikesAvailable>0</bikesAvailable>" into
        // "<bikesAvailable>5</bikesAvailable>".
        xml = xml.replaceFirst("<timestamp>\\d+</timestamp>", "<timestamp>" + timestamp + "</timestamp>")
                .replaceFirst("(<id>6002</id>[\\s\\S]*?<bikesAvailable>)\\d+(</bikesAvailable>)", "$1" + bikes + "$2");
        Files.write(feed.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String status(HomeScreen home) {
        return ((TextView) home.view(R.id.status_lbl)).getText().toString();
    }

    /**
     * Settles in up to 30 rounds of 100 ms, stopping early once done is true; it never fails
     * itself, so each caller asserts afterwards.
     */
    private static void waitFor(HomeScreen home, java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            home.settle(100);
        }
    }

    @Test
    public void refreshButtonDownloadsNowAndTellsTheResult() throws Exception {
        HomeScreen home = open();
        // Precondition from the copied data: 6002 starts with no bikes.
        assertEquals(0, home.station(6002).getBikesAvailable());
        serveBikesAt6002(5, 1797509100000L);
        home.view(R.id.refresh_btn).performClick();
        waitFor(home, () -> home.station(6002).getBikesAvailable() == 5);
        assertEquals(5, home.station(6002).getBikesAvailable());
        // The status strip is awaited on its own, since it need not update in the same round as
        // the station data.
        waitFor(home, () -> status(home).equals(home.activity.getString(R.string.LBL_STATUS_STATIONS_REFRESH_SUCCESS)));
        assertEquals(home.activity.getString(R.string.LBL_STATUS_STATIONS_REFRESH_SUCCESS), status(home));

        // the feed is gone (404): the strip says so, the stations stay
        assertTrue(new File(data, "stations/montreal.xml").delete());
        // With the feed file deleted, this refresh gets a 404.
        home.view(R.id.refresh_btn).performClick();
        waitFor(home, () -> status(home).equals(home.activity.getString(R.string.LBL_STATUS_STATIONS_REFRESH_FAILURE)));
        assertEquals(home.activity.getString(R.string.LBL_STATUS_STATIONS_REFRESH_FAILURE), status(home));
        // A failed download keeps the last good data: 6002 still has 5 bikes and its marker stays
        // visible.
        assertEquals(5, home.station(6002).getBikesAvailable());
        assertTrue(home.marker(6002).isVisible());
    }

    @Test
    public void timedUpdaterFollowsTheInterval() throws Exception {
        HomeScreen home = open();
        StationsManager manager = home.fragment.stationsManager;
        // a short interval stands for the stored one: new data comes without a tap
        manager.setRefreshInterval(300);
        serveBikesAt6002(3, 1797509100000L);
        // No click is made here, so only the timed updater can bring the 3 bikes.
        waitFor(home, () -> home.station(6002).getBikesAvailable() == 3);
        assertEquals(3, home.station(6002).getBikesAvailable());
        // manual: nothing comes until asked
        manager.setRefreshInterval(StationsManager.REFRESH_MANUAL);
        // The wait comes before the feed changes, so an update already due cannot pick up the 4
        // bikes.
        home.settle(400);
        serveBikesAt6002(4, 1797509400000L);
        // After 1200 ms with no request the count must still be 3.
        home.settle(1200);
        assertEquals(3, home.station(6002).getBikesAvailable());
    }

    @Test
    public void suspendedSchemeShowsItsLabel() throws Exception {
        // The feed is edited before the host starts, so the very first download reports the scheme
        // as suspended.
        data = HomeScreen.copyData(temp.newFolder("data"));
        File feed = new File(data, "stations/montreal.xml");
        Files.write(feed.toPath(), new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8)
                .replace("<schemeSuspended>false</schemeSuspended>", "<schemeSuspended>true</schemeSuspended>")
                .getBytes(StandardCharsets.UTF_8));
        host = new Host().start();
        HomeScreen home = HomeScreen.open(host, "montreal", HomeScreen.MONTREAL);
        waitFor(home, () -> home.view(R.id.scheme_suspended_lbl).isShown());
        assertTrue(home.view(R.id.scheme_suspended_lbl).isShown());
    }

    @Test
    public void manualRefreshIsOfferedOneMinuteOnResume() throws Exception {
        // The interval is stored as manual before the screen opens, so the prompt shows during
        // open.
        PrefsStore.setStationsRefreshInterval(StationsManager.REFRESH_MANUAL);
        HomeScreen home = open();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof AlertDialog && prompt.isShowing());
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        home.settle(200);
        // The switch must reach the stored preference, the running manager and the flag that
        // records it.
        assertEquals(StationsManager.REFRESH_60, PrefsStore.getStationsRefreshInterval(0));
        assertEquals(StationsManager.REFRESH_60, home.fragment.stationsManager.getRefreshInterval());
        assertTrue(PrefsStore.isRefreshSwitchManualToOneMinute());
    }
}
