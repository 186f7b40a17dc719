/*
 * Robolectric tests of the customise-pins screen reached from the map's settings through
 * SettingsFlow. openCustomize reuses a host a test already started, so a test can seed stored
 * colours before the home screen comes up. Style buttons are tapped with raw touch events, and a
 * colour is picked by touching the LobsterPicker wheel at a point computed from two of its private
 * fields read by reflection. A pin redraw is detected by comparing each marker's icon object
 * before and after leaving the screen. The last test needs no host: it stores a style and builds
 * the renderer directly through the widget factory.
 */
package com.norvovio.android.spotcycle.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.larswerkman.lobsterpicker.LobsterPicker;
import com.norvovio.android.spotcycle.Host;
import com.norvovio.android.spotcycle.R;
import com.norvovio.android.spotcycle.SpotPreferences;
import com.norvovio.android.spotcycle.preferences.color.CustomizePinFragment;
import com.norvovio.android.spotcycle.preferences.color.CustomizedPinColorPreviewItem;
import com.norvovio.android.spotcycle.ui.SpotHomeActivity;
import com.norvovio.android.spotcycle.widgets.SpotWidgetFactory;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.shared.PinMode;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.stations.data.StationStatus;
import com.norvovio.core.util.UiHelper;
import com.norvovio.core.widgets.MapPinRendererImpl;
import com.norvovio.core.widgets.MarkerStyle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

