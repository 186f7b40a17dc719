package com.norvovio.core.stations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.norvovio.android.spotcycle.Host;
import com.norvovio.core.R;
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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Directions from the home map on the sample data (Montreal: 6001 in service with bikes and docks,
 * 6002 no bikes, 6003 no docks, 6004 out of service), with the local server computing the routes:
 * the endpoints from the cards, search and swap; the suggested stations with their warnings and
 * hint; the route fetched, paged, fitted and left; the error messages; the route cache of two.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectionsFlowTest {
    /** The device, between the four Montreal stations. */
    private static final String CENTRE = "45.5064,-73.5625";

    private Host host;
    private HomeActivity<?> home;
    private StationMapFragment map;

    @After
    public void tearDown() {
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
        }, 5000);
        host.settle(100);
        assertSame(map.stationsPresenter, map.activePresenter);
    }

    /** Runs the app until the condition holds (at most max ms). */
    private void until(java.util.function.BooleanSupplier condition, long max) {
        long end = System.currentTimeMillis() + max;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.settle(40);
        }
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
        until(() -> rowOf(list, name) >= 0, 3000);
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
        tapStation(6001);
        tapCard(R.id.toolbar_from_here_wrap);
        host.settle(200);
        assertSame(map.stationsPresenterJ, map.activePresenter);
        assertSame(station(6001), map.mapState.getOrigin());
        assertNull(map.mapState.getDestination());
        assertEquals("Berri / de Maisonneuve", text(map.directionsSearch.fromText));
        assertEquals("", text(map.directionsSearch.toText));

        // the "to" field opens unified search for the destination; the place chosen is taken
        map.directionsSearch.toText.performClick();
        assertEquals(UnifiedSearchFragment.SearchMode.DIRECTION_TO, map.searchHandler.getDirection());
        choose("Bonsecours", "Bonsecours Market");
        assertSame(map.stationsPresenterJ, map.activePresenter);
        assertSame(station(6001), map.mapState.getOrigin());
        assertEquals("Bonsecours Market", map.mapState.getDestination().getName());
        assertEquals("Bonsecours Market", text(map.directionsSearch.toText));

        map.directionsSearch.findViewById(R.id.switch_btn).performClick();
        host.settle(200);
        assertEquals("Bonsecours Market", map.mapState.getOrigin().getName());
        assertSame(station(6001), map.mapState.getDestination());
        assertEquals("Bonsecours Market", text(map.directionsSearch.fromText));
        assertEquals("Berri / de Maisonneuve", text(map.directionsSearch.toText));
    }

    @Test
    public void suggestedStationsWithHintAndSameStationToasts() throws Exception {
        // the device near 6001, the only station with both bikes and docks
        home("45.5150,-73.5615");
        home.getSearchMenuItem().expandActionView();
        choose("Bonsecours", "Bonsecours Market");
        tapCard(R.id.toolbar_to_here_wrap);
        host.settle(300);
        assertSame(map.stationsPresenterJ, map.activePresenter);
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
        assertSame(station(6001), map.mapState.getOrigin());
        hint.getDialog().findViewById(R.id.hint_dialog_positive_btn).performClick();
        host.settle(200);
        assertTrue(PrefsStore.isViewedDirectionBikeDockHint());
        assertSame(station(6001), map.mapState.getOrigin());
        assertEquals("Berri / de Maisonneuve", text(map.directionsSearch.fromText));
        assertEquals(View.GONE, map.directionsSearch.fromSuggestedImage.getVisibility());

        // no hint the second time; the suggested destination is the origin, so it is refused
        map.directionsSearch.toSuggestedImage.performClick();
        host.settle(200);
        assertNull(HintDialogFragment.find(home));
        assertEquals("Bonsecours Market", map.mapState.getDestination().getName());
        assertEquals(toast(R.string.MAP_DIRECTIONS_WARNING_MESSAGE_SUGGESTED_DESTINATION_STATION_SAME_AS_ORIGIN), ShadowToast.getTextOfLatestToast());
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
        tapStation(6001);
        tapCard(R.id.toolbar_from_here_wrap);
        host.settle(200);
        tapStation(6003);
        tapCard(R.id.toolbar_to_here_wrap);
        // the route button while the route is still on its way: the result opens the route view
        map.secondaryFab.performClick();
        until(() -> map.activePresenter == map.routePresenter, 3000);
        host.settle(100);
        assertSame(map.routePresenter, map.activePresenter);
        SearchDirectionsRequest request = map.mapState.getDirectionsRequest();
        SearchDirectionRoute route = request.response().getFirstRoute();
        assertTrue(request.response().isBicycling());
        assertEquals(station(6001).getPosition(), request.getOrigin().location());
        assertEquals(station(6003).getPosition(), request.getDestination().location());

        // the overlay draws the route; the pager shows its time and distance, then its steps
        assertFalse(map.getGoogleMap().getPolylines().isEmpty());
        CharSequence distance = GeoLocationUtils.getInstance(home).getDistanceText(home, route.getDirectionDistance());
        assertEquals(home.getString(R.string.map_directions_time_and_distance,
                CoreUtils.formatDuration(route.getDirectionDuration()), distance), text((TextView) map.directionsPager.findViewById(R.id.time_distance_txt)));
        assertEquals(3, steps().getAdapter().getCount());
        assertSame(route.getDirectionSteps().get(0), map.mapState.getSelectedStep());
        assertEquals(View.GONE, map.directionsPager.findViewById(R.id.left_arrow_img).getVisibility());

        // the next step is selected and the camera goes to its start
        steps().setCurrentItem(1);
        host.settle(300);
        SearchDirectionStep origin = route.getDirectionSteps().get(1);
        assertSame(origin, map.mapState.getSelectedStep());
        assertEquals(SearchDirectionStep.SearchDirectionStepType.ORIGIN, origin.getStepType());
        assertEquals(station(6001).getPosition(), map.getGoogleMap().getCameraPosition().target);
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
        host.settle(600);
        LatLng target = map.getGoogleMap().getCameraPosition().target;
        assertEquals((station(6001).getLatitude() + station(6003).getLatitude()) / 2, target.latitude, 1e-3);
        assertEquals((station(6001).getLongitude() + station(6003).getLongitude()) / 2, target.longitude, 1e-3);

        // back: the editor with its endpoints, then the stations map
        home.onBackPressed();
        host.settle(300);
        assertSame(map.stationsPresenterJ, map.activePresenter);
        assertSame(station(6003), map.mapState.getDestination());
        home.onBackPressed();
        host.settle(300);
        assertSame(map.stationsPresenter, map.activePresenter);
        assertTrue(map.getGoogleMap().getPolylines().isEmpty());
    }

    @Test
    public void zeroResultsAndServerErrorShowTheAppsMessage() throws Exception {
        // the device a few centimetres from 6001: the server finds no route between them
        home("45.5152995,-73.561273");
        tapStation(6001);
        tapCard(R.id.toolbar_to_here_wrap);
        String zero = home.getString(R.string.error_directions_search_zero_results);
        until(() -> zero.equals(ShadowToast.getTextOfLatestToast()), 3000);
        assertTrue(map.mapState.getOrigin() instanceof CurrentPosition);
        assertNull(map.mapState.getDirectionsRequest());
        assertSame(map.stationsPresenterJ, map.activePresenter);

        host.server().stop();
        tapStation(6003);
        tapCard(R.id.toolbar_from_here_wrap);
        String failed = home.getString(R.string.error_directions_failed_to_perform_search);
        until(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 3000);
        assertNull(map.mapState.getDirectionsRequest());
        assertSame(map.stationsPresenterJ, map.activePresenter);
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
            until(() -> map.mapState.getRoute() == null, 3000);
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
