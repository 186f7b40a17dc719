/*
 * Tests the app's directions search over the loopback network. Each test starts a LocalServer on a
 * free port and puts a DirectionsRelay on Host.PORT in front of it. The relay's mode list shows
 * which travel modes were requested. Three paths are covered: the synchronous searchDirections
 * call, and DirectionsSearchTask with its detach, re-attach and cancel. The third is the duration
 * and distance formatters, which read the measurement system from PrefsStore at each call.
 */
package com.norvovio.core.directions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.norvovio.android.spotcycle.Host;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.R;
import com.norvovio.core.directions.SearchDirectionStep.SearchDirectionStepType;
import com.norvovio.core.directions.search.DirectionsSearchTask;
import com.norvovio.core.directions.search.SearchResult;
import com.norvovio.core.stations.ui.RouteEndpoint;
import com.norvovio.core.stations.ui.SearchDirectionsRequest;
import com.norvovio.core.util.GeoLocationUtils;
import com.norvovio.core.util.PrefsStore;
import com.norvovio.stubs.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The directions search against the local server's computed /maps/api/directions/json: bicycling
 * first, the added origin, warning and end steps, the task's result delivery, and the duration and
 * distance texts in metric and imperial units.
 * <p>
 * The app's base URL points at Host.PORT, where a {@link DirectionsRelay} records each request's
 * travel mode and forwards it to the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectionsSearchTest {
    /** Berri / de Maisonneuve and de la Commune / Place Jacques-Cartier (sample data). */
    private static final LatLng BERRI = new LatLng(45.515299, -73.561273);
    /**
     * The end step's position must match this point within 1e-5 degrees.
     */
    private static final LatLng COMMUNE = new LatLng(45.5077, -73.5526);

    /**
     * JUnit makes a new instance for each test, so each test gets its own server and its own
     * results list.
     */
    private final LocalServer server = new LocalServer();
    private DirectionsRelay relay;
    /**
     * The same synchronized list the relay fills from its own thread.
     */
    private List<String> modes;
    private Context context;
    /**
     * Taken from the GeoLocationUtils instance for the application context, the same way the app
     * gets it.
     */
    private GoogleDirectionsSearch search;

    @Before
    public void setUp() throws Exception {
        // freePort closes its probe socket before returning, so another process could still take
        // the port before the server binds it.
        int port = DirectionsRelay.freePort();
        // The data directory comes from the start.data system property, with stubs/data as the
        // default.
        server.start(new File(System.getProperty("start.data", "stubs/data")), port);
        // The relay must bind Host.PORT, where the app's base URL points; otherwise requests would
        // never reach the local server.
        relay = new DirectionsRelay(Host.PORT, port);
        modes = relay.modes;
        context = RuntimeEnvironment.getApplication();
        search = GeoLocationUtils.getInstance(context).getDirectionsSearch();
    }

    @After
    public void tearDown() {
        // The relay is null if setUp failed before creating it. The server is stopped either way.
        if (relay != null) {
            relay.close();
        }
        server.stop();
    }

    /**
     * Only the destination gets a label, and the end step's instructions start with that label in
     * bold.
     */
    private static SearchDirectionsRequest request(LatLng from, LatLng to) {
        SearchDirectionsRequest request = new SearchDirectionsRequest();
        SearchDirectionsRequest.Endpoint origin = new SearchDirectionsRequest.Endpoint(RouteEndpoint.ORIGIN);
        origin.setLocation(from);
        SearchDirectionsRequest.Endpoint destination = new SearchDirectionsRequest.Endpoint(RouteEndpoint.DESTINATION);
        destination.setLocation(to);
        destination.setLabel("Destination");
        request.setOrigin(origin);
        request.setDestination(destination);
        return request;
    }

    @Test
    public void bicyclingRouteGetsWarningOriginAndEndSteps() throws Exception {
        // Runs on the test thread, with the request going through the relay to the local server.
        SearchDirectionsResponse response = search.searchDirections(request(BERRI, COMMUNE));

        // Exactly one request, in bicycling mode. The search asks for bicycling first and makes no
        // other request once bicycling succeeds.
        assertEquals(Collections.singletonList("bicycling"), modes);
        assertTrue(response.isOK());
        assertTrue(response.isBicycling());
        SearchDirectionRoute route = response.getFirstRoute();
        List<SearchDirectionStep> steps = route.getDirectionSteps();
        // the service's warning, its one step (the origin), and the destination added at the end
        assertEquals(3, steps.size());
        assertEquals(SearchDirectionStepType.WARNING, steps.get(0).getStepType());
        assertEquals(SearchDirectionStepType.ORIGIN, steps.get(1).getStepType());
        assertEquals(route.getStartAddress(), steps.get(1).getAddress());
        SearchDirectionStep end = steps.get(2);
        assertEquals(SearchDirectionStepType.END, end.getStepType());
        assertTrue(end.getHtml_instructions().startsWith("<b>Destination</b>"));
        assertEquals(COMMUNE.latitude, end.getPosition().latitude, 1e-5);
        assertEquals(COMMUNE.longitude, end.getPosition().longitude, 1e-5);
        // the end step carries the route totals: the service's seconds and metres
        assertEquals(Long.toString(route.getDirectionDuration() / 1000), end.getDuration().getValue());
        assertEquals(route.getDirectionDistance(), Float.parseFloat(end.getTextDistance().getValue()), 0.01f);
        // A plausible range in metres for a bike route between the two points.
        assertTrue(route.getDirectionDistance() > 1000 && route.getDirectionDistance() < 1300);
    }

    @Test
    public void finishedTaskDeliversToALaterListener() throws Exception {
        // the editor detaches itself while hidden and attaches again when shown
        DirectionsSearchTask task = run(request(BERRI, COMMUNE));
        task.detachListener();
        waitFinished(task);
        assertTrue(results.isEmpty());

        final List<SearchResult> delivered = new ArrayList<>();
        // No looper idle follows, so setListener on a finished task must hand over the kept result
        // at once, on this thread.
        task.setListener(delivered::add);
        assertEquals(1, delivered.size());
        assertTrue(delivered.get(0).succeeded);
        assertTrue(delivered.get(0).response.isOK());
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        DirectionsSearchTask task = run(request(BERRI, COMMUNE));
        // After a cancel, neither the first listener nor one attached after the finish receives a
        // result.
        task.cancel(true);
        waitFinished(task);
        final List<SearchResult> delivered = new ArrayList<>();
        task.setListener(delivered::add);
        assertTrue(results.isEmpty());
        assertTrue(delivered.isEmpty());
    }

    /**
     * Collects what the first listener receives; run() passes results::add to each task.
     */
    private final List<SearchResult> results = new ArrayList<>();

    private DirectionsSearchTask run(SearchDirectionsRequest request) {
        // The task needs the application as CoreApplication, the app class under this runner.
        DirectionsSearchTask task = new DirectionsSearchTask((CoreApplication) context, request, results::add);
        task.execute();
        return task;
    }

    /**
     * Polls for up to 15 s, idling the main looper every 10 ms so the task's main-thread callbacks
     * run. A final idle flushes a result posted just as the status changed. If the timeout hits,
     * the closing assertion fails.
     */
    private static void waitFinished(DirectionsSearchTask task) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (task.getStatus() != android.os.AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertSame(android.os.AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Test
    public void durationAndDistanceInMetricAndImperial() {
        // Worked values: 3725 s is 1 h 2 min 5 s, shown as 01:02:05. In metric, 1234.0 m shows as
        // 1.23 km, and 250 m stays in metres because it is under a kilometre.
        SearchDirectionStep step = new SearchDirectionStep();
        SearchDirectionValueText duration = new SearchDirectionValueText();
        duration.setValue("3725");
        step.setDuration(duration);
        SearchDirectionValueText distance = new SearchDirectionValueText();
        distance.setValue("1234.0");
        step.setTextDistance(distance);

        assertEquals("01:02:05", search.formatDuration(step).toString());
        // Units are read at each format call, so switching the setting between calls changes the
        // output.
        PrefsStore.setMeasurementSystem(0);
        assertEquals("1.23 " + context.getString(R.string.kilometer_symbol), search.formatDistance(context, step).toString());
        distance.setValue("250");
        assertEquals("250 " + context.getString(R.string.meter_symbol), search.formatDistance(context, step).toString());

        PrefsStore.setMeasurementSystem(1);
        // Imperial: 250 m is about 820.2 ft, shown as 820. 3218.688 m is exactly 2 × 1609.344 m,
        // shown as 2.00 miles.
        assertEquals("820 " + context.getString(R.string.feet_symbol), search.formatDistance(context, step).toString());
        distance.setValue("3218.688");
        assertEquals("2.00 " + context.getString(R.string.mile_symbol), search.formatDistance(context, step).toString());

        // values that are not numbers show as zero
        duration.setValue("n/a");
        distance.setValue("");
        // A zero duration has no hours part, so it shows only minutes and seconds.
        assertEquals("00:00", search.formatDuration(step).toString());
        assertEquals("0 " + context.getString(R.string.feet_symbol), search.formatDistance(context, step).toString());
    }
}
