package com.norvovio.core.stations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Address;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.norvovio.android.spotcycle.GeocoderService;
import com.norvovio.android.spotcycle.Host;
import com.norvovio.core.R;
import com.norvovio.core.data.WLAddress;
import com.norvovio.core.directions.DirectionsRelay;
import com.norvovio.core.directions.GoogleDirectionsSearch;
import com.norvovio.core.directions.SearchDirectionRoute;
import com.norvovio.core.directions.SearchDirectionStep;
import com.norvovio.core.map.CurrentPosition;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.ui.hint.HintDialogFragment;
import com.norvovio.core.unifiedsearch.ui.UnifiedSearchFragment;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.GeoLocationUtils;
import com.norvovio.core.util.PointOfInterest;
import com.norvovio.core.util.PrefsStore;
import com.norvovio.stubs.server.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * Directions from the home map on the sample data (Montreal: 6001 in service with bikes and docks,
 * 6002 no bikes, 6003 no docks, 6004 out of service), with the local server computing the routes:
 * the endpoints from the cards, search, a dragged pin and swap; the suggested stations with their
 * warnings and hint; the route fetched, paged, fitted and left, and a station's card over it; the
 * driving fallback's walking time in imperial units; the error messages; the route cache of two.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderService.class)
public class DirectionsFlowTest {
    /** The device, between the four Montreal stations. */
    private static final String CENTRE = "45.5064,-73.5625";

    private Host host;
    private HomeActivity<?> home;
    private StationMapFragment map;

    private LocalServer behind;
    private DirectionsRelay relay;

    @After
    public void tearDown() {
        if (relay != null) {
            relay.close();
            behind.stop();
        }
        if (host != null) {
            host.stop();
        }
    }