/**
 * Customise pins from the map's settings: the style is saved on tap, a colour is picked in the
 * colour dialog and saved, back stores the colours and redraws the pins; reset restores the
 * default colours, and only its own confirmation does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h720dp")
public class CustomizePinTest {
    /**
     * Null until a test or openCustomize starts it; stopped after each test.
     */
    private Host host;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    private SpotHomeActivity openCustomize() throws Exception {
        // Reuses a host the test started itself, keeping colours it seeded before the home screen.
        if (host == null) {
            host = new Host().start();
        }
        SpotHomeActivity home = SettingsFlow.home(host);
        SettingsFlow.openSettings(host, home);
        // Opens the customise screen from the settings panel; the settle lets its fragment replace
        // the top one.
        SettingsFlow.click(home, R.id.customize_pin_lbl);
        host.settle(200);
        assertTrue(SettingsFlow.top(home) instanceof CustomizePinFragment);
        return home;
    }

    @Test
    public void styleAndPickedColourAreSavedAndThePinsRedrawn() throws Exception {
        SpotHomeActivity home = openCustomize();
        CoreApplication app = (CoreApplication) home.getApplication();
        // Read before any change; leaving the screen bumps it by one.
        int iconsVersion = app.getWidgetsConfig().getVersion();
        SettingsFlow.screen(home, "customize-pins");

        // style: the pie, saved at once and framed
        tap(home.findViewById(R.id.mapPinPieChart));
        // Style 1 is stored on the tap itself, before leaving the screen.
        assertEquals(1, SpotPreferences.getPinStyle());
        // The chosen style gets a framing background; the other button has none.
        assertNotNull(home.findViewById(R.id.mapPinPieChart).getBackground());
        assertNull(home.findViewById(R.id.mapPinRoundPieChart).getBackground());

        // colour: the bikes' colour dialog, a touch on the wheel, Save
        CustomizedPinColorPreviewItem bikes = (CustomizedPinColorPreviewItem) home.findViewById(R.id.bike_color_layout_item);
        // colorID is the item's current colour, starting at the default.
        assertEquals(SpotPreferences.defaultBikeColor, bikes.colorID);
        bikes.performClick();
        host.settle(200);
        AlertDialog dialog = SettingsFlow.dialog(home);
        LobsterPicker picker = (LobsterPicker) dialog.findViewById(R.id.lobsterpicker);
        touchWheelLeft(picker);
        int picked = picker.getColor();
        // A touch at the ring's left must give a colour other than the default, or the save below
        // would prove nothing.
        assertNotEquals(SpotPreferences.defaultBikeColor, picked);
        SettingsFlow.screen(home, "customize-pins-colour");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(100);
        // Save updates the preview item; storing waits until back.
        assertEquals(picked, bikes.colorID);

        // back: stored and the pin icons rebuilt; back again: the map's pins drawn with them
        java.util.Map<Marker, Object> icons = new java.util.IdentityHashMap<>();
        for (Marker marker : SettingsFlow.map(home).getGoogleMap().getMarkers()) {
            icons.put(marker, marker.getIcon());
        }
        home.onBackPressed();
        host.settle(100);
        assertEquals(picked, SpotPreferences.getColor(1));
        // Back from the customise screen stores the colour and rebuilds the icon set once.
        assertEquals(iconsVersion + 1, app.getWidgetsConfig().getVersion());
        home.onBackPressed();
        host.settle(300);
        // The second back returns to the station map.
        assertTrue(SettingsFlow.top(home) instanceof com.norvovio.core.stations.ui.StationMapFragment);
        int redrawn = 0;
        // Polls up to 30 times, 100 ms each, until at least one marker has changed.
        for (int i = 0; i < 30 && redrawn == 0; i++) {
            host.settle(100);
            for (Marker marker : SettingsFlow.map(home).getGoogleMap().getMarkers()) {
                // A marker not seen before, or one whose icon is a different object, counts as
                // redrawn.
                if (!icons.containsKey(marker) || icons.get(marker) != marker.getIcon()) {
                    redrawn++;
                }
            }
        }
        assertTrue(redrawn > 0);
        SettingsFlow.screen(home, "customize-pins-map");
    }

    @Test
    public void resetRestoresTheDefaultColoursOnlyFromItsOwnConfirmation() throws Exception {
        // a bike colour chosen earlier
        host = new Host().start();
        // Preferences must be initialised before a colour can be stored.
        SpotPreferences.initPreferences(org.robolectric.RuntimeEnvironment.getApplication());
        // Index 1 is the bike colour, read back through the bikes preview item.
        SpotPreferences.setColor(0xFF00FF00, 1);
        SpotHomeActivity home = openCustomize();
        CustomizedPinColorPreviewItem bikes = (CustomizedPinColorPreviewItem) home.findViewById(R.id.bike_color_layout_item);
        assertEquals(0xFF00FF00, bikes.colorID);

        // another OK/Cancel dialog answered OK: nothing is reset
        UiHelper.showOkCancelDialog(home, 0, "other", R.string.ok_btn, R.string.cancel_btn, true, 204);
        host.settle(100);
        // SettingsFlow.dialog returns the showing dialog, here the unrelated one.
        SettingsFlow.dialog(home).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(100);
        assertEquals(0xFF00FF00, bikes.colorID);

        // reset, Cancel: nothing is reset
        home.findViewById(R.id.reset_to_default_button).performClick();
        host.settle(100);
        // Cancel on the reset confirmation leaves the chosen colour.
        SettingsFlow.dialog(home).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle(100);
        assertEquals(0xFF00FF00, bikes.colorID);

        // reset, OK: the four default colours, stored on back
        home.findViewById(R.id.reset_to_default_button).performClick();
        host.settle(100);
        SettingsFlow.dialog(home).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(100);
        // OK resets the preview items at once, bike and dock alike.
        assertEquals(SpotPreferences.defaultBikeColor, bikes.colorID);
        assertEquals(SpotPreferences.defaultDockColor,
                ((CustomizedPinColorPreviewItem) home.findViewById(R.id.dock_color_layout_item)).colorID);
        home.onBackPressed();
        host.settle(100);
        // The default reaches storage only after back.
        assertEquals(SpotPreferences.defaultBikeColor, SpotPreferences.getColor(1));
    }

    @Test
    public void aStoredNewerStyleDrawsDecoratedStationsOnlyWiderWithoutTheBikeKey() {
        // a style number this version does not know falls back to MapPinRendererImpl
        SpotPreferences.initPreferences(org.robolectric.RuntimeEnvironment.getApplication());
        // Stored before the factory is built, so it reads style 3.
        SpotPreferences.setPinStyle(3);
        MarkerStyle renderer = new SpotWidgetFactory(org.robolectric.RuntimeEnvironment.getApplication()).getNormalIcon();
        assertTrue(renderer instanceof MapPinRendererImpl);
        // A station in service, used only as input to the renderer.
        Station station = new Station(1, "S1", "1", StationStatus.IN_SERVICE, 0L, false, false, 45.5, -73.56, 5, 5);
        Bitmap plain = renderer.createMarker(station, new MarkerStyle.PinOptions().setMode(PinMode.BIKE)).getIcon();
        int plainWidth = plain.getWidth();
        int plainHeight = plain.getHeight();
        Bitmap decorated = renderer.createMarker(station,
                new MarkerStyle.PinOptions().setMode(PinMode.BIKE).setClustered(true)).getIcon();
        assertEquals(plainHeight, decorated.getHeight());
        // The decoration widens the pin while its height stays the same.
        assertTrue(decorated.getWidth() > plainWidth);
    }

    /** A finger down and up on a style button. */
    private static void tap(View view) {
        // One down time for both events, with the up 50 ms later at the same point, 10 px into the
        // view.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** A finger down and up on the colour wheel's ring, at its left. */
    private static void touchWheelLeft(LobsterPicker picker) throws Exception {
        // translationOffset serves as the centre on both axes, which takes the wheel to be square.
        float centre = floatField(picker, "translationOffset");
        float radius = intField(picker, "radius");
        // The ring's leftmost point: e.g. centre 300 and radius 250 give x 50, y 300.
        float x = centre - radius;
        long now = SystemClock.uptimeMillis();
        picker.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, centre, 0));
        picker.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, centre, 0));
    }

    private static float floatField(Object target, String name) throws Exception {
        // getDeclaredField looks only at the picker's own runtime class, not its superclasses.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getFloat(target);
    }

    private static int intField(Object target, String name) throws Exception {
        // Same lookup as floatField, reading an int field.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(target);
    }
}
