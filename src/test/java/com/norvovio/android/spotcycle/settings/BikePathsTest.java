package com.norvovio.android.spotcycle.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;
import com.norvovio.android.spotcycle.Host;
import com.norvovio.android.spotcycle.ui.SpotHomeActivity;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.CoreException;
import com.norvovio.core.R;
import com.norvovio.core.bp.BikePathsManager;
import com.norvovio.core.bp.data.BikePathsLegendXMLDataParser;
import com.norvovio.core.bp.model.BikePathItem;
import com.norvovio.core.bp.model.BikePathLegend;
import com.norvovio.core.bp.model.Box;
import com.norvovio.core.cities.CityProvider;
import com.norvovio.core.util.PrefsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

/**
 * Bike paths turned on in the map's settings: the city's legend is downloaded (progress shown
 * meanwhile) and the map gets the tile layer, whose tiles come from the server inside the legend's
 * bounds only; then the legend parsing rules.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BikePathsTest {
    private static final File DATA = new File("stubs/data/bikepaths/montreal");
    private Host host;
    private String dataProperty;

    @After
    public void tearDown() {
        if (dataProperty != null) {
            System.setProperty("start.data", dataProperty);
        } else {
            System.clearProperty("start.data");
        }
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void turningBikePathsOnLoadsTheLegendAndShowsTheTiles() throws Exception {
        // the sample data, served from a copy that can lose a tile
        File data = Host.copyData(Files.createTempDirectory("data").toFile());
        dataProperty = System.setProperty("start.data", data.getPath());
        host = new Host().start();
        SpotHomeActivity home = SettingsFlow.home(host);
        GoogleMap map = SettingsFlow.map(home).getGoogleMap();
        SettingsFlow.openSettings(host, home);
        CheckBox box = (CheckBox) home.findViewById(R.id.display_bikepaths_chk);
        assertFalse(box.isChecked());

        SettingsFlow.click(home, R.id.display_bikepaths_wrap);
        // while the legend loads: the progress and the loading text instead of the box
        assertEquals(View.VISIBLE, home.findViewById(R.id.loading_bikepaths_prg).getVisibility());
        assertEquals(home.getString(R.string.msg_loading), ((TextView) home.findViewById(R.id.display_bikepaths_lbl)).getText().toString());
        assertEquals(View.GONE, box.getVisibility());
        SettingsFlow.screen(home, "bikepaths-loading");

        BikePathsManager manager = BikePathsManager.getInstance(home);
        for (int i = 0; i < 30 && !manager.isLoaded(); i++) {
            host.settle(100);
        }
        host.settle(100);
        assertTrue(PrefsStore.isBpEnabled("montreal"));
        assertNotNull(manager.getLegend());
        assertEquals(View.VISIBLE, box.getVisibility());
        assertTrue(box.isChecked());
        assertEquals(View.GONE, home.findViewById(R.id.loading_bikepaths_prg).getVisibility());
        SettingsFlow.screen(home, "bikepaths-on");

        // the map's tile layer
        home.onBackPressed();
        host.settle(200);
        assertEquals(1, map.getTileOverlays().size());
        TileOverlay overlay = map.getTileOverlays().get(0);
        assertTrue(overlay.isVisible());
        TileProvider tiles = overlay.getTileProvider();
        // inside the bounds of zoom 15: the server's tile
        Tile tile = tiles.getTile(9688, 11721, 15);
        assertArrayEquals(Files.readAllBytes(new File(DATA, "15/9688/11721.png").toPath()), tile.data);
        // outside the bounds, or a zoom the legend has no bounds for: nothing is asked
        assertSame(TileProvider.NO_TILE, tiles.getTile(9690, 11721, 15));
        assertSame(TileProvider.NO_TILE, tiles.getTile(9688, 11723, 15));
        assertSame(TileProvider.NO_TILE, tiles.getTile(4843, 5860, 13));
        // inside the bounds but missing on the server (404): no tile, remembered as empty
        assertTrue(new File(data, "bikepaths/montreal/14/4844/5861.png").delete());
        assertSame(TileProvider.NO_TILE, tiles.getTile(4844, 5861, 14));
        assertTrue(manager.getTileCache().getTileFiles(4844, 5861, 14).second.exists());
        assertFalse(manager.getTileCache().getTileFiles(4844, 5861, 14).first.exists());

        // the city changes again while its legend loads: the new load still ends with the legend
        CityProvider cities = ((CoreApplication) home.getApplication()).getCityRepository();
        manager.onCityChanged(cities);
        manager.onCityChanged(cities);
        for (int i = 0; i < 30 && !manager.isLoaded(); i++) {
            host.settle(100);
        }
        assertTrue(manager.isLoaded());
        assertNotNull(manager.getLegend());
    }

    @Test
    public void legendGivesTheTypesColoursAndTileBoundsPerZoom() throws Exception {
        BikePathLegend legend = BikePathsLegendXMLDataParser.parseData(new File(DATA, "legend.xml"));
        assertEquals(1, legend.getId());
        assertEquals(2, legend.getItems().size());
        BikePathItem protectedPath = legend.getItems().get(0);
        assertEquals(1, protectedPath.type);
        assertEquals("Protected bike path", protectedPath.name);
        assertEquals("Piste cyclable protégée", protectedPath.description);
        // r,g,b,a in 0..1 → ARGB: 0,0.6,0.2,1 → ff 00 99 33
        assertEquals(0xFF009933, protectedPath.id);
        assertEquals(0xFF1966E5, legend.getItems().get(1).id);
        Box zoom15 = legend.getSegments().get(15);
        // x range 9687..9689 and y range 11720..11722, as the tile provider reads them
        assertEquals(9687, zoom15.left);
        assertEquals(9689, zoom15.top);
        assertEquals(11720, zoom15.right);
        assertEquals(11722, zoom15.bottom);
        assertEquals(2, legend.getSegments().size());
    }

    @Test
    public void aBrokenLegendIsAnError() throws Exception {
        File file = File.createTempFile("legend", ".xml");
        try (FileWriter out = new FileWriter(file)) {
            out.write("<bikePathLegend><version>2</version><type><id>1</id><color>0.5;0.5</color></type></bikePathLegend>");
        }
        try {
            BikePathsLegendXMLDataParser.parseData(file);
            fail("a colour without its four components was accepted");
        } catch (CoreException expected) {
            // the download is then reported as failed
        }
    }
}
