/*
 * Robolectric tests of the favourites database upgrade. They build the old spotfavoritegroups and
 * spotfavorites tables by hand, where stations are stored by terminal name. They then either let
 * the app open that file at start or run FavoritesMigration directly on a scratch database. A
 * montreal_stations.xml in the files folder supplies the terminal names that map to station ids.
 * The helpers read sqlite_master and the new tables to check that only favoritegroups and
 * favorites remain, that the version is 18, and which station ids end up in each city's default
 * group.
 */
package com.norvovio.android.spotcycle.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvovio.android.spotcycle.Host;
import com.norvovio.android.spotcycle.SpotApplication;
import com.norvovio.android.spotcycle.db.FavoritesMigration;
import com.norvovio.core.favorites.data.FavoriteGroupsManager;
import com.norvovio.core.favorites.data.FavoriteGroupsTable;
import com.norvovio.core.favorites.data.FavoritesTable;
import com.norvovio.core.stations.ui.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The favourites database upgrade: version 17 keeps its favourites, older versions start anew. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesMigrationTest {
    /**
     * The database file name the app opens at start. The start-up tests write their old file here
     * before launching.
     */
    private static final String DB = "spotcustomisationdatabase";
    private Host host;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    private SpotApplication app() {
        return (SpotApplication) RuntimeEnvironment.getApplication();
    }

    /** The version-17 tables, with one group per {name, city, syncState} and its terminal names. */
    private static void createVersion17(SQLiteDatabase db) {
        // Creates only the old tables and sets no version. Each caller sets the version or hands
        // the database to the migration itself.
        db.execSQL("CREATE TABLE spotfavoritegroups (_id INTEGER PRIMARY KEY AUTOINCREMENT, createDate INTEGER, "
                + "externalId TEXT, name TEXT, city TEXT, sortIndex INTEGER, lastUpdate INTEGER, syncState INTEGER)");
        db.execSQL("CREATE TABLE spotfavorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, favGroupId INTEGER, stationId TEXT)");
    }

    /**
     * Inserts the group with fixed dates and no externalId, then reads its id back as max(_id).
     * Under AUTOINCREMENT the newest row has the largest id, so the first group added to an empty
     * table gets 1. Each terminal then becomes one spotfavorites row pointing at that id,
     * duplicates included.
     */
    private static long addOldGroup(SQLiteDatabase db, String name, String city, int syncState, String... terminals) {
        db.execSQL("INSERT INTO spotfavoritegroups (createDate, externalId, name, city, sortIndex, lastUpdate, syncState) "
                + "VALUES (?, ?, ?, ?, 0, ?, ?)", new Object[] {1000L, null, name, city, 2000L, syncState});
        long id;
        try (Cursor c = db.rawQuery("SELECT max(_id) FROM spotfavoritegroups", null)) {
            c.moveToFirst();
            id = c.getLong(0);
        }
        for (String terminal : terminals) {
            db.execSQL("INSERT INTO spotfavorites (favGroupId, stationId) VALUES (?, ?)", new Object[] {id, terminal});
        }
        return id;
    }

    private static List<String> tables(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        // Leaves out android_% and sqlite_% tables, such as the sequence table AUTOINCREMENT
        // creates, so only the app's own tables are compared, sorted by name.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'android_%' "
                + "AND name NOT LIKE 'sqlite_%' ORDER BY name", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    /** Station ids of the city's groups for the default user, group by group in row order. */
    private static List<Long> favoriteIds(SQLiteDatabase db, String city) {
        List<Long> ids = new ArrayList<>();
        // Rows follow favorites._id, which is insertion order, and are limited to the city's
        // groups owned by DEFAULT_USER.
        try (Cursor c = db.rawQuery("SELECT favorites.stationId FROM favoritegroups JOIN favorites ON favoritegroups._id = "
                + "favorites.favGroupId WHERE favoritegroups.city=? AND favoritegroups.userId=? ORDER BY favorites._id",
                new String[] {city, FavoriteGroupsManager.DEFAULT_USER})) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    /**
     * Reads the first column of the first row, which suits the count(*) queries used here since
     * they always return exactly one row.
     */
    private static int count(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Needs host started first, and each test does that before calling it.
     */
    private HomeActivity<?> launchHome() throws Exception {
        return FavoriteStationTest.launchToHome(host);
    }

    @Test
    public void version17DatabaseUpgradesAtStartWithItsFavorites() throws Exception {
        host = new Host().start();
        File file = app().getDatabasePath(DB);
        // Creates the databases folder so openOrCreateDatabase can write the file before the app
        // has ever opened a database.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        createVersion17(old);
        addOldGroup(old, "Work", "montreal", 0, "6001", "6003");
        // The file version is set after the rows are written. Start-up reads 17 and keeps the
        // favourites, while the last test sets 16 for the dropping path.
        old.setVersion(17);
        old.close();
        // the stations cached by the previous version: terminal names are the feed's
        Files.copy(new File("stubs/data/stations/montreal.xml").toPath(), new File(app().getFilesDir(), "montreal_stations.xml").toPath());

        launchHome();

        FavoriteGroupsManager favorites = app().getFavoriteGroupsManager();
        assertTrue(favorites.isStationInFavorites(6001));
        assertTrue(favorites.isStationInFavorites(6003));
        assertFalse(favorites.isStationInFavorites(6002));
        SQLiteDatabase db = app().getComponent().getReadableDatabase();
        assertEquals(18, db.getVersion());
        assertEquals(List.of("favoritegroups", "favorites"), tables(db));
        // The old Work group becomes Montreal's single group.
        assertEquals(1, count(db, "SELECT count(*) FROM favoritegroups WHERE city=?", "montreal"));
    }

    @Test
    public void terminalNamesBecomeStationIdsOfOneDefaultGroup() throws Exception {
        host = new Host().start();
        // The app is launched first so its managers exist to hand to FavoritesMigration below.
        launchHome();
        // the cached stations of the old version, whose terminal names differ from the ids
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><stations><timestamp>1797508800000</timestamp>"
                + station(6001, "A-1") + station(6002, "A-2") + station(6003, "A-3") + "</stations>";
        // Overwrites the cached station list so terminals A-1, A-2 and A-3 map to ids 6001, 6002
        // and 6003.
        try (FileOutputStream out = new FileOutputStream(new File(app().getFilesDir(), "montreal_stations.xml"))) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        // A scratch database holding both the old and the new tables, since the migration works on
        // the database it is given.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(app().getCacheDir(), "v17.db"), null);
        createVersion17(db);
        db.execSQL(FavoriteGroupsTable.CREATE_TABLE_STATEMENT);
        db.execSQL(FavoritesTable.CREATE_TABLE_STATEMENT);
        addOldGroup(db, "Home", "montreal", 0, "A-3", "A-1", "unknown");
        addOldGroup(db, "Work", "montreal", 0, "A-1", "A-2");
        addOldGroup(db, "Empty", "montreal", 0);
        addOldGroup(db, "Deleted", "montreal", 3, "A-2");
        addOldGroup(db, "Elsewhere", "nowhere", 0, "A-1");

        // Worked through the groups: Home gives 6003 and 6001, with unknown dropped. Work adds
        // only 6002 because 6001 is already present. Empty adds nothing. That gives 3 ids, with
        // 6002 last.
        new FavoritesMigration(db, app(), app().getFavoriteGroupsManager(), app().getCitiesManager()).migrate();

        // mapped through the terminal names, merged without duplicates in the groups' order,
        // unknown names dropped, and the city's stations all in one group
        List<Long> ids = favoriteIds(db, "montreal");
        assertEquals(3, ids.size());
        // Only the set is checked for the first two, so their order within Home is not fixed.
        assertEquals(Set.of(6001L, 6003L), new HashSet<>(ids.subList(0, 2)));
        assertEquals(Long.valueOf(6002L), ids.get(2));
        // One group in the whole table shows that the Elsewhere group was not kept.
        assertEquals(1, count(db, "SELECT count(*) FROM favoritegroups"));
        assertEquals(List.of("favoritegroups", "favorites"), tables(db));
        assertTrue(app().getFavoriteGroupsManager().isDirty());
        db.close();
    }

    @Test
    public void cityWithOnlyDeletedGroupsStillMigrates() throws Exception {
        host = new Host().start();
        launchHome();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(app().getCacheDir(), "v17.db"), null);
        createVersion17(db);
        db.execSQL(FavoriteGroupsTable.CREATE_TABLE_STATEMENT);
        db.execSQL(FavoritesTable.CREATE_TABLE_STATEMENT);
        addOldGroup(db, "Deleted", "montreal", 3, "6001");

        // the city has no group left to read: the upgrade completes with no favourites
        new FavoritesMigration(db, app(), app().getFavoriteGroupsManager(), app().getCitiesManager()).migrate();

        assertEquals(List.of("favoritegroups", "favorites"), tables(db));
        assertEquals(0, count(db, "SELECT count(*) FROM favoritegroups"));
        db.close();
    }

    /**
     * Every generated station shares one position and the same counts; only id, name S plus id,
     * and terminal name differ.
     */
    private static String station(long id, String terminal) {
        return "<station><id>" + id + "</id><name>S" + id + "</name><terminalName>" + terminal + "</terminalName>"
                + "<status>IN_SERVICE</status><latitude>45.51</latitude><longitude>-73.56</longitude>"
                + "<docksAvailable>5</docksAvailable><bikesAvailable>5</bikesAvailable></station>";
    }

    @Test
    public void olderDatabaseIsDroppedAndCreatedAnew() throws Exception {
        host = new Host().start();
        File file = app().getDatabasePath(DB);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        createVersion17(old);
        addOldGroup(old, "Work", "montreal", 0, "6001");
        // Version 16 is older than 17, so at start the file is expected to be dropped and created
        // again empty.
        old.setVersion(16);
        old.close();

        launchHome();

        SQLiteDatabase db = app().getComponent().getReadableDatabase();
        assertEquals(18, db.getVersion());
        assertEquals(List.of("favoritegroups", "favorites"), tables(db));
        assertFalse(app().getFavoriteGroupsManager().isStationInFavorites(6001));
        assertEquals(0, count(db, "SELECT count(*) FROM favorites"));
    }
}
