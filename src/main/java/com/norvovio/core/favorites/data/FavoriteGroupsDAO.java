package com.norvovio.core.favorites.data;

import android.database.sqlite.SQLiteDatabase;

import com.norvovio.core.CoreException;

import java.util.List;

/**
 * Interface for the Groups Data Access Object
 */
public interface FavoriteGroupsDAO {

	/**
	 * Gets all the favorite groups 
	 * @return A list of {@link FavoriteGroup}
	 * @throws CoreException thrown when there is error in the workflow
	 */
	List<FavoriteGroup> getFavoriteGroups(final String city, final String userId) throws CoreException;
	
	/**
	 * Variant that runs on a database the caller already has open, so several calls can share one
	 * handle.
	 */
	List<FavoriteGroup> getFavoriteGroups(final SQLiteDatabase db, final String city, final String userId) throws CoreException;

	/**
	 * Gets a favorite group for the group id
	 * @return The favorite group for a given id
	 * @throws CoreException thrown when there is error in the workflow
	 */
	FavoriteGroup getFavoriteGroup(final long groupId) throws CoreException;
	
	/**
	 * Gets a favorite group without its stations
	 * @return The favorite group for a given id
	 * @throws CoreException thrown when there is error in the workflow
	 */
	FavoriteGroup getFavoriteGroupWithoutStations(final long groupId) throws CoreException;

	/**
	 * Gets a favorite group that can be synchronized with the server
	 * @return The favorite group for a given id
	 * @throws CoreException thrown when there is error in the workflow
	 */
	public FavoriteGroup getFavoriteGroupForSync(long groupId) throws CoreException;
	
	/**
	 * Gets the ids and timestamps of the favorite groups
	 * 
	 * @return List of {@link EntityTimestamp}s
	 * @throws CoreException
	 */
	public List<EntityTimestamp> getFavoriteGroupsTimestamps(final String userId, final String cityId) throws CoreException;
	
	/**
	 * Rename the provided group id.
	 * 
	 * @param groupId
	 * @param name
	 * @throws CoreException
	 */
	public void renameFavoriteGroup(long groupId, String name, final long timestamp) throws CoreException;
	
	/**
	 * Adds a Favorites Group to the group data store
	 * @param favoriteGroup the group to add
	 * @throws CoreException Thrown on failure of add action
	 */
	long addFavoriteGroup(final SQLiteDatabase db, final FavoriteGroup favoriteGroup) throws CoreException;

	/**
	 * Adds a Favorites Group to the group data store
	 * @param favoriteGroup the group to add
	 * @throws CoreException Thrown on failure of add action
	 */
	public long addFavoriteGroup(final FavoriteGroup favoriteGroup) throws CoreException;
	
	/**
	 * Checks if the group exists
	 * @param name The name of the group to check for
	 * @return true if the group exists
	 */
	boolean doesFavoriteGroupExist(final String name, final String city) throws CoreException;
	
	/**
	 * Same check as above, run on a caller-supplied open database.
	 */
	boolean doesFavoriteGroupExist(final SQLiteDatabase db, final String name, final String city) throws CoreException;

	/**
	 * Deletes the FavoriteGroup with the given id from the group data store
	 * @param groupId identifier of a FavoriteGroup to remove
	 * @throws CoreException Thrown on failure of delete action
	 */
	void deleteFavoriteGroup(final long groupId) throws CoreException;
	
	/**
	 * Deletes all the FavoriteGroups from the group data store
	 * @throws CoreException Thrown on failure of delete action
	 */
	void deleteAllFavoriteGroups() throws CoreException;
	
	/**
	 * Takes the row id plus a timestamp for the change, unlike deleteFavoriteGroup, which takes
	 * only the group id.
	 */
	void markFavoriteGroupAsDeleted(final long rowId, final long timestamp) throws CoreException;
	
	/**
	 * Reports failure through the return value instead of CoreException, as removeStationFromGroup
	 * does.
	 */
	boolean addStationToGroup(final long groupId, final long stationId, final long timestamp);
	
	/**
	 * Same as above, on a caller-supplied open database.
	 */
	boolean addStationToGroup(final SQLiteDatabase db, final long groupId, final long stationId, final long timestamp);
	
	/**
	 * @param groupId the id of local favorite group
	 * @param stationId the id of station to remove
	 * @param timestamp the time when the delete was done
	 * @return true if removal succeeds, false otherwise
	 */
	boolean removeStationFromGroup(final long groupId, final long stationId, final long timestamp);
	
	/**
	 * @param groupId The group id
	 * @throws CoreException 
	 */
	void removeAllFavorites(final long groupId) throws CoreException;

	/**
	 * @param groupId
	 * @param stationIds
	 * @param timestamp
	 * @throws CoreException 
	 */
	public void recreateGroup(final long groupId, final List<Long> stationIds, final long timestamp) throws CoreException;
}
