package com.norvovio.core.stations.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.norvovio.android.spotcycle.Host;
import com.norvovio.android.spotcycle.SpotPreferences;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.util.PrefsStore;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The home screen as a returning user opens it (terms accepted, a saved city, a device fix), for
 * the home screen tests: the activity, its map fragment and the map.
 */
final class HomeScreen {
    static final String MONTREAL = "45.5064,-73.5625";

    final Host host;
    final Activity activity;
    final StationMapFragment fragment;
    final GoogleMap map;

    private HomeScreen(Host host, Activity activity, StationMapFragment fragment) {
        this.host = host;
        this.activity = activity;
        this.fragment = fragment;
        this.map = fragment.getGoogleMap();
    }

    /** Launches the app (the host started) to the home screen of cityId and waits for its pins. */
    static HomeScreen open(Host host, String cityId, String location) {
        PrefsStore.acceptTermsOfUse(RuntimeEnvironment.getApplication());
        SpotPreferences.setCityId(cityId);
        Host.setLocation(location);
        host.launch();
        Activity shown = null;
        StationMapFragment fragment = null;
        for (int i = 0; i < 150 && !hasPins(fragment); i++) {
            shown = host.settle(150);
            fragment = mapFragment(shown);
        }
        assertTrue("home with station pins: " + shown, hasPins(fragment));
        return new HomeScreen(host, shown, fragment);
    }

    private static boolean hasPins(StationMapFragment fragment) {
        if (fragment == null || fragment.directionsOverlay == null || fragment.directionsOverlay.getStations() == null) {
            return false;
        }
        for (Station station : fragment.directionsOverlay.getStations()) {
            if (fragment.directionsOverlay.getMarkerForStationId(station.getId()) == null) {
                return false;
            }
        }
        return true;
    }

    private static StationMapFragment mapFragment(Activity activity) {
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f instanceof StationMapFragment && f.getView() != null) {
                    return (StationMapFragment) f;
                }
            }
        }
        return null;
    }

    View view(int id) {
        return fragment.getView().findViewById(id);
    }

    Marker marker(long stationId) {
        return fragment.directionsOverlay.getMarkerForStationId(stationId);
    }

    Station station(long stationId) {
        return fragment.stationsManager.getStationById(stationId);
    }

    void settle(long ms) {
        host.settle(ms);
    }

    /** A copy of the sample data the test may change, served from now on (set before Host.start). */
    static File copyData(File into) throws Exception {
        Host.copyData(into);
        System.setProperty("start.data", into.getPath());
        return into;
    }
}
