/*
 * Holds the table, column and index names used for favorite groups and their favorites, plus a
 * table-qualified form of each column built by joining the table name and column name with a dot.
 */
package com.norvovio.core.favorites.data;

/**
 * Contains constants for column names and table names
 */
public final class DBConstants {

	public static final String T_FAVORITE_GROUPS = "favoritegroups";

	/**
	 * Both tables name their row id column "_id", so SQL that names both tables needs the
	 * qualified forms below to tell them apart.
	 */
	public static final String C_FAVORITE_GROUPS_ROW_ID = "_id";

	public static final String C_FAVORITE_GROUPS_NAME = "name";

	public static final String C_FAVORITE_GROUPS_CITY = "city";

	public static final String C_FAVORITE_GROUPS_LAST_UPDATE_TS = "lastUpdate";

	public static final String C_FAVORITE_GROUPS_CREATE_TS = "createDate";

	public static final String C_FAVORITE_GROUPS_USER_ID = "userId";
	
	public static final String T_FAVORITES = "favorites";

	public static final String C_FAVORITES_ROW_ID = "_id";

	public static final String C_FAVORITES_FAV_GROUP_ID = "favGroupId";

	public static final String C_FAVORITES_STATION_ID = "stationId";
	
	public static final String I_FAVORITES_GROUP_STATION = "ui_grp_stn";

	/**
	 * Resolves to "favoritegroups._id"; every FC_ constant is built the same way, table name, then
	 * a dot, then column name.
	 */
	public static final String FC_FAVORITE_GROUPS_ROW_ID = T_FAVORITE_GROUPS + "." + C_FAVORITE_GROUPS_ROW_ID;

	public static final String FC_FAVORITE_GROUPS_NAME = T_FAVORITE_GROUPS + "." + C_FAVORITE_GROUPS_NAME;

	public static final String FC_FAVORITE_GROUPS_CITY = T_FAVORITE_GROUPS + "." + C_FAVORITE_GROUPS_CITY;

	public static final String FC_FAVORITE_GROUPS_LAST_UPDATE_TS = T_FAVORITE_GROUPS + "." + C_FAVORITE_GROUPS_LAST_UPDATE_TS;

	public static final String FC_FAVORITE_GROUPS_CREATE_TS = T_FAVORITE_GROUPS + "." + C_FAVORITE_GROUPS_CREATE_TS;

	public static final String FC_FAVORITE_GROUPS_USER_ID = T_FAVORITE_GROUPS + "." + C_FAVORITE_GROUPS_USER_ID;

	/**
	 * Resolves to "favorites._id", which differs from FC_FAVORITE_GROUPS_ROW_ID even though the
	 * bare column names are equal.
	 */
	public static final String FC_FAVORITES_ROW_ID = T_FAVORITES + "." + C_FAVORITES_ROW_ID;

	public static final String FC_FAVORITES_FAV_GROUP_ID = T_FAVORITES + "." + C_FAVORITES_FAV_GROUP_ID;

	public static final String FC_FAVORITES_STATION_ID = T_FAVORITES + "." + C_FAVORITES_STATION_ID;
}