    private void home(String location) throws Exception {
        host = new Host().start();
        Host.setLocation(location);
        PrefsStore.acceptTermsOfUse(RuntimeEnvironment.getApplication());
        host.launch();
        until(() -> {
            Activity shown = host.activities().get(host.activities().size() - 1);
            if (shown instanceof HomeActivity) {
                home = (HomeActivity<?>) shown;
                for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                    if (f instanceof StationMapFragment) {
                        map = (StationMapFragment) f;
                    }
                }
            }
            return map != null && map.getGoogleMap() != null && map.directionsOverlay != null
                    && !map.getGoogleMap().getMarkers().isEmpty() && station(6001) != null;
        }, 30000, () -> "home: " + host.activities() + " map " + map + " markers "
                + (map == null || map.getGoogleMap() == null ? null : map.getGoogleMap().getMarkers().size()));
        host.settle(100);
        assertSame(map.stationsPresenter, map.activePresenter);
    }

    /**
     * From here 6001, to here 6003, then the route button while the route is still on its way: the
     * result opens the route view.
     */
    private void routeFrom6001To6003() {
        tapStation(6001);
        tapCard(R.id.toolbar_from_here_wrap);
        host.settle(200);
        tapStation(6003);
        tapCard(R.id.toolbar_to_here_wrap);
        map.secondaryFab.performClick();
        until(() -> map.activePresenter == map.routePresenter, 10000);
        host.settle(100);
    }

    /** Runs the app until the condition holds (at most max ms). */
    private void until(java.util.function.BooleanSupplier condition, long max) {
        until(condition, max, () -> "timed out");
    }

    private void until(java.util.function.BooleanSupplier condition, long max, java.util.function.Supplier<String> state) {
        long end = System.currentTimeMillis() + max;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(state.get());
            }
            host.settle(40);
        }
    }

    /** Waits for the camera's move to end within a few metres of lat,lng. */
    private void cameraAt(double lat, double lng) {
        until(() -> {
            LatLng target = map.getGoogleMap().getCameraPosition().target;
            return Math.abs(target.latitude - lat) < 1e-4 && Math.abs(target.longitude - lng) < 1e-4;
        }, 3000, () -> "camera at " + map.getGoogleMap().getCameraPosition().target);
    }

    private Station station(long id) {
        return map.stationsManager.getStationById(id);
    }

    private void tapStation(long id) {
        GoogleMap gm = map.getGoogleMap();
        for (Marker m : gm.getMarkers()) {
            if (map.directionsOverlay.getStationForMarker(m) == station(id)) {
                gm.performMarkerClick(m);
                host.settle(150);
                return;
            }
        }
        throw new AssertionError("no marker for " + id);
    }

    /** Taps "from here" or "to here" in the card shown; no settling. */
    private void tapCard(int id) {
        for (int i = 0; i < map.infoPager.getChildCount(); i++) {
            View button = map.infoPager.getChildAt(i).findViewById(id);
            if (button != null && button.isShown()) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no card button");
    }

    /** In the unified search shown, types the query and taps the row named name. */
    private void choose(String query, String name) {
        host.settle(100);
        Fragment f = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(String.valueOf(f), f instanceof UnifiedSearchFragment);
        home.getSearchView().setQuery(query, false);
        ListView list = ((UnifiedSearchFragment) f).getListView();
        until(() -> rowOf(list, name) >= 0, 10000);
        int row = rowOf(list, name);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        host.settle(300);
    }

    private static int rowOf(ListView list, String name) {
        for (int row = 0; list.getAdapter() != null && row < list.getAdapter().getCount(); row++) {
            Object item = list.getAdapter().getItem(row);
            if (item instanceof PointOfInterest && name.equals(((PointOfInterest) item).getName())) {
                return row;
            }
        }
        return -1;
    }

    private android.support.v4.view.ViewPager steps() {
        return (android.support.v4.view.ViewPager) map.directionsPager.findViewById(R.id.steps_pager);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private String toast(int id, Object... args) {
        return home.getString(id, args);
    }

    @Test
    public void cardsSearchAndSwapSetTheEndpoints() throws Exception {
        home(CENTRE);
        Address found = new Address(Locale.CANADA);
        found.setAddressLine(0, "250 De la Commune St W, Montreal");
        found.setLatitude(45.5030);
        found.setLongitude(-73.5550);
        GeocoderService.known.add(found);
        Address market = new Address(Locale.CANADA);
        market.setAddressLine(0, "400 Saint-Paul St E, Montreal");
        market.setLatitude(45.5095);
        market.setLongitude(-73.5530);
        GeocoderService.known.add(market);
        // an address found from the toolbar, then "to here" in its card: the device is the origin
        home.getSearchMenuItem().expandActionView();
        choose("Commune", "250 De la Commune St W, Montreal");
        WLAddress address = (WLAddress) map.mapState.getSelectedInterest();
        tapCard(R.id.toolbar_to_here_wrap);
        host.settle(200);
        assertSame(map.directionsPresenter, map.activePresenter);
        assertTrue(map.mapState.getOrigin() instanceof CurrentPosition);
        assertEquals(new LatLng(45.5064, -73.5625), map.mapState.getOrigin().getPosition());
        assertSame(address, map.mapState.getDestination());
        assertEquals("250 De la Commune St W, Montreal", text(map.directionsSearch.toText));

        // the "from" field opens unified search for the origin; the place chosen is taken
        map.directionsSearch.fromText.performClick();
        assertEquals(UnifiedSearchFragment.SearchMode.DIRECTION_FROM, map.searchHandler.getDirection());
        choose("Bonsecours", "Bonsecours Market");
        assertSame(map.directionsPresenter, map.activePresenter);
        assertEquals("Bonsecours Market", map.mapState.getOrigin().getName());
        assertSame(address, map.mapState.getDestination());
        assertEquals("Bonsecours Market", text(map.directionsSearch.fromText));

        // the address pin dragged elsewhere: a new route, and the field shows the pin's look-up
        Marker pin = null;
        for (Marker m : map.getGoogleMap().getMarkers()) {
            if (map.addressOverlay.getInterestForMarker(m) == address) {
                pin = m;
            }
        }
        LatLng moved = new LatLng(45.5095, -73.5530);
        map.getGoogleMap().performMarkerDrag(pin, moved);
        until(() -> map.mapState.getDirectionsRequest() != null
                && moved.equals(map.mapState.getDirectionsRequest().getDestination().location()), 10000);
        until(() -> "400 Saint-Paul St E, Montreal".equals(text(map.directionsSearch.toText)), 10000);

        map.directionsSearch.findViewById(R.id.switch_btn).performClick();
        host.settle(200);
        assertSame(address, map.mapState.getOrigin());
        assertEquals("Bonsecours Market", map.mapState.getDestination().getName());
        assertEquals("400 Saint-Paul St E, Montreal", text(map.directionsSearch.fromText));
        assertEquals("Bonsecours Market", text(map.directionsSearch.toText));
    }

    @Test
    public void suggestedStationsWithHintAndSameStationToasts() throws Exception {
        // the device near 6001, the only station with both bikes and docks
        home("45.5150,-73.5615");
        home.getSearchMenuItem().expandActionView();
        choose("Bonsecours", "Bonsecours Market");
        tapCard(R.id.toolbar_to_here_wrap);
        host.settle(300);
        assertSame(map.directionsPresenter, map.activePresenter);
        // the missing origin is the device's position
        assertTrue(map.mapState.getOrigin() instanceof CurrentPosition);
        // 6001 is the nearest with bikes to the device and, past 6003 (no docks), with docks to the market
        assertEquals(Long.valueOf(6001), map.mapState.getSuggestedFromStationId());
        assertEquals(Long.valueOf(6001), map.mapState.getSuggestedToStationId());
        assertEquals(toast(R.string.MAP_DIRECTIONS_WARNING_MESSAGE_SUGGESTED_STATIONS_BOTH_THE_SAME), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, map.directionsSearch.fromSuggestedImage.getVisibility());
        assertEquals(View.VISIBLE, map.directionsSearch.toSuggestedImage.getVisibility());

        // the first tap on a suggestion explains it; "got it" reaches the editor, which applies it
        assertFalse(PrefsStore.isViewedDirectionBikeDockHint());
        map.directionsSearch.fromSuggestedImage.performClick();
        host.settle(200);
        HintDialogFragment hint = HintDialogFragment.find(home);
        assertNotNull(hint);
        assertEquals(205, hint.getDialogId());
        assertTrue(map.mapState.getOrigin() instanceof CurrentPosition);
        // the hint draws the "from" field over its dimmed background
        assertNotNull(map.mapState.getBitmap());
        hint.getProxyDrawView().draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888)));
        hint.getDialog().findViewById(R.id.hint_dialog_positive_btn).performClick();
        host.settle(200);
        assertTrue(PrefsStore.isViewedDirectionBikeDockHint());
        assertNull(map.mapState.getBitmap());
        assertSame(station(6001), map.mapState.getOrigin());
        assertEquals("Berri / de Maisonneuve", text(map.directionsSearch.fromText));
        assertEquals(View.GONE, map.directionsSearch.fromSuggestedImage.getVisibility());

        // no hint the second time; the suggested destination is the origin, so it is refused
        map.directionsSearch.toSuggestedImage.performClick();
        host.settle(200);
        assertNull(HintDialogFragment.find(home));
        assertEquals("Bonsecours Market", map.mapState.getDestination().getName());
        assertEquals(toast(R.string.MAP_DIRECTIONS_WARNING_MESSAGE_SUGGESTED_DESTINATION_STATION_SAME_AS_ORIGIN), ShadowToast.getTextOfLatestToast());

        // swapped, the origin's suggestion is the nearest with bikes to the market: 6003
        map.directionsSearch.findViewById(R.id.switch_btn).performClick();
        host.settle(200);
        map.directionsSearch.fromSuggestedImage.performClick();
        host.settle(200);
        assertSame(station(6003), map.mapState.getOrigin());
    }

    @Test
    public void warningsForOutOfServiceEmptyAndFullStations() throws Exception {
        home(CENTRE);
        tapStation(6004);
        tapCard(R.id.toolbar_from_here_wrap);
        host.settle(200);
        tapStation(6003);
        tapCard(R.id.toolbar_to_here_wrap);
        host.settle(300);
        assertEquals(View.VISIBLE, map.directionsSearch.findViewById(R.id.from_warning_img).getVisibility());
        assertEquals(View.VISIBLE, map.directionsSearch.findViewById(R.id.to_warning_img).getVisibility());
        map.directionsSearch.findViewById(R.id.from_warning_img).performClick();
        assertEquals(toast(R.string.MAP_DIRECTIONS_WARNING_MESSAGE_STATION_UNAVAILABLE, "Peel / Sainte-Catherine"), ShadowToast.getTextOfLatestToast());
        map.directionsSearch.findViewById(R.id.to_warning_img).performClick();
        assertEquals(toast(R.string.MAP_DIRECTIONS_WARNING_MESSAGE_STATION_NO_DOCKS, "de la Commune / Place Jacques-Cartier"), ShadowToast.getTextOfLatestToast());

        tapStation(6002);
        tapCard(R.id.toolbar_from_here_wrap);
        host.settle(300);
        map.directionsSearch.findViewById(R.id.from_warning_img).performClick();
        assertEquals(toast(R.string.MAP_DIRECTIONS_WARNING_MESSAGE_STATION_NO_BIKES, "Square Victoria"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void routeIsFetchedPagedFittedAndLeft() throws Exception {
        home(CENTRE);
        routeFrom6001To6003();
        assertSame(map.routePresenter, map.activePresenter);
        SearchDirectionsRequest request = map.mapState.getDirectionsRequest();
        SearchDirectionRoute route = request.response().getFirstRoute();
        assertTrue(request.response().isBicycling());
        assertEquals(station(6001).getPosition(), request.getOrigin().location());
        assertEquals(station(6003).getPosition(), request.getDestination().location());

        // the overlay draws the route; the pager shows its time and distance, then its steps
        assertFalse(map.getGoogleMap().getPolylines().isEmpty());
        // the route is drawn at the default level, above the bike-path tiles
        assertEquals(0f, map.getGoogleMap().getPolylines().get(0).getZIndex(), 0f);
        CharSequence distance = GeoLocationUtils.getInstance(home).getDistanceText(home, route.getDirectionDistance());
        assertEquals(home.getString(R.string.map_directions_time_and_distance,
                CoreUtils.formatDuration(route.getDirectionDuration()), distance), text((TextView) map.directionsPager.findViewById(R.id.time_distance_txt)));
        assertEquals(3, steps().getAdapter().getCount());
        assertSame(route.getDirectionSteps().get(0), map.mapState.getSelectedStep());
        assertEquals(View.GONE, map.directionsPager.findViewById(R.id.left_arrow_img).getVisibility());

        // the next step is selected and the camera goes to its start
        steps().setCurrentItem(1);
        SearchDirectionStep origin = route.getDirectionSteps().get(1);
        assertSame(origin, map.mapState.getSelectedStep());
        assertEquals(SearchDirectionStep.SearchDirectionStepType.ORIGIN, origin.getStepType());
        cameraAt(station(6001).getLatitude(), station(6001).getLongitude());
        // its page shows the step's time and distance
        View page = null;
        for (int i = 0; i < steps().getChildCount(); i++) {
            View child = steps().getChildAt(i);
            if (child instanceof DirectionStepListItem && text((TextView) child.findViewById(R.id.direction_step_instructions_lbl))
                    .equals(android.text.Html.fromHtml(origin.getHtml_instructions()).toString())) {
                page = child;
            }
        }
        assertNotNull(page);
        assertEquals(home.getString(R.string.map_directions_step_time_and_distance,
                CoreUtils.formatDuration(Long.parseLong(origin.getDuration().getValue()) * 1000),
                GeoLocationUtils.getInstance(home).getDirectionsSearch().formatDistance(home, origin)),
                text((TextView) page.findViewById(R.id.direction_step_time_distance_lbl)));

        // the fit button shows the whole route
        map.directionsButton.performClick();
        cameraAt((station(6001).getLatitude() + station(6003).getLatitude()) / 2,
                (station(6001).getLongitude() + station(6003).getLongitude()) / 2);

        // back: the editor with its endpoints, then the stations map
        home.onBackPressed();
        host.settle(300);
        assertSame(map.directionsPresenter, map.activePresenter);
        assertSame(station(6003), map.mapState.getDestination());
        home.onBackPressed();
        host.settle(300);
        assertSame(map.stationsPresenter, map.activePresenter);
        assertTrue(map.getGoogleMap().getPolylines().isEmpty());
    }

    @Test
    public void stationTappedInTheRouteViewShowsItsCard() throws Exception {
        home(CENTRE);
        routeFrom6001To6003();
        assertEquals(BottomSheetHelper.SheetState.HIDDEN, map.infoWindow.getState());
        // the steps give way to the station's card
        tapStation(6002);
        host.settle(200);
        assertSame(station(6002), map.mapState.getSelectedInterest());
        assertEquals(BottomSheetHelper.SheetState.SHOWING, map.infoWindow.getState());
        assertEquals(View.VISIBLE, map.bottomSheet.getVisibility());
        assertTrue(map.bottomSheet.getHeight() > 0);
    }

    @Test
    public void drivingRouteShowsTheWalkingTimeInImperialUnits() throws Exception {
        PrefsStore.setMeasurementSystem(1);
        home(CENTRE);
        // from here on the directions pass a relay that finds no bicycling route
        host.server().stop();
        int port = DirectionsRelay.freePort();
        behind = new LocalServer();
        behind.start(new File(System.getProperty("start.data", "stubs/data")), port);
        relay = new DirectionsRelay(Host.PORT, port);
        relay.noBicycling = true;

        tapStation(6001);
        tapCard(R.id.toolbar_from_here_wrap);
        host.settle(200);
        tapStation(6003);
        tapCard(R.id.toolbar_to_here_wrap);
        // the route comes with the endpoints; the route button then shows it
        until(() -> map.mapState.getDirectionsRequest() != null, 10000);
        assertSame(map.directionsPresenter, map.activePresenter);
        map.secondaryFab.performClick();
        host.settle(100);
        assertSame(map.routePresenter, map.activePresenter);
        assertEquals(Arrays.asList("bicycling", "driving"), relay.modes);
        SearchDirectionsRequest request = map.mapState.getDirectionsRequest();
        assertFalse(request.response().isBicycling());
        SearchDirectionRoute route = request.response().getFirstRoute();
        assertEquals(home.getString(R.string.MAP_DIRECTIONS_WARNING_MESSAGE_DRIVING_TRAVEL_MODE),
                route.getDirectionSteps().get(0).getHtml_instructions());
        // the steps' durations come from the distance at averageSpeed (12 km/h), not from the driving service
        SearchDirectionStep origin = route.getDirectionSteps().get(1);
        assertEquals(Long.toString((long) (Integer.parseInt(origin.getTextDistance().getValue()) / 12000f * 3600)), origin.getDuration().getValue());
        // the time shown is a walk at WALKING_SPEED, the distance in miles
        float metres = route.getDirectionDistance();
        long walk = (long) (GoogleDirectionsSearch.WALKING_TIME_FACTOR * metres / (GoogleDirectionsSearch.WALKING_SPEED * 1000f));
        CharSequence distance = GeoLocationUtils.getInstance(home).getDistanceText(home, metres);
        assertTrue(distance.toString().endsWith(" " + home.getString(R.string.mile_symbol)));
        assertEquals(home.getString(R.string.map_directions_time_and_distance, CoreUtils.formatDuration(walk * 1000), distance),
                text((TextView) map.directionsPager.findViewById(R.id.time_distance_txt)));
    }

    @Test
    public void zeroResultsAndServerErrorShowTheAppsMessage() throws Exception {
        // the device a few centimetres from 6001: the server finds no route between them
        home("45.5152995,-73.561273");
        tapStation(6001);
        tapCard(R.id.toolbar_to_here_wrap);
        String zero = home.getString(R.string.error_directions_search_zero_results);
        until(() -> zero.equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertTrue(map.mapState.getOrigin() instanceof CurrentPosition);
        assertNull(map.mapState.getDirectionsRequest());
        assertSame(map.directionsPresenter, map.activePresenter);

        host.server().stop();
        tapStation(6003);
        tapCard(R.id.toolbar_from_here_wrap);
        String failed = home.getString(R.string.error_directions_failed_to_perform_search);
        until(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertNull(map.mapState.getDirectionsRequest());
        assertSame(map.directionsPresenter, map.activePresenter);
    }

    /** Sets the destination from station id's card; the request shown at once (from the cache) or after the fetch. */
    private SearchDirectionsRequest routeTo(long id, boolean cached) {
        tapStation(id);
        tapCard(R.id.toolbar_to_here_wrap);
        SearchDirectionsRequest now = map.mapState.getDirectionsRequest();
        if (cached) {
            assertNotNull("cached route to " + id, now);
            assertNull(map.mapState.getRoute());
        } else {
            assertNull("fetching route to " + id, now);
            assertNotNull(map.mapState.getRoute());
            until(() -> map.mapState.getRoute() == null, 10000);
        }
        SearchDirectionsRequest shown = map.mapState.getDirectionsRequest();
        assertEquals(station(id).getPosition(), shown.getDestination().location());
        return shown;
    }

    @Test
    public void lastTwoRoutesAreCached() throws Exception {
        home(CENTRE);
        tapStation(6001);
        tapCard(R.id.toolbar_from_here_wrap);
        host.settle(200);
        SearchDirectionsRequest to6003 = routeTo(6003, false);
        SearchDirectionsRequest to6002 = routeTo(6002, false);
        assertSame(to6003, routeTo(6003, true));
        routeTo(6004, false);
        // 6003 and 6004 are kept; 6002 went out
        assertSame(to6003, routeTo(6003, true));
        assertFalse(to6002 == routeTo(6002, false));
    }
}
