/*
 * Static SQLite helpers for the favorites table, whose rows link a station id to a row of
 * favoritegroups. Reads return a cursor of one group's station ids. Inserts add one row per group
 * and station pair and count the rows that went in. Deletes remove rows by group, by group and
 * station, by a user's groups in one city (through a subquery on favoritegroups), or remove every
 * row. Most methods log a database failure and rethrow it as CoreException, but the single-pair
 * insert and the whole-group delete let exceptions pass to the caller.
 */
package com.norvovio.core.favorites.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.norvovio.core.R;
import com.norvovio.core.CoreException;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.util.Logger;

import java.util.List;

public class FavoritesTable {

	/**
	 * UNIQUE (favGroupId,stationId) lets a station appear at most once per group, so a repeated
	 * pair makes db.insert fail and return -1. SQLite applies the ON DELETE CASCADE only when
	 * foreign key enforcement is turned on for the connection.
	 */
	public final static String CREATE_TABLE_STATEMENT = "CREATE TABLE favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, favGroupId INTEGER, stationId INTEGER, "
			+ "UNIQUE (favGroupId,stationId), "
			+ "FOREIGN KEY(favGroupId) REFERENCES favoritegroups(_id) ON DELETE CASCADE"
			+ ");";

	public final static String DROP_TABLE_STATEMENT = "DROP TABLE IF EXISTS favorites";
	/**
	 * The subquery selects every group of one user in one city, so a single execution clears the
	 * favorites of all those groups. Bind userId as argument 1 and city as argument 2.
	 */
	private final static String DELETE_FAVORITES_BY_GROUP_EXTERNAL_ID = "DELETE FROM favorites "
			+ "WHERE favorites.favGroupId IN (SELECT favoritegroups._id FROM favoritegroups WHERE "
			+ "favoritegroups.userId=? AND city=?);";

	/**
	 * Used by deletes whose where clause already holds its values inline.
	 */
	private final static String[] EMPTY_ARGS = new String[] {};

	/*
	 * Reads
	 */

	// assume if != null then at least one record
	public static Cursor getStationIds(SQLiteDatabase db, long groupId) throws CoreException {
		Cursor result = null;
		try {
			String whereClause = "favGroupId=" + groupId;
			result = db.query(false, "favorites", new String[] { "stationId" }, whereClause, null, null, null, null, null);
			// moveToFirst fails on an empty result, so the cursor is closed and null is returned.
			// A non-null result is therefore positioned on its first row, and the caller must
			// close it.
			if ((result != null) && !result.moveToFirst()) {
				result.close();
				result = null;
			}
		} catch (Exception ex) {
			Logger.logWarning("Failed to get stations cursor for group: " + groupId, ex);
			if (result != null) {
				result.close();
			}
			throw new CoreException(ex, R.string.error_reading_favorite_group);
		}
		return (result);
	}

	/*
	 * Insert
	 */

	public static int _insertFavorites(SQLiteDatabase db, long groupId, List<Station> stations) throws CoreException {
		// One ContentValues object is reused on every pass. Both keys are overwritten each time,
		// so no value from an earlier station carries over.
		ContentValues initialValues = new ContentValues();
		int rows = 0;
		try {
			final int count = stations.size();
			for (int i = 0; i < count; i++) {
				Station station = stations.get(i);
				// put the new values into the db and save the row
				initialValues.put("favGroupId", groupId);
				initialValues.put("stationId", station.getId());

				long newId = db.insert("favorites", null, initialValues);
				// A rejected row, such as a duplicate pair, is logged and skipped while the loop
				// continues. The result counts only inserted rows, so station ids [5, 7, 5] give
				// 2.
				if (newId != -1) {
					rows++;
				} else {
					String e1 = "Failed to add station " + station.getId() + " to group (newId:" + newId + ")";
					Logger.logWarning(e1);
				}
			}
		} catch (Exception ex) {
			Logger.logWarning("Failed to insert stations in group", ex);
			throw new CoreException(ex, R.string.error_adding_favorite);
		}

		return (rows);
	}

	public static int _insert(SQLiteDatabase db, long groupId, List<Long> stationIds) throws CoreException {
		ContentValues initialValues = new ContentValues();
		int rows = 0;
		try {
			final int count = stationIds.size();
			for (int i = 0; i < count; i++) {
				Long stationId = stationIds.get(i);

				// put the new values into the db and save the row
				initialValues.put("favGroupId", groupId);
				initialValues.put("stationId", stationId);

				long newId = db.insert("favorites", null, initialValues);
				if (newId != -1) {
					rows++;
				} else {
					String e1 = "Failed to add station " + stationId + " to group (newId: " + newId + ")";
					Logger.logWarning(e1);
				}
			}
		} catch (Exception ex) {
			Logger.logWarning("Failed to insert stations in group", ex);
			throw new CoreException(ex, R.string.error_adding_favorite);
		}

		return (rows);
	}

