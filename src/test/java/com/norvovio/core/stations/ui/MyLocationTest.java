/*
 * Robolectric tests of the location button and of re-centring, run on the Montreal home screen.
 * open() drags the camera away from the device fix, so each test begins in mode NONE with the
 * device off-centre. The device's position is changed with Host.setLocation and its heading with a
 * simulated orientation sensor. waitForCamera polls the camera until it reaches a target and
 * leaves the asserts to the caller.
 */
package com.norvovio.core.stations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.support.v4.view.ViewPager;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.norvovio.android.spotcycle.Host;
import com.norvovio.core.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;

/**
 * Job 5, my location: the location button cycles none, my location (the camera on the device fix)
 * and compass (the camera turned by the orientation sensor); the stations map re-centres on the
 * device when it comes back while the device is outside the map.
 */
@RunWith(RobolectricTestRunner.class)
public class MyLocationTest {
    /**
     * Equals the HomeScreen.MONTREAL fix that open() passes, so "on the device" means the camera
     * target equals this point exactly.
     */
    private static final LatLng DEVICE = new LatLng(45.5064, -73.5625);
    /**
     * Far enough from DEVICE that a drag here leaves the device outside the view at zoom 15.
     */
    private static final LatLng ELSEWHERE = new LatLng(45.56, -73.65);
    private static final LatLng MOVED = new LatLng(45.51, -73.57);

    private Host host;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * The drag is a camera gesture, so it counts as a move by the user and leaves the location
     * mode at NONE.
     */
    private HomeScreen open() throws Exception {
        host = new Host().start();
        HomeScreen home = HomeScreen.open(host, "montreal", HomeScreen.MONTREAL);
        // the user drags the map away from the device
        home.map.performCameraGesture(new CameraPosition(ELSEWHERE, 15f, 0f, 0f));
        home.settle(200);
        return home;
    }

    /**
     * Polls for up to 15 × 100 ms using exact LatLng equality. It returns without failing on
     * timeout, and the assert that follows reports it.
     */
    private static void waitForCamera(HomeScreen home, LatLng target) {
        for (int i = 0; i < 15 && !target.equals(home.map.getCameraPosition().target); i++) {
            home.settle(100);
        }
    }

    @Test
    public void locationButtonCyclesNoneMyLocationCompass() throws Exception {
        // The orientation sensor is added to the shadow SensorManager before the screen opens, so
        // it is present from launch and compass mode can use it.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        HomeScreen home = open();
        View button = home.view(R.id.mylocation_btn);
        assertEquals(LocationMode.NONE, home.fragment.mapState.getMode());

        button.performClick();
        waitForCamera(home, DEVICE);
        assertEquals(LocationMode.MYLOCATION, home.fragment.mapState.getMode());
        assertEquals(DEVICE, home.map.getCameraPosition().target);
        // the device moves (GPS and network report together): the camera follows each fix
        for (LatLng fix : new LatLng[] {MOVED, DEVICE}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the app asks for a fix each 5 s
            // The fix is given as "lat,lng", the same form HomeScreen.open takes. MOVED and then
            // DEVICE check that the camera follows each new fix.
            Host.setLocation(fix.latitude + "," + fix.longitude);
            waitForCamera(home, fix);
            assertEquals(fix, home.map.getCameraPosition().target);
            assertEquals(LocationMode.MYLOCATION, home.fragment.mapState.getMode());
        }

        button.performClick();
        home.settle(400);
        assertEquals(LocationMode.COMPASS, home.fragment.mapState.getMode());
        // The first value of the orientation event, 90, is the azimuth, which the camera bearing
        // is expected to take.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {90f, 0f, 0f}).build());
        // The exact float compare is only the stop condition; the assert below allows a tolerance
        // of 0.01.
        for (int i = 0; i < 10 && home.map.getCameraPosition().bearing != 90f; i++) {
            home.settle(100);
        }
        assertEquals(90f, home.map.getCameraPosition().bearing, 0.01f);
        assertEquals(DEVICE, home.map.getCameraPosition().target);

        // A third click completes the cycle NONE, MYLOCATION, COMPASS and returns to NONE.
        button.performClick();
        home.settle(200);
        assertEquals(LocationMode.NONE, home.fragment.mapState.getMode());

        // a drag by the user ends following
        button.performClick();
        waitForCamera(home, DEVICE);
        // This drag comes while mode is MYLOCATION, and it must drop the mode to NONE.
        home.map.performCameraGesture(new CameraPosition(ELSEWHERE, 15f, 0f, 0f));
        home.settle(200);
        assertEquals(LocationMode.NONE, home.fragment.mapState.getMode());
    }

    @Test
    public void stationsMapRecentresWhenTheDeviceIsOutsideIt() throws Exception {
        HomeScreen home = open();
        // This confirms open() left the device off-centre; otherwise the re-centre asserted at the
        // end would prove nothing.
        assertNotEquals(DEVICE, home.map.getCameraPosition().target);
        // "From here" on a card opens the directions editor; back returns to the stations map
        home.map.performMarkerClick(home.marker(6001));
        home.settle(300);
        View page = home.fragment.infoWindowHelper.getCurrentView();
        // Walks up from the current info view to the ancestor whose parent is the ViewPager,
        // meaning the card's own page, so the lookup below finds that card's button.
        while (!(page.getParent() instanceof ViewPager)) {
            page = (View) page.getParent();
        }
        page.findViewById(R.id.toolbar_from_here_wrap).performClick();
        home.settle(300);
        assertEquals(home.fragment.directionsPresenter, home.fragment.activePresenter);
        // Dragging away while the directions editor is active leaves the device outside the map
        // when back returns to the stations presenter.
        home.map.performCameraGesture(new CameraPosition(ELSEWHERE, 15f, 0f, 0f));
        home.settle(200);
        home.activity.onBackPressed();
        home.settle(300);
        assertEquals(home.fragment.stationsPresenter, home.fragment.activePresenter);
        waitForCamera(home, DEVICE);
        assertEquals(DEVICE, home.map.getCameraPosition().target);
    }
}
