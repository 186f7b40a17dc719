/*
 * Stores favorite groups and their member stations in SQLite. Group rows go through
 * FavoriteGroupsTable and group-to-station links through FavoritesTable. Each writer opens the
 * writable database and wraps its table calls in one transaction, so partial changes roll back.
 * Most writers turn failures into a CoreException carrying a message resource, but the
 * single-station add and remove methods log the failure and return false instead. Every public
 * method except the constructor is synchronized on the instance, so calls through one DAO run one
 * at a time. Reads either resolve stored station ids into Station objects through StationsManager
 * or return the raw ids for sync, and group lists come back sorted by name.
 */
package com.norvovio.core.favorites.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvovio.core.R;
import com.norvovio.core.CoreException;
import com.norvovio.core.PerfTimer;
import com.norvovio.core.db.BaseDatabaseHelper;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.stations.data.StationsManager;
import com.norvovio.core.util.Logger;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FavoriteGroupsDAOImpl implements FavoriteGroupsDAO
{
    /**
     * Connections are fetched from the helper on every call rather than held in a field.
     */
    private final BaseDatabaseHelper mDbHelper;
    /**
     * Turns stored station ids into Station objects on the read paths.
     */
    private final StationsManager mStationsMgr;

    public FavoriteGroupsDAOImpl(BaseDatabaseHelper dbHelper, StationsManager stationsMgr) {

        mDbHelper = dbHelper;
        mStationsMgr = stationsMgr;
    }

    /**
     * Any failure to open is logged and rethrown as a CoreException with the groups-database
     * message. The underlying exception is not passed along.
     */
    protected SQLiteDatabase getWritableDatabase() throws CoreException {

        try {
            return mDbHelper.getWritableDatabase();
        }
        catch (Exception ex) {
            Logger.logWarning("Failed to open database");
            throw new CoreException(R.string.error_could_not_open_groups_database);
        }
    }

    /**
     * Used only by doesFavoriteGroupExist(city, region). Every other path, reads included, goes
     * through getWritableDatabase.
     */
    protected SQLiteDatabase getReadableDatabase() throws CoreException {

        try {
            return mDbHelper.getReadableDatabase();
        }
        catch (Exception ex) {
            Logger.logWarning("Failed to open database");
            throw new CoreException(R.string.error_could_not_open_groups_database);
        }
    }

    @Override
    public synchronized long addFavoriteGroup(FavoriteGroup group)
            throws CoreException {
        // If the database cannot be opened, this throws before any transaction starts.
        return addFavoriteGroup(getWritableDatabase(), group);
    }

    @Override
    public synchronized long addFavoriteGroup(SQLiteDatabase db, FavoriteGroup group)
            throws CoreException {

        long favoriteGroupId;
        try {
            // Begins a transaction on the caller's connection. If the caller already holds one,
            // this one nests inside it.
            db.beginTransaction();
            favoriteGroupId = _addFavoriteGroup(db, group, false);
            db.setTransactionSuccessful();
        }
        finally {
            // endTransaction rolls back unless setTransactionSuccessful ran, so a CoreException
            // from _addFavoriteGroup leaves no group row and no links behind.
            db.endTransaction();
        }

        return favoriteGroupId;
    }

    /**
     * Inserts the group row, then links its members under the new id. With useStationIds it uses
     * the raw id list, otherwise the Station objects. A null or empty list adds no links. Any
     * exception becomes a CoreException, and the caller's transaction rolls it back.
     */
    private long _addFavoriteGroup(SQLiteDatabase db, FavoriteGroup group, boolean useStationIds)
        throws CoreException
    {
        Logger.logInfo("_addFavoriteGroup IN, group: " + group
                + " useStationIds: " + useStationIds);

        try {
            long favoriteGroupId = FavoriteGroupsTable._insert(db, group);
            if (useStationIds) {
                List<Long> stationIds = group.getStationIds();
                if (stationIds != null && stationIds.size() > 0) {
                    FavoritesTable._insert(db, favoriteGroupId, stationIds);
                }
            }
            else {
                List<Station> stations = group.getStations();
                if (stations != null && stations.size() > 0) {
                    FavoritesTable._insertFavorites(db, favoriteGroupId, stations);
                }
            }

            return favoriteGroupId;
        }
        catch (Exception ex) {
            throw new CoreException(R.string.error_creating_favorite_group);
        }
    }

    /**
     * Links are rewritten only when _optimisticUpdate reports at least one changed row. Otherwise
     * this returns false and leaves both the row and its links unchanged.
     */
    private boolean _optimisticOverwriteFavoriteGroup(SQLiteDatabase db, FavoriteGroup group)
            throws CoreException {

        Logger.logInfo("_optimisticOverwriteFavoriteGroup IN, group: " + group);

        long groupId = group.getId();
        boolean updated = FavoriteGroupsTable._optimisticUpdate(db, group) > 0;
        if (updated) {
            // Clears all old links before inserting, so the stored links end up exactly matching
            // group.getStationIds().
            FavoritesTable._delete(db, groupId);
            List<Long> stationIds = group.getStationIds();
            if (stationIds != null && stationIds.size() > 0) {
                FavoritesTable._insert(db, groupId, stationIds);
            }
        }

        Logger.logInfo("_optimisticOverwriteFavoriteGroup OUT, group: " + group
                + " updated: " + updated);
        return updated;
    }

    /**
     * Runs the whole batch in one transaction and returns the list that _optimisticDelete
     * produces. Any exception rolls back every deletion in the batch.
     */
    public synchronized List<Long> deleteFavoriteGroups(List<FavoriteGroup> groups)
            throws CoreException {

        List<Long> success;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            success = FavoriteGroupsTable._optimisticDelete(db, groups);
            db.setTransactionSuccessful();
        }
        catch (Exception ex) {
            throw new CoreException(R.string.error_deleting_favorite_group);
        }
        finally {
            db.endTransaction();
        }

        return success;
    }

    @Override
    public synchronized void deleteFavoriteGroup(long groupId)
            throws CoreException {

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            // Links are deleted first, then the group row. The two deletes commit together or not
            // at all.
            FavoritesTable._delete(db, groupId);
            FavoriteGroupsTable._delete(db, groupId);
            db.setTransactionSuccessful();
        }
        catch (Exception ex) {
            throw new CoreException(R.string.error_deleting_favorite_group);
        }
        finally {
            db.endTransaction();
        }
    }

    @Override
    public synchronized void removeAllFavorites(long groupId) throws CoreException {

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            FavoritesTable._delete(db, groupId);
            db.setTransactionSuccessful();
        }
        catch (Exception ex) {
            throw new CoreException(R.string.error_deleting_favorite);
        }
        finally {
            db.endTransaction();
        }
    }

    @Override
    public synchronized void recreateGroup(long groupId, List<Long> stationIds, long timestamp)
            throws CoreException {

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            FavoritesTable._delete(db, groupId);
            // A station that fails to insert throws, stops the loop and rolls back the whole
            // recreation. The group timestamp is written once per station.
            for (Long stationId : stationIds) {
                FavoritesTable._insert(db, groupId, stationId);
                FavoriteGroupsTable._updateLastUpdateTimestamp(db, groupId, timestamp);
            }

            db.setTransactionSuccessful();
        }
        catch (Exception ex) {
            throw new CoreException(R.string.error_recreating_favorite);
        }
        finally {
            db.endTransaction();
        }
    }

    @Override
    public synchronized void markFavoriteGroupAsDeleted(long groupId, long timestamp)
            throws CoreException {

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            FavoriteGroupsTable._updateLastUpdateTimestamp(db, groupId, timestamp);
            FavoritesTable._delete(db, groupId);
            db.setTransactionSuccessful();
        }
        catch (Exception ex) {
            throw new CoreException(R.string.error_deleting_favorite_group);
        }
        finally {
            db.endTransaction();
        }
    }

    @Override
    public synchronized void deleteAllFavoriteGroups() throws CoreException {

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            // Links are cleared before group rows, and both clears share one transaction.
            FavoritesTable._deleteAll(db);
            FavoriteGroupsTable._deleteAll(db);
            db.setTransactionSuccessful();
        }
        catch (Exception ex) {
            throw new CoreException(R.string.error_deleting_favorite_group);
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Reads the group's station ids, then resolves them through StationsManager.getStationsByIds.
     */
    private List<Station> getStationsInGroup(long groupId)
            throws CoreException {

        SQLiteDatabase db = this.getWritableDatabase();
        List<Long> stationIds = getStationIds(db, groupId);
        return stationIds == null ? new ArrayList<Station>(0) : mStationsMgr.getStationsByIds(stationIds);
    }

    /**
     * Reads column 0 of each cursor row as a station id. The do-while reads before its first
     * moveToNext, so it needs FavoritesTable to return the cursor already positioned on a row. A
     * null cursor yields an empty immutable list. A failed read still closes the cursor, then
     * throws with the cause attached.
     */
    private List<Long> getStationIds(SQLiteDatabase db, long groupId)
            throws CoreException {

        Cursor cursor = FavoritesTable.getStationIds(db, groupId);

        List<Long> stationIds = null;
        if (cursor != null) {
            // The capacity of 25 only presizes the list, and it grows for larger groups.
            stationIds = new ArrayList<Long>(25);
            try {
                do {
                    stationIds.add(cursor.getLong(0));
                }
                while (cursor.moveToNext());
            }

            catch (Exception ex) {
                Logger.logWarning("Failed to get stations in group, id: " + groupId);
                throw new CoreException(ex, R.string.error_reading_favorite_group);
            }

            finally {
                cursor.close();
            }
        }

        return stationIds == null ? Collections.<Long>emptyList() : stationIds;
    }

    /**
     * Applies a membership delta and refreshes only the timestamp, because it passes a null name
     * to updateFavoriteGroup.
     */
    public synchronized void updateStationsInGroup(long groupId, long timestamp,
                                                    List<Long> addedStationIds,
                                                    List<Long> removedStationIds)
            throws CoreException {
        updateFavoriteGroup(groupId, null, timestamp, addedStationIds, removedStationIds);
    }

    /**
     * Removals run before insertions, so an id that appears in both lists is deleted and then
     * re-added. For example, removed [5] and added [5] leaves station 5 linked.
     */
    private void updateFavoriteGroup(long groupId, String name, long timestamp,
                                     List<Long> addedStationIds,
                                     List<Long> removedStationIds)
            throws CoreException {

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            FavoritesTable._delete(db, groupId, removedStationIds);
            FavoritesTable._insert(db, groupId, addedStationIds);
            // A null name writes only the timestamp. A non-null name also renames the group
            // through _update.
            if (name == null) {
                FavoriteGroupsTable._updateLastUpdateTimestamp(db, groupId, timestamp);
            }
            else {
                FavoriteGroupsTable._update(db, groupId, name, timestamp);
            }

            db.setTransactionSuccessful();
        }
        catch (Exception ex) {
            Logger.logWarning("Failed to update group, id: " + groupId);
            throw new CoreException(ex, R.string.error_updating_favorite_group);
        }
        finally {
            db.endTransaction();
        }
    }

    @Override
    public synchronized void renameFavoriteGroup(long groupId, String newName, long timestamp)
            throws CoreException {

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            FavoriteGroupsTable._update(db, groupId, newName, timestamp);
            db.setTransactionSuccessful();
        }
        catch (Exception ex) {
            throw new CoreException(R.string.error_renaming_favorite_group);
        }
        finally {
            db.endTransaction();
        }
    }

    @Override
    public synchronized boolean addStationToGroup(long groupId, long station, long timestamp) {
        boolean added = false;
        try {
            added = addStationToGroup(getWritableDatabase(), groupId, station, timestamp);
        }
         catch (Exception ex) {
            Logger.logWarning("Failed to add station to group", ex);
        }

        return added;
    }

    @Override
    public synchronized boolean addStationToGroup(SQLiteDatabase db, long groupId,
                                                  long station, long timestamp) {

        PerfTimer.startDefault();

        boolean added = false;
        try {
            db.beginTransaction();
            // The result is whatever FavoritesTable._insert returns. The timestamp is written
            // whether that result is true or false.
            added = FavoritesTable._insert(db, groupId, station);
            FavoriteGroupsTable._updateLastUpdateTimestamp(db, groupId, timestamp);
            db.setTransactionSuccessful();
        }
        catch (Exception ex) {
            Logger.logWarning("Failed to add station to group", ex);
        }
        finally {
            if (db != null) {
                db.endTransaction();
            }
        }

        PerfTimer.logTookDefault("addStationToGroupDB");

        return added;
    }

    @Override
    public synchronized boolean removeStationFromGroup(long groupId, long station, long timestamp) {

        PerfTimer.startDefault();

        boolean removed = false;
        // Declared outside the try so that endTransaction runs only once a connection exists. If
        // opening fails, db stays null and the finally block skips it.
        SQLiteDatabase db = null;

        try {
            db = getWritableDatabase();
            db.beginTransaction();
            removed = FavoritesTable._delete(db, groupId, station);
            FavoriteGroupsTable._updateLastUpdateTimestamp(db, groupId, timestamp);
            db.setTransactionSuccessful();
        }
        catch (Exception ex) {
            Logger.logWarning("Failed to remove station from group", ex);
        }
        finally {
            if (db != null) {
                db.endTransaction();
            }
        }

        PerfTimer.logTookDefault("removeStationFromGroupDB");
        return removed;
    }

    @Override
    public synchronized FavoriteGroup getFavoriteGroup(long groupId)
            throws CoreException {

        // A write connection is used for this read. getStationsInGroup then fetches a connection
        // again for the station lookup.
        SQLiteDatabase db = this.getWritableDatabase();

        FavoriteGroup group = FavoriteGroupsTable.getGroup(db, groupId);
        group.setStations(getStationsInGroup(groupId));
        return group;
    }

    @Override
    public synchronized List<FavoriteGroup> getFavoriteGroups(String currentCity,
                                                              String currentRegion)
            throws CoreException {

        SQLiteDatabase db = getWritableDatabase();
        return getFavoriteGroups(db, currentCity, currentRegion);
    }

    @Override
    public synchronized List<FavoriteGroup> getFavoriteGroups(SQLiteDatabase db,
                                                              String currentCity,
                                                              String currentRegion)
            throws CoreException {

        // A null result from the table is turned into an empty mutable list at the end of the
        // method.
        List<FavoriteGroup> groups = FavoriteGroupsTable.getGroupsByCity(db, currentCity,
                currentRegion, false);
        if (groups != null) {

            int size = groups.size();
            // A single map fetch serves the lookups for every group, instead of one query per
            // group.
            Map<Long, Station> all = mStationsMgr.getStationMap();

            for (int i = 0; i < size; ++i) {
                FavoriteGroup group = groups.get(i);
                // Replaces the group's stations with ones resolved from the station ids it already
                // carries.
                group.setStations(resolveStations(group, all));
            }

            Collections.sort(groups, new GroupCollatorComparator());
        }

        return groups != null ? groups : new ArrayList<FavoriteGroup>(0);
    }

    /**
     * Maps each stored id to its Station in id order and drops ids that are missing from the map.
     * For example, ids [3, 9] with only 3 in the map give [station 3]. Returns null, not an empty
     * list, when the group has no ids.
     */
    private List<Station> resolveStations(FavoriteGroup group, Map<Long, Station> all) {

        List<Station> stations = null;
        List<Long> stationIds = group.getStationIds();
        if (stationIds != null) {
            int size = stationIds.size();
            if (size > 0) {
                stations = new ArrayList<Station>(size);
                for (int i = 0; i < size; ++i) {
                    Station station = all.get(stationIds.get(i));
                    if (station != null) {
                        stations.add(station);
                    }
                }
            }
        }

        return stations;
    }

    /**
     * Returns the group with the raw station ids read from the favorites table and no Station
     * objects. A null id list becomes empty.
     */
    @Override
    public synchronized FavoriteGroup getFavoriteGroupForSync(long groupId)
            throws CoreException {

        SQLiteDatabase db = this.getWritableDatabase();

        FavoriteGroup group = FavoriteGroupsTable.getGroup(db, groupId);
        List<Long> stationIds = getStationIds(db, groupId);
        group.setStationIds(stationIds == null ?
                Collections.<Long>emptyList() : stationIds);
        return group;
    }

    @Override
    public synchronized FavoriteGroup getFavoriteGroupWithoutStations(long groupId)
            throws CoreException {

        // Returns only the group row and does no station lookup.
        return FavoriteGroupsTable.getGroup(getWritableDatabase(), groupId);
    }

    @Override
    public synchronized List<EntityTimestamp> getFavoriteGroupsTimestamps(String city,
                                                                          String country)
            throws CoreException {

        return FavoriteGroupsTable.getFavoriteGroupsTimestamps(getWritableDatabase(), city, country);
    }

    @Override
    public synchronized boolean doesFavoriteGroupExist(String city, String region)
            throws CoreException {

        // The only caller of the readable connection.
        return doesFavoriteGroupExist(getReadableDatabase(), city, region);
    }

    @Override
    public synchronized boolean doesFavoriteGroupExist(SQLiteDatabase db, String city, String region)
            throws CoreException {

        // Any exception from the existence query becomes a CoreException with the read-error
        // message and keeps its cause.
        try {
            return FavoriteGroupsTable.doesGroupExist(db, city, region);
        }
        catch (Exception ex) {
            throw new CoreException(ex, R.string.error_reading_favorite_group);
        }
    }

    /**
     * Orders groups by name with a default-locale Collator, so case and accents follow locale
     * rules instead of code-point order.
     */
    private static class GroupCollatorComparator implements Comparator<FavoriteGroup>
    {
        private final Collator mCol;

        public GroupCollatorComparator() {

            // The collator is built once per comparator, and getFavoriteGroups makes a new
            // comparator for each sort.
            mCol = Collator.getInstance(Locale.getDefault());
        }

        @Override
        public int compare(FavoriteGroup lhs, FavoriteGroup rhs) {

            String lhsName = lhs.getName();
            String rhsName = rhs.getName();
            // Null names sort first. For example, compare(null-named, "A") takes the rhsName
            // branch and returns -1. Two null names compare equal.
            return lhsName != null && rhsName != null ?
                    mCol.compare(lhs.getName(), rhs.getName()) :
                    lhsName != null ? 1 : rhsName != null ? -1 : 0;
        }
    }
}
