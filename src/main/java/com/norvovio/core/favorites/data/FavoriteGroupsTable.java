package com.norvovio.core.favorites.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.norvovio.core.R;
import com.norvovio.core.CoreException;
import com.norvovio.core.util.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Static helpers over the favoritegroups table. Methods whose names start with an underscore open
 * no transaction of their own; updateLastUpdateTimestamp shows the wrapping pattern.
 */
public class FavoriteGroupsTable {

	private static final String TAG = "FavoriteGroupsTable";
	public final static String CREATE_TABLE_STATEMENT = "CREATE TABLE favoritegroups (_id INTEGER PRIMARY KEY AUTOINCREMENT, createDate INTEGER,name TEXT,city TEXT,userId TEXT, lastUpdate INTEGER);";
	public final static String DROP_TABLE_STATEMENT = "DROP TABLE IF EXISTS favoritegroups";

	/**
	 * The order here must match the *_INDEX constants below. Note that lastUpdate is at 4 and
	 * userId at 5, which differs from the column order in CREATE_TABLE_STATEMENT.
	 */
	private static final String[] FIELDS = new String[] { "_id", "createDate", "name", "city", "lastUpdate", "userId" };

	/**
	 * The select-list order matches the *_INDEX constants, and STATION_ID_INDEX exists only in
	 * these join queries. The LEFT JOIN keeps groups that have no favorites. ORDER BY _id keeps
	 * each group's rows adjacent, which parseGroupWithFavorites relies on.
	 */
	private static final String GET_FAVORITE_GROUPS_AND_FAVORITES = "SELECT favoritegroups._id, favoritegroups.createDate, favoritegroups.name, favoritegroups.city, favoritegroups.lastUpdate, favoritegroups.userId, favorites.stationId "
			+ "FROM "
			+ "favoritegroups LEFT JOIN favorites "
			+ "ON favoritegroups._id = favorites.favGroupId "
			+ "WHERE favoritegroups.city=? "
			+ " AND favoritegroups.userId=?  ORDER BY favoritegroups._id";

	/**
	 * These indexes serve both FIELDS and the join queries, so reorder all of them together.
	 */
	private final static int ROWID_INDEX = 0;
	private final static int CREATE_TS_INDEX = 1;
	private final static int NAME_INDEX = 2;
	private final static int CITY_INDEX = 3;
	private final static int LAST_UPDATE_TS_INDEX = 4;
	private final static int USER_ID_INDEX = 5;
	private final static int STATION_ID_INDEX = 6;

	private final static String GET_ALL_FAVORITE_GROUPS_AND_FAVORITES = "SELECT favoritegroups._id, favoritegroups.createDate, "
			+ "favoritegroups.name, favoritegroups.city, favoritegroups.lastUpdate, favoritegroups.userId, favorites.stationId "
			+ "FROM favoritegroups LEFT JOIN favorites ON favoritegroups._id = favorites.favGroupId "
			+ "WHERE favoritegroups.city=? "
			+ " AND favoritegroups.userId=? ORDER BY favoritegroups._id";
	/**
	 * Groups saved without a user id hold NULL, and "userId=?" never matches NULL in SQL, so the
	 * anonymous case needs IS NULL.
	 */
	private final static String ANONYMOUS_GET_FAVORITE_GROUPS_AND_FAVORITES = "SELECT favoritegroups._id, favoritegroups.createDate, "
			+ "favoritegroups.name, favoritegroups.city, favoritegroups.lastUpdate, favoritegroups.userId, favorites.stationId "
			+ "FROM favoritegroups LEFT JOIN favorites ON favoritegroups._id = favorites.favGroupId "
			+ "WHERE favoritegroups.city=? "
			+ " AND favoritegroups.userId IS NULL  ORDER BY favoritegroups._id";
	private static final String GET_FAVORITE_GROUP_TIMESTAMPS = "SELECT _id, lastUpdate FROM favoritegroups WHERE city=? AND userId=? ";
	private static final String ANONYMOUS_GET_FAVORITE_GROUP_TIMESTAMPS = "SELECT _id, lastUpdate FROM favoritegroups WHERE city=? AND userId IS NULL";
	/**
	 * This query has no IS NULL variant, so it only finds groups saved with a user id.
	 */
	private static final String GROUP_EXISTS = "SELECT 1 FROM favoritegroups WHERE city=? "
			+ " AND userId=?";

