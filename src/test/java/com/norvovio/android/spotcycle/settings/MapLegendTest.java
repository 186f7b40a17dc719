/*
 * Checks the map legend opened from the map's settings. The test enables bike paths for Montreal
 * and launches the home map through SettingsFlow. It waits for BikePathsManager to hold a legend,
 * then opens the legend screen and reads its three lists (pins, bike paths and POIs) by child
 * index. The only shared state is the Host field, which tearDown stops after each test.
 */
package com.norvovio.android.spotcycle.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvovio.android.spotcycle.Host;
import com.norvovio.android.spotcycle.SpotPreferences;
import com.norvovio.android.spotcycle.ui.SpotHomeActivity;
import com.norvovio.core.R;
import com.norvovio.core.bp.BikePathsManager;
import com.norvovio.core.stations.ui.MapLegendFragment;
import com.norvovio.core.util.PrefsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The map legend from the map's settings: the station pins, the bike-path colours, the POI types. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapLegendTest {
    private Host host;

    @After
    public void tearDown() {
        // host is assigned only after start() returns, so it stays null if the test failed
        // earlier; the check keeps a NullPointerException in cleanup from hiding the real failure.
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void legendListsPinsBikePathsAndPoiTypes() throws Exception {
        host = new Host().start();
        // bike paths were turned on earlier, so the map loads their legend at start
        SpotPreferences.initPreferences(RuntimeEnvironment.getApplication());
        // Preferences are initialised before the flag is written. The flag has to be stored before
        // home() launches the map, because the legend is loaded at the map's start.
        PrefsStore.setBpEnabled("montreal", true);
        SpotHomeActivity home = SettingsFlow.home(host);
        // Polls up to 30 times with 100 ms settles, about 3 s, and stops as soon as a legend
        // exists. If none arrives, the loop just ends and the bike-path row count below fails.
        for (int i = 0; i < 30 && BikePathsManager.getInstance(home).getLegend() == null; i++) {
            host.settle(100);
        }
        SettingsFlow.openSettings(host, home);
        // The 300 ms settle lets the fragment transaction finish before the top fragment is
        // checked.
        SettingsFlow.click(home, R.id.map_legend_lbl);
        host.settle(300);
        assertTrue(SettingsFlow.top(home) instanceof MapLegendFragment);
        // Saves screenshots of the legend; the returned description is not used here.
        SettingsFlow.screen(home, "map-legend");

        // station pins: bike and dock in service, out of service, not installed, favourite, decorated
        ViewGroup pins = (ViewGroup) home.findViewById(R.id.pin_legend_wrap);
        // Six rows for the five kinds named above, with bike and dock counted apart. Only the
        // first (bike in service) and last (decorated) labels are checked.
        assertEquals(6, pins.getChildCount());
        assertEquals(home.getString(R.string.settings_map_legend_bike_in_service), label(pins, 0, R.id.pin_legend_lbl));
        assertEquals(home.getString(R.string.settings_map_legend_decorated), label(pins, 5, R.id.pin_legend_lbl));
        // Only the first pin row's image is checked for a drawable.
        assertNotNull(((ImageView) pins.getChildAt(0).findViewById(R.id.pin_legend_img)).getDrawable());

        // bike paths: one row per type, in its colour
        ViewGroup paths = (ViewGroup) home.findViewById(R.id.bike_paths_legend_layout);
        // Two rows, one per path type in the legend the loop above waited for. The colour check
        // casts the background to ColorDrawable, so the row must set a plain colour; 0xFF009933
        // has alpha FF (opaque).
        assertEquals(2, paths.getChildCount());
        assertEquals("Protected bike path", label(paths, 0, R.id.bike_path_name));
        assertEquals(0xFF009933, ((ColorDrawable) paths.getChildAt(0).findViewById(R.id.bike_path_color).getBackground()).getColor());
        assertEquals("Shared lane", label(paths, 1, R.id.bike_path_name));

        // POI types of the city, with their icons
        ViewGroup pois = (ViewGroup) home.findViewById(R.id.pois_wrap);
        // POI rows can appear after the screen is shown, so this waits up to 20 × 100 ms for at
        // least two rows before asserting the exact count.
        for (int i = 0; i < 20 && pois.getChildCount() < 2; i++) {
            host.settle(100);
        }
        assertEquals(2, pois.getChildCount());
        assertNotNull(((ImageView) pois.getChildAt(0).findViewById(R.id.poi_legend_img)).getDrawable());
    }

    /**
     * Reads the TextView with the given id inside child number row of the list. It throws if the
     * row or the view is missing, or if the view is not a TextView.
     */
    private static String label(ViewGroup list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
