/*
 * Checks the data rules behind favourite stations once the app has reached the home map through
 * FavoriteStationTest.launchToHome. It reads the app's own SQLite database with raw counts and
 * checks the default group per city and user, the lastUpdate check on group updates and deletes,
 * and the error messages of UpdateFavoriteGroupTask. run() executes that task and waits for its
 * listener, polling the host in short settles. Each test launches its own host, and tearDown stops
 * it.
 */
package com.norvovio.android.spotcycle.favorites;

import static com.norvovio.android.spotcycle.favorites.FavoriteStationTest.app;
import static com.norvovio.android.spotcycle.favorites.FavoriteStationTest.launchToHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvovio.android.spotcycle.Host;
import com.norvovio.core.R;
import com.norvovio.core.favorites.data.FavoriteGroup;
import com.norvovio.core.favorites.data.FavoriteGroupsDAOImpl;
import com.norvovio.core.favorites.data.FavoriteGroupsManager;
import com.norvovio.core.favorites.data.FavoriteGroupsTable;
import com.norvovio.core.favorites.update.UpdateFavoriteGroupTask;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.util.PrefsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The rules the favourite stations rest on: the default group, optimistic writes, the task's errors. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteGroupsRulesTest {
    /**
     * This is the user id the app's own manager uses; the second-user case below uses "someone".
     */
    private static final String USER = FavoriteGroupsManager.DEFAULT_USER;
    private Host host;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    private void launchHome() throws Exception {
        host = new Host().start();
        launchToHome(host);
    }

    private static SQLiteDatabase db() {
        // This is the same database the app writes to, so raw counts see the rows the manager and
        // the task create.
        return app().getComponent().getWritableDatabase();
    }

    private static int count(String sql, String... args) {
        // Returns the first column of the first row, which suits count(*) queries because they
        // always return one row; try-with-resources closes the cursor.
        try (Cursor c = db().rawQuery(sql, args)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private static FavoriteGroupsManager manager() {
        return app().getFavoriteGroupsManager();
    }

    @Test
    public void defaultGroupIsCreatedOncePerCityAndUser() throws Exception {
        launchHome();
        String groups = "SELECT count(*) FROM favoritegroups WHERE city=? AND userId=?";
        assertEquals(1, count(groups, "montreal", USER));
        assertTrue(PrefsStore.isFavGroupsDefaultCreated("montreal", USER));

        // the preference flag is lost: the stored group is found, none is added
        PrefsStore.getPreferences().edit().remove("FAV_GRPS_DEFAULT_CREATED_montreal_" + USER).commit();
        FavoriteGroup group = manager().getFavoriteGroup();
        assertEquals(1, count(groups, "montreal", USER));
        assertTrue(PrefsStore.isFavGroupsDefaultCreated("montreal", USER));
        assertEquals(app().getString(R.string.default_favorite_group_name), group.getName());

        // another user of the same city gets a group of its own
        FavoriteGroupsManager other = new com.norvovio.android.spotcycle.favorites.SpotFavoriteGroupsManager(app()) {
            @Override
            public String getUserId() {
                return "someone";
            }
        };
        other.getFavoriteGroup();
        other.getFavoriteGroup();
        assertEquals(1, count(groups, "montreal", "someone"));
        assertEquals(1, count(groups, "montreal", USER));
    }

    @Test
    public void groupWritesAreOptimisticOnLastUpdate() throws Exception {
        launchHome();
        FavoriteGroup read = manager().getFavoriteGroup();
        long readAt = read.getLastUpdate();
        // null means the task reported success for the add.
        assertEquals(null, run(app().getStationsManager().getStationById(6001L), true));
        FavoriteGroup current = manager().getFavoriteGroup();
        // adding a station stamps the group
        assertTrue(current.getLastUpdate() > readAt);

        // a rename based on the copy read before the add changes nothing
        FavoriteGroup stale = new FavoriteGroup(read.getId(), USER, "Stale", "montreal", readAt + 1, 0);
        stale.setPrevUpdateTimeStamp(readAt);
        assertEquals(0, FavoriteGroupsTable._optimisticUpdate(db(), stale));
        // Its previous stamp equals the stored lastUpdate, so exactly 1 row is updated.
        FavoriteGroup fresh = new FavoriteGroup(read.getId(), USER, "Fresh", "montreal", current.getLastUpdate() + 1, 0);
        fresh.setPrevUpdateTimeStamp(current.getLastUpdate());
        assertEquals(1, FavoriteGroupsTable._optimisticUpdate(db(), fresh));
        assertEquals("Fresh", manager().getFavoriteGroup().getName());

        // so is a delete: the stale copy stays, the current one goes with its favourites
        FavoriteGroupsDAOImpl dao = (FavoriteGroupsDAOImpl) manager().getDAO();
        // With the stale copy, no group id is returned, so nothing was deleted.
        assertTrue(dao.deleteFavoriteGroups(List.of(stale)).isEmpty());
        // The call returns the ids of the deleted groups; the favourites count of 0 below shows
        // that station 6001, added earlier, went with the group.
        assertEquals(List.of(read.getId()), dao.deleteFavoriteGroups(List.of(manager().getFavoriteGroup())));
        assertEquals(0, count("SELECT count(*) FROM favoritegroups"));
        assertEquals(0, count("SELECT count(*) FROM favorites"));
    }

    @Test
    public void theTaskReportsWhatTheGroupRefuses() throws Exception {
        launchHome();
        Station berri = app().getStationsManager().getStationById(6001L);
        // Removing 6001 before it is a favourite fails with the delete message; the add that
        // follows then succeeds.
        assertEquals(app().getString(R.string.error_deleting_favorite), run(berri, false));
        assertEquals(null, run(berri, true));
        // removing a station that is not a favourite does not make it one
        Station other = app().getStationsManager().getStationById(6002L);
        assertEquals(app().getString(R.string.error_deleting_favorite), run(other, false));
        assertFalse(manager().isStationInFavorites(6002L));
        // a station is in a group once
        assertFalse(manager().getDAO().addStationToGroup(manager().getFavoriteGroup().getId(), 6001L, 1L));
        assertEquals(1, count("SELECT count(*) FROM favorites WHERE stationId=6001"));

        // the default group's row is gone: the add fails and memory is rolled back
        FavoriteGroupsDAOImpl dao = (FavoriteGroupsDAOImpl) manager().getDAO();
        // The default group's row is deleted through the DAO, so the manager's next add has no row
        // to write to.
        assertEquals(1, dao.deleteFavoriteGroups(List.of(manager().getFavoriteGroup())).size());
        assertEquals(app().getString(R.string.error_adding_favorite), run(other, true));
        assertFalse(manager().isStationInFavorites(6002L));
    }

    /** Runs the star's task; null when it succeeded, else the message the listener got. */
    private String run(Station station, boolean add) {
        // A one-element array lets the anonymous listener write the result; the "not finished"
        // value remains and is returned when the listener is never called, so the caller's
        // assertion shows it.
        String[] result = new String[] {"not finished"};
        new UpdateFavoriteGroupTask(app(), new UpdateFavoriteGroupTask.UpdateListener() {
            @Override
            public void onUpdateFinished(boolean success, Station s, UpdateFavoriteGroupTask task, String errorMessage) {
                result[0] = success ? null : errorMessage;
            }
        }, station, add).execute();
        // The loop waits at most 50 settles of 20 ms and stops as soon as the listener has written
        // a result.
        for (int i = 0; i < 50 && "not finished".equals(result[0]); i++) {
            host.settle(20);
        }
        return result[0];
    }
}