	/**
	 * Returns false when the pair already exists, because insert then returns -1.
	 */
	public static boolean _insert(SQLiteDatabase db, long groupId, long stationId) {
		boolean result = false;
		// put the new values into the db and save the row
		ContentValues initialValues = new ContentValues();
		initialValues.put("favGroupId", groupId);
		initialValues.put("stationId", stationId);
		long rowId = db.insert("favorites", null, initialValues);
		result = (rowId != -1);
		return (result);
	}

	/*
	 * Deletes
	 */

	public static int _delete(SQLiteDatabase db, long groupId) {
		String whereClause = "favGroupId=?";
		// Removes every favorite of the group and returns how many rows went.
		long nrows = db.delete("favorites", whereClause, new String[] { Long.toString(groupId) });
		return (int) nrows;
	}

	public static int _delete(SQLiteDatabase db, long groupId, List<Long> stationIds) throws CoreException {
		int nrows = 0;
		try {
			final int count = stationIds.size();
			// groupId is a long placed inline, and stationId is bound on each pass through one
			// reused single-element argument array.
			final String whereClause = "favGroupId=" + groupId + " and stationId=?"; // should be indexed
			String[] whereArgs = new String[1];
			for (int i = 0; i < count; i++) {
				Long stationId = stationIds.get(i);

				whereArgs[0] = Long.toString(stationId);
				long rowsDeleted = db.delete("favorites", whereClause, whereArgs);

				// Counts station ids that removed a row. With ids [3, 4] and 4 not in the group,
				// the result is 1 and 4 is logged.
				if (rowsDeleted > 0) {
					nrows++;
				} else {
					String e1 = "Failed to delete station " + stationId + " to group (newId: " + rowsDeleted + ")";
					Logger.logError("StationsApp", e1);
				}
			}
		} catch (Exception ex) {
			Logger.logWarning("StationsApp", "Failed to delete stations from group", ex);
			throw new CoreException(ex, R.string.error_deleting_favorite);
		}

		return (nrows);
	}

	public static boolean _delete(SQLiteDatabase db, long groupId, long stationId) throws CoreException {
		long nrows;
		try {
			// Both ids are longs written into the clause, so no arguments are bound.
			String whereClause = "favGroupId=" + groupId + " AND stationId=" + stationId;
			nrows = db.delete("favorites", whereClause, EMPTY_ARGS);
		} catch (Exception ex) {
			Logger.logWarning("StationsApp", "Failed to delete station from group", ex);
			throw new CoreException(ex, R.string.error_deleting_favorite);
		}
		return (nrows > 0);
	}

	/**
	 * Deletes favorite's by cityId and userId
	 * 
	 * @param db
	 *            The database
	 * @param cityId
	 *            The cit id
	 * @param userId
	 *            The user id
	 * @throws CoreException
	 */
	public static void _delete(SQLiteDatabase db, String cityId, String userId, String groupId) throws CoreException {
		SQLiteStatement sqlStatement = null;
		try {
			// groupId appears only in the log message. The rows removed are chosen by userId and
			// cityId alone.
			sqlStatement = db.compileStatement(DELETE_FAVORITES_BY_GROUP_EXTERNAL_ID);
			sqlStatement.bindString(1, userId);
			sqlStatement.bindString(2, cityId);

			sqlStatement.execute();
		} catch (Exception e1) {
			Logger.logWarning("Failed to delete stations from group: " + groupId + " cityId: " + cityId + " userId: " + userId, e1);
			throw new CoreException(e1, R.string.error_deleting_favorite);
		} finally {
			if (sqlStatement != null) {
				sqlStatement.close();
			}
		}
	}

	public static void _delete(SQLiteDatabase db, String cityId, String userId, List<String> externalGroupIds) throws CoreException {
		SQLiteStatement sqlStatement = null;
		try {
			// The statement is compiled once, re-bound and executed on each pass, and closed in
			// finally even when a pass throws.
			sqlStatement = db.compileStatement(DELETE_FAVORITES_BY_GROUP_EXTERNAL_ID);

			for (String groupId : externalGroupIds) {
				sqlStatement.bindString(1, userId);
				sqlStatement.bindString(2, cityId);

				sqlStatement.execute();
			}
		} catch (Exception ex) {
			Logger.logWarning("Failed to delete stations from group, cityId: " + cityId, ex);
			throw new CoreException(ex, R.string.error_deleting_favorite);
		} finally {
			if (sqlStatement != null) {
				sqlStatement.close();
			}
		}
	}

	public static void _deleteAll(SQLiteDatabase db) throws CoreException {
		try {
			// A null where clause deletes every row, across all groups, users and cities.
			db.delete("favorites", null /* where clause */, null /* no where args */);
		} catch (Exception ex) {
			Logger.logWarning("Failed to delete all stations from all groups", ex);
			throw new CoreException(ex, R.string.error_deleting_favorite);
		}
	}

}
