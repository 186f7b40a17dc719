package com.norvovio.core.stations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.maps.model.LatLng;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.stations.data.StationStatus;
import com.norvovio.core.util.PointOfInterest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The editor's suggested stations (MapDelegate.updateSuggestions through
 * StationMapHelper.findClosestStationPair): for a point that is not a station, the nearest station
 * in service with bikes at the start and with docks at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class SuggestedStationsTest {
    /** A row of stations going east, about 80 m apart: the nearest to the point come first. */
    private static Station station(long id, StationStatus status, int bikes, int docks) {
        return new Station(id, "S" + id, Long.toString(id), status, 0L, false, false,
                45.5, -73.56 + (id - 1) * 0.001, docks, bikes);
    }

    private static PointOfInterest point(final double lat, final double lng) {
        return new PointOfInterest() {
            @Override
            public String getName() {
                return "point";
            }

            @Override
            public LatLng getPosition() {
                return new LatLng(lat, lng);
            }
        };
    }

    private final List<Station> stations = new ArrayList<>(Arrays.asList(
            station(4, StationStatus.IN_SERVICE, 6, 6),
            station(1, StationStatus.OUT_OF_SERVICE, 9, 9),
            station(3, StationStatus.IN_SERVICE, 7, 0),
            station(2, StationStatus.IN_SERVICE, 0, 8)));
    /** Just west of station 1. */
    private final PointOfInterest here = point(45.5, -73.5601);

    @Test
    public void startNeedsBikesAndEndNeedsDocksInService() {
        StationMapHelper.NearestStationPair pair = StationMapHelper.findClosestStationPair(stations, here, here);
        // 1 is out of service, 2 has no bikes, 3 has no docks
        assertEquals(Long.valueOf(3), pair.getFrom());
        assertEquals(Long.valueOf(2), pair.getTo());
        // the caller's list keeps its order
        assertEquals(4, stations.get(0).getId());
    }

    @Test
    public void stationEndpointsAndMissingOnesGetNoSuggestion() {
        StationMapHelper.NearestStationPair pair = StationMapHelper.findClosestStationPair(stations, stations.get(0), null);
        assertNull(pair.getFrom());
        assertNull(pair.getTo());
        pair = StationMapHelper.findClosestStationPair(stations, null, stations.get(2));
        assertNull(pair.getFrom());
        assertNull(pair.getTo());
    }

    @Test
    public void noStationWithBikesGivesNoSuggestion() {
        List<Station> empty = Arrays.asList(station(1, StationStatus.IN_SERVICE, 0, 5), station(2, StationStatus.OUT_OF_SERVICE, 5, 5));
        StationMapHelper.NearestStationPair pair = StationMapHelper.findClosestStationPair(empty, here, here);
        assertNull(pair.getFrom());
        assertEquals(Long.valueOf(1), pair.getTo());
    }
}