	/**
	 * Get the timestamps for all favorite groups for a particular city for the
	 * given user id or anonymous if userId is null
	 * 
	 * @param db
	 *            The database
	 * @param city
	 *            The city
	 * @param userId
	 *            The user id or null for anonymous
	 * @return The list of timestamps
	 * @throws CoreException
	 */
	public static List<EntityTimestamp> getFavoriteGroupsTimestamps(
			SQLiteDatabase db, String city, String userId) throws CoreException {
		Cursor cursor = null;
		List<EntityTimestamp> list = null;

		// The outer finally closes the cursor on success and also when the catch rethrows.
		try {
			try {
				if (userId == null) {
					cursor = db.rawQuery(ANONYMOUS_GET_FAVORITE_GROUP_TIMESTAMPS, new String[] { city });
				} else {
					cursor = db.rawQuery(GET_FAVORITE_GROUP_TIMESTAMPS, new String[] { city, userId });
				}

				// moveToFirst is false for an empty result, which leaves list null; the return
				// below turns that into an empty list.
				if ((cursor != null) && cursor.moveToFirst()) {
					int capacity = cursor.getCount();
					list = new ArrayList<EntityTimestamp>(capacity);
					do {
						list.add(new EntityTimestamp(cursor.getString(0), cursor.getLong(1)));
					} while (cursor.moveToNext());
				}

			} catch (Exception ex) {
				Logger.logWarning("Failed to get Favorite Group timestamps list by city", ex);
				throw new CoreException(ex, R.string.error_reading_favorite_groups);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// This always returns a list, never null, unlike getGroupsByCity.
		return (list != null ? list : new ArrayList<EntityTimestamp>(0));
	}
	

	/**
	 * Returns null, not an empty list, when no group matches. A null userId selects anonymous
	 * groups, and push only picks the query for a signed-in user. Cursor errors become
	 * CoreException.
	 */
	public static List<FavoriteGroup> getGroupsByCity(SQLiteDatabase db, String city, String userId, boolean push) throws CoreException {
		Cursor cursor = null;
		List<FavoriteGroup> list = null;

		try {
			try {
				if (userId == null) {
					cursor = db.rawQuery(ANONYMOUS_GET_FAVORITE_GROUPS_AND_FAVORITES, new String[] { city });
				} else {
					if (push) {
						cursor = db.rawQuery(GET_ALL_FAVORITE_GROUPS_AND_FAVORITES, new String[] { city, userId });
					} else {
						cursor = db.rawQuery(GET_FAVORITE_GROUPS_AND_FAVORITES, new String[] { city, userId });
					}
				}
				if ((cursor != null) && cursor.moveToFirst()) {
					list = parseGroupWithFavorites(db, cursor, city);
				}
			} catch (Exception ex) {
				Logger.logWarning("Failed to get Favorite Group list by city", ex);
				throw new CoreException(ex, R.string.error_reading_favorite_groups);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return list;
	}

	/**
	 * Parse an open cursor. We assume the groupbyId is always increasing and
	 * the favorites records are sequential so we only need to query the station
	 * list on the open cursor in order
	 * 
	 * @param c
	 *            The cursor
	 * @return The new list
	 */
	private static List<FavoriteGroup> parseGroupWithFavorites(SQLiteDatabase db, Cursor c, String city) {
		List<FavoriteGroup> groups = null;
		FavoriteGroup group = null;
		List<Long> stationIds = null;
		// This counts joined rows, one per favorite plus one per group with no favorites, not
		// distinct stations.
		int stationCount = c.getCount();
		if (stationCount > 0) {
			groups = new LinkedList<FavoriteGroup>();
			// The -1 sentinel never equals a real id, because AUTOINCREMENT ids start at 1.
			int lastId = -1;
			do {
				int newId = c.getInt(ROWID_INDEX);
				if (newId != lastId) {
					lastId = newId;
					group = new FavoriteGroup(newId, c.getString(USER_ID_INDEX), c.getString(NAME_INDEX), city, c.getLong(LAST_UPDATE_TS_INDEX), c.getLong(CREATE_TS_INDEX));
					groups.add(group);
					stationIds = new ArrayList<Long>(20);
					group.setStationIds(stationIds);
				}
				// a group without favorites has a NULL station id from the LEFT JOIN
				Long stationId = c.isNull(STATION_ID_INDEX) ? null : c.getLong(STATION_ID_INDEX);
				if (stationId != null) {
					stationIds.add(stationId);
				}
			} while (c.moveToNext());
		}

		return groups;
	}

	/**
	 * Never returns null. A missing row and a read error both end in CoreException.
	 */
	public static FavoriteGroup getGroup(SQLiteDatabase db, long id) throws CoreException {
		Cursor cursor = null;
		FavoriteGroup group = null;
		try {
			String whereClause = "_id=" + id;
			cursor = db.query("favoritegroups", FIELDS, whereClause, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					group = new FavoriteGroup(id, cursor.getString(USER_ID_INDEX), cursor.getString(NAME_INDEX), cursor.getString(CITY_INDEX),
							cursor.getLong(LAST_UPDATE_TS_INDEX), cursor.getLong(CREATE_TS_INDEX));
				}
			}
		} catch (Exception ex) {
			Logger.logWarning("Failed to get group with id: " + id);
			throw new CoreException(ex, R.string.error_reading_favorite_group);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// This check sits outside the try, so an absent row throws without the warning log.
		if (group == null) {
			throw new CoreException(R.string.error_reading_favorite_group);
		}
		return group;
	}
	

	/*
	 * Updates
	 */

	/**
	 * Update the timestamp for the groupId.
	 * 
	 * @param db
	 *            The database
	 * @param groupId
	 *            The groupd id
	 * @param ts
	 *            The timestamp
	 * @throws CoreException
	 */
	public static void updateLastUpdateTimestamp(SQLiteDatabase db, long groupId, long ts) throws CoreException {
		try {
			db.beginTransaction();
			_updateLastUpdateTimestamp(db, groupId, ts);
			db.setTransactionSuccessful();
		} catch (Exception ex1) {
			throw new CoreException(R.string.error_updating_favorite_groups);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Update the timestamp for the groupId.
	 * 
	 * @param db
	 *            The database
	 * @param groupId
	 *            The groupd id
	 * @param ts
	 *            The timestamp
	 * @throws CoreException
	 */
	public static void _updateLastUpdateTimestamp(SQLiteDatabase db, long groupId, long ts) throws CoreException {
		try {
			// put the values into the db. only need to update the one column so
			// we can just go straight to the db
			ContentValues initialValues = new ContentValues();
			initialValues.put("lastUpdate", ts);
			int nrows = db.update("favoritegroups", initialValues, "_id=?", new String[] { Long.toString(groupId) });
			if (nrows != 1) {
				throw new CoreException();
			}

		} catch (Exception ex) {
			Logger.logWarning("Failed to update favorite group's timestamp", ex);
			throw new CoreException(ex, R.string.error_updating_favorite_group);
		}
	}
	

	/**
	 * Update the timestamps of the given groups.
	 * 
	 * @param db
	 *            The database
	 * @param uploadedFavoriteGroups
	 *            Favorite groups that has been updated
	 * 
	 * @throws CoreException
	 */
	public static void _updateLastUpdateTimestamp(SQLiteDatabase db, List<FavoriteGroup> uploadedFavoriteGroups) throws CoreException {

		SQLiteStatement update = null;

		try {
			update = db.compileStatement(UPDATE_SYNC_STATE_AND_LAST_UPDATE_TIME_STAMP);

			for (FavoriteGroup favoriteGroup : uploadedFavoriteGroups) {
				update.bindLong(1, favoriteGroup.getLastUpdate());
				update.bindLong(2, favoriteGroup.getId());

				update.execute();
			}
		} catch (Exception ex) {
			Logger.logWarning("Failed to update favorite group's timestamp", ex);
			throw new CoreException(ex, R.string.error_updating_favorite_group);
		} finally {
			if (update != null) {
				update.close();
			}
		}
	}

	/**
	 * Bind order is 1 for lastUpdate, then 2 for _id.
	 */
	private static final String UPDATE_SYNC_STATE_AND_LAST_UPDATE_TIME_STAMP = "UPDATE favoritegroups SET lastUpdate=? "
			+ " WHERE _id=?";

	/*
	 * Deletes
	 */
	/**
	 * Delete group model objects from the db using a fine grained concurrency
	 * approach:
	 * <ul>
	 * <li>if the row with the given id and update version is present in the db
	 * it is deleted</li>
	 * <li>if the row with the given id and update version is not in the db then
	 * it is not deleted and not included in the result</li>
	 * </ul>
	 * 
	 * @param db
	 * @param toDelete
	 * @return an array list with db ids of deleted rows
	 * @throws CoreException
	 *             on db io or delete errors
	 */
	public static List<Long> _optimisticDelete(SQLiteDatabase db, List<FavoriteGroup> toDelete) throws CoreException {
		ArrayList<Long> deletedGroupIds = new ArrayList<Long>(toDelete.size());
		try {
			// Matching lastUpdate as well as _id leaves a group alone if it changed since it was
			// read. Example: a group read at 100 and since updated to 120 is not deleted. Its
			// favorites go through the cascade in FavoritesTable only if foreign key enforcement
			// is on for this connection.
			String whereClause = "_id=? AND lastUpdate =?";
			for (FavoriteGroup iter : toDelete) {
				long id = iter.getId();
				long timestamp = iter.getLastUpdate();
				long nrows = db.delete("favoritegroups", whereClause, new String[] { Long.toString(id), Long.toString(timestamp) });
				// An id missing from the result means its row was already gone or had a newer
				// lastUpdate.
				if (nrows > 0) {
					deletedGroupIds.add(iter.getId());
				}
			}
		} catch (Exception ex) {
			Logger.logWarning("Failed to delete favorite group(s)", ex);
			throw new CoreException(ex, R.string.error_deleting_favorite_group);
		}
		return deletedGroupIds;
	}

	/**
	 * Returns true when a row was removed. SQLite errors are not wrapped here and propagate
	 * unchecked.
	 */
	public static boolean _delete(SQLiteDatabase db, long id) {
		String whereClause = "_id=" + id;
		long nrows = db.delete("favoritegroups", whereClause, null);
		return (nrows > 0);
	}

	/**
	 * Removes every group for the city and user, and returns how many rows went.
	 */
	public static int _delete(SQLiteDatabase db, String cityId, String userId, String groupId) throws CoreException {
		int nrows;
		try {
			String whereClause = "city=? AND userId=?";
			nrows = db.delete("favoritegroups", whereClause, new String[] { cityId, userId });
		} catch (Exception ex) {
			Logger.logWarning("Failed to delete favorite group: cityId: " + cityId + " userId: " + userId);
			throw new CoreException(ex, R.string.error_deleting_favorite_group);
		}
		return nrows;
	}

	public static void _deleteAll(SQLiteDatabase db) throws CoreException {
		try {
			db.delete("favoritegroups", null /* where clause */, null /* no where args */);
		} catch (Exception ex) {
			Logger.logWarning("Failed to delete all groups", ex);
			throw new CoreException(ex, R.string.error_deleting_favorite_group);
		}
	}
	
	/*
	 * Inserts
	 */

	public static long _insert(SQLiteDatabase db, FavoriteGroup group) throws CoreException {
		long rowid;
		try {
			// put the new values into the db and save the new rowid
			ContentValues initialValues = new ContentValues();
			initialValues.put("createDate", group.getCreationTimestamp());
			initialValues.put("name", group.getName());
			initialValues.put("city", group.getCityId());
			initialValues.put("lastUpdate", group.getLastUpdate());
			initialValues.put("userId", group.getUserId());

			rowid = db.insert("favoritegroups", null, initialValues);
			if (rowid != -1) {
				group.setId(rowid);
			} else {
				throw new CoreException();
			}
		} catch (Exception ex) {
			Logger.logWarning("Failed to add favorite group", ex);
			throw new CoreException(ex, R.string.error_creating_favorite_group);
		}
		return rowid;
	}

	/*
	 * Updates
	 */
	public static int _optimisticUpdate(SQLiteDatabase db, FavoriteGroup group) throws CoreException {
		int nrows = 0;
		ContentValues initialValues = new ContentValues();
		long id = group.getId();
		try {
			initialValues.put("name", group.getName());
			initialValues.put("lastUpdate", group.getLastUpdate());

			String whereClause = "_id=? AND lastUpdate=?";
			nrows = db.update("favoritegroups", initialValues, whereClause, new String[] { Long.toString(id), Long.toString(group.getPrevUpdateTimeStamp()) });

		} catch (Exception ex) {
			Logger.logWarning("Failed to update favorite group", ex);
			throw new CoreException(ex, R.string.error_updating_favorite_group);
		}
		return nrows;
	}

	/**
	 * Unconditional update of name and lastUpdate. It throws unless exactly one row changed.
	 */
	public static void _update(SQLiteDatabase db, long id, String name, long timestamp) throws CoreException {
		int nrows = 0;
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("name", name);
			initialValues.put("lastUpdate", timestamp);
			
			String whereClause = "_id=?";
			nrows = db.update("favoritegroups", initialValues, whereClause, new String[] { Long.toString(id) });
			if (nrows != 1) {
				throw new CoreException();
			}
		} catch (Exception ex) {
			throw new CoreException(ex, R.string.error_updating_favorite_group);
		}
	}
	
	/**
	 * Does group exist with given city and userId
	 * 
	 * @param db
	 *            The db
	 * @param cityId
	 *            The city
	 * @param userId
	 *            The userId
	 * @return true if the group exists
	 */
	
	public static boolean doesGroupExist(SQLiteDatabase db, String cityId, String userId) {
		boolean doesGroupExist = false;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(GROUP_EXISTS, new String[] { cityId, userId });
			if ((cursor != null && cursor.getCount() > 0)) {
				doesGroupExist = true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		Logger.logDebug("doesGroupExist OUT, exists: " + doesGroupExist);
		
		return doesGroupExist;
	}
}
