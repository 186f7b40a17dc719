/*
 * Moves favorites from the spotfavoritegroups and spotfavorites tables into one default group per
 * city. For each city that has rows in the old table, it loads that city's cached stations and
 * reads its groups, matching each stored favorite value to a station's terminal name to get a
 * station id. It then merges each city's ids into one list without duplicates and drops every
 * table except favoritegroups and favorites. Finally it creates the default group and inserts the
 * ids. The old tables must be read before they are dropped, and all steps share the one database
 * handle passed in.
 */
package com.norvovio.android.spotcycle.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvovio.android.spotcycle.R;
import com.norvovio.android.spotcycle.SpotApplication;
import com.norvovio.android.spotcycle.cities.SpotCitiesManager;
import com.norvovio.core.PerfTimer;
import com.norvovio.core.cities.model.City;
import com.norvovio.core.cities.model.CityHeader;
import com.norvovio.core.CoreException;
import com.norvovio.core.data.SyncState;
import com.norvovio.core.favorites.data.FavoriteGroup;
import com.norvovio.core.favorites.data.FavoriteGroupsDAO;
import com.norvovio.core.favorites.data.FavoriteGroupsManager;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.stations.data.StationsManager;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.PrefsStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FavoritesMigration {
    /**
     * Old table name; the column constants below are qualified with it so they stay unambiguous in
     * the join.
     */
    private static String tableName = "spotfavoritegroups";
    public static final String idColumn = tableName + "._id";
    public static final String createDateColumn = tableName + ".createDate";
    public static final String externalIdColumn = tableName + ".externalId";
    public static final String nameColumn = tableName + ".name";
    public static final String cityColumn = tableName + ".city";
    public static final String sortIndexColumn = tableName + ".sortIndex";
    public static final String lastUpdateColumn = tableName + ".lastUpdate";
    public static final String syncStateColumn = tableName + ".syncState";
    private SpotApplication app;
    private final SQLiteDatabase database;
    private SpotCitiesManager citiesManager;
    private FavoriteGroupsManager favoriteGroupsManager;
    private StationsManager stationsManager;
    /**
     * Returns one row per matching group, so a row count above zero means the city has old data.
     */
    private static final String groupExistsQuery = "SELECT 1 FROM " + tableName + " WHERE city=? ";
    /**
     * The LEFT JOIN gives one row per (group, favorite) pair and still one row for a group with no
     * favorites, with a null in column 8. Rows in DeletePending state are excluded. Ordering by id
     * keeps each group's rows adjacent, which readFavoriteGroups relies on. Column order is id 0,
     * createDate 1, externalId 2, name 3, city 4, sortIndex 5, lastUpdate 6, syncState 7,
     * stationId 8.
     */
    private static final String selectGroupsQuery = "SELECT " + idColumn + ", " + createDateColumn + ", " + externalIdColumn + ", " + nameColumn + ", " + cityColumn + ", " + sortIndexColumn + ", " + lastUpdateColumn + ", " + syncStateColumn + ", spotfavorites.stationId FROM " + tableName + " LEFT JOIN spotfavorites ON " + idColumn + " = spotfavorites.favGroupId WHERE " + cityColumn + " = ?  AND " + syncStateColumn + " != ?  ORDER BY " + idColumn;

    public FavoritesMigration(SQLiteDatabase database, SpotApplication app, FavoriteGroupsManager favoriteGroupsManager, SpotCitiesManager citiesManager) {
        this.app = app;
        this.database = database;
        this.favoriteGroupsManager = favoriteGroupsManager;
        this.stationsManager = app.getStationsManager();
        this.citiesManager = citiesManager;
    }

    public void migrate() {
        final Map<String, List<FavoriteGroup>> cityList2GroupsMap = new HashMap<>();
        for (CityHeader h : this.citiesManager.getCityList()) {
            final String cityId = h.getId();
            try {
                // Cities without old group rows are skipped and never loaded.
                if (doesGroupExist(this.database, cityId)) {
                    final City city = this.citiesManager.loadCity(cityId);
                    final List<Station> stations = loadStationsForCity(city);
                    cityList2GroupsMap.put(cityId, getFavoriteGroups(cityId, stations));
                }
            } catch (CoreException ex) {
                // A failure for one city is logged and the loop moves on, so only that city's
                // favorites are lost.
                Logger.logWarning("Failed to migrate favorites ", ex);
            } catch (Exception ex2) {
                Logger.logWarning("Failed to migrate favorites ", ex2);
            }
        }
        Map<String, List<Long>> allFavoritesMap = new HashMap<>();
        for (Map.Entry<String, List<FavoriteGroup>> ent : cityList2GroupsMap.entrySet()) {
            final List<FavoriteGroup> groups = ent.getValue();
            // getFavoriteGroups returns null when the query finds no rows or fails.
            if (groups == null) {
                continue;
            }
            final List<Long> allFavorites = new ArrayList<>();
            for (FavoriteGroup g : groups) {
                final List<Long> ids = g.getStationIds();
                for (Long id : ids) {
                    // Removes duplicates and keeps first-seen order, so groups [5, 7] and [7, 9]
                    // give [5, 7, 9].
                    if (!allFavorites.contains(id)) {
                        allFavorites.add(id);
                    }
                }
            }
            // A city whose favorites matched no station gets no entry, so no default group is
            // created for it.
            if (!allFavorites.isEmpty()) {
                allFavoritesMap.put(ent.getKey(), allFavorites);
            }
        }
        // These two tables survive the drop; every other user table goes, including the old
        // spotfavoritegroups and spotfavorites.
        final List<String> tables = new ArrayList<>(2);
        tables.add("favoritegroups");
        tables.add("favorites");
        SpotDatabaseHelper.dropAllTables(this.database, tables);
        for (Map.Entry<String, List<Long>> entry : allFavoritesMap.entrySet()) {
            try {
                // If creating the group fails, the station inserts below are still attempted, one
                // at a time.
                createDefaultGroup(entry.getKey());
            } catch (CoreException ex3) {
                Logger.logWarning("Failed to create fav station group");
            }
            for (Long stationId : entry.getValue()) {
                try {
                    addStationToGroup(entry.getKey(), stationId.longValue());
                } catch (CoreException ex4) {
                    Logger.logWarning("Failed to add station to group");
                }
            }
        }
        // Marks the manager dirty once all groups and stations have been written directly through
        // the DAO.
        this.favoriteGroupsManager.setIsDirty(true);
    }

    public List<Station> loadStationsForCity(City city) {
        // The cached file is looked up under the app's files directory for this city.
        final CachedStationsProvider provider = new CachedStationsProvider(this.app.getFilesDir(), city.getCityId(), city.getUrl(), CoreUtils.getUserAgent(this.app), this.app);
        try {
            final List<Station> stations = provider.loadStations(city.getCityId());
            return stations;
        } catch (CoreException ex) {
            Logger.logWarning("Failed to load stations for migration");
            // Callers pass this null on to findStationId, which then matches nothing.
            return null;
        }
    }

    private void createDefaultGroup(String city) throws CoreException {
        FavoriteGroupsDAO dao = this.favoriteGroupsManager.getDAO();
        FavoriteGroup gr = new FavoriteGroup(this.app.getResources().getString(R.string.default_favorite_group_name));
        gr.setCreationTimestamp(System.currentTimeMillis());
        gr.setLastUpdate(0L);
        gr.setCityId(city);
        gr.setUserId("SPOT_DEFAULT_USER");
        // Inserts only if this city has no default-user group yet. The preference is recorded
        // either way, so running this again adds no second group.
        boolean created = dao.doesFavoriteGroupExist(this.database, city, "SPOT_DEFAULT_USER");
        if (!created) {
            gr.setId(dao.addFavoriteGroup(this.database, gr));
        }
        PrefsStore.setFavGroupsDefaultCreated(city, "SPOT_DEFAULT_USER");
    }

    private boolean addStationToGroup(String cityId, long stationId) throws CoreException {
        PerfTimer.startDefault();
        FavoriteGroupsDAO dao = this.favoriteGroupsManager.getDAO();
        List<FavoriteGroup> groups = dao.getFavoriteGroups(this.database, cityId, "SPOT_DEFAULT_USER");
        // Stations always go into the first group the DAO returns for this city and the default
        // user.
        FavoriteGroup favoriteGroup = groups.get(0);
        long updateTimestamp = System.currentTimeMillis();
        boolean added = dao.addStationToGroup(this.database, favoriteGroup.getId(), stationId, updateTimestamp);
        // The new timestamp is set on the in-memory group only when the DAO reports the station as
        // added.
        if (added) {
            favoriteGroup.setLastUpdate(updateTimestamp);
        }
        PerfTimer.logTookDefault("addStationToGroupDB");
        return added;
    }

    public static boolean doesGroupExist(SQLiteDatabase database, String city) {
        boolean ret;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(groupExistsQuery, new String[]{city});
            // True when at least one row matches; a null cursor counts as no rows.
            ret = cursor == null ? false : cursor.getCount() > 0;
            if (cursor != null) {
                cursor.close();
            }
            Logger.logInfo("doesGroupExist OUT, exists: " + ret);
            return ret;
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }

    public List<FavoriteGroup> getFavoriteGroups(String cityId, List<Station> stations) throws CoreException {
        List<FavoriteGroup> favoriteGroups = null;
        Cursor cursor = null;
        try {
            // The state is bound as a string because rawQuery takes only string arguments.
            cursor = this.database.rawQuery(selectGroupsQuery, new String[]{cityId, Integer.toString(SyncState.DeletePending.getValue())});
            if (cursor != null && cursor.moveToFirst()) {
                favoriteGroups = readFavoriteGroups(cursor, cityId, stations);
            }
        } catch (Exception ex) {
            Logger.logWarning("Failed to get Favorite Group list by city", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return favoriteGroups;
    }

    // Rows come ordered by group id; a new group starts whenever the id changes.
    private List<FavoriteGroup> readFavoriteGroups(Cursor cursor, String cityId, List<Station> stations) {
        int groupId;
        List<FavoriteGroup> favoriteGroups = null;
        if (cursor.getCount() > 0) {
            List<FavoriteGroup> groups = new LinkedList<>();
            // -1 means no group has been seen yet. Rows (3, a), (3, b), (4, c) give group 3 with a
            // and b, then group 4 with c.
            int id = -1;
            List<Long> favoriteStationIds = null;
            do {
                groupId = cursor.getInt(0);
                if (groupId != id) {
                    FavoriteGroup group = new FavoriteGroup(cursor.getString(3));
                    group.setId(groupId);
                    group.setCityId(cityId);
                    group.setLastUpdate(cursor.getLong(6));
                    group.setCreationTimestamp(cursor.getLong(1));
                    group.setUserId("SPOT_DEFAULT_USER");
                    groups.add(group);
                    id = groupId;
                    favoriteStationIds = new LinkedList<>();
                    group.setStationIds(favoriteStationIds);
                }
                // Column 8 is spotfavorites.stationId, matched against each station's terminal
                // name. A group with no favorites has null here, which matches nothing, so the
                // group is kept with an empty list.
                String terminalName = cursor.getString(8);
                long stationId = findStationId(terminalName, stations);
                if (stationId != -1) {
                    favoriteStationIds.add(Long.valueOf(stationId));
                }
            } while (cursor.moveToNext());
            favoriteGroups = groups;
        }
        return favoriteGroups;
    }

    private long findStationId(String terminalName, List<Station> stations) {
        if (stations == null || stations.isEmpty()) {
            Logger.logWarning("station list is null or empty, unable to find id.");
            return -1L;
        }
        for (Station st : stations) {
            // The first station whose terminal name equals the value wins; -1 marks no match and
            // is not added.
            if (st.getTerminalName().equals(terminalName)) {
                return st.getId();
            }
        }
        return -1L;
    }
}
