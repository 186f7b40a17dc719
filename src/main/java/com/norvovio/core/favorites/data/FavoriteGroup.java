package com.norvovio.core.favorites.data;

import com.norvovio.core.stations.data.Station;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contains information about the favorite group
 */
public class FavoriteGroup {

	/**
	 * Id of a group that has no stored id yet. The name-only constructors use it, and id starts
	 * with the same value.
	 */
	public static long DEFAULT_GROUP_ID = -1L;
	/**
	 * The id of the group
	 */
	private long id = -1L;
	/**
	 * The name of the group
	 */
	@Expose private String name = null;
	/**
	 * The city associated to the group
	 */
	private String cityId = null;
	/**
	 * The stations in the group
	 */
	private volatile List<Station> stations = new ArrayList<Station>();

	/**
	 * With Gson set to require Expose, only name, station ids and timestamp are serialized.
	 * Station objects and the local id are not.
	 */
	@Expose
	@SerializedName("stations")
	private List<Long> stationIds = Collections.emptyList();

	@Expose
	@SerializedName("timestamp")
	private volatile long lastUpdate = 0;

	private long prevUpdate = 0;

	private long creationTimestamp = 0;

	private String userId;
	
	/**
	 * Constructs a new empty favorite with no name and no city
	 */
	public FavoriteGroup() {
		// Replaces the initial empty list with a mutable one so addStation can append ids.
		this.stationIds = new ArrayList<Long>();
	}

	/**
	 * Constructs a new favorite group with all its details
	 * @param name the name of this favorite group
	 */
	public FavoriteGroup(final long id, final String userId,  final String name, final String cityId, final long lastUpdateTimestamp, final long createdTimestamp) {
		this.stationIds = new ArrayList<Long>();
		this.id = id;
		this.name = name;
		this.cityId = cityId;
		this.lastUpdate = lastUpdateTimestamp;
		this.creationTimestamp = createdTimestamp;
		this.userId = userId;
	}
	
	/**
	 * A group with only a name: default id, no city, no user, and both timestamps 0.
	 */
	public FavoriteGroup(final String name) {
		this(name, null, null);
	}

	/**
	 * Constructs a new favorite group with the name
	 * @param name the name of this favorite group
	 */
	public FavoriteGroup(final String name, final String cityId, final String userId ) {
		this(DEFAULT_GROUP_ID, userId, name, cityId);
	}

	public FavoriteGroup(final long id, final String userId, final String name, final String cityId) {
		this(id, userId, name, cityId, 0, 0);
	}
	
	/**
	 * Copy a group's details to another group, excluding the list of stations
	 * @param src the group to copy from
	 * @param dest the group to copy to
	 */
	public static void copyExcludingStations(final FavoriteGroup src, final FavoriteGroup dest) {
		// The stations, station ids and prevUpdate of dest are left as they were.
		dest.id = src.id;
		dest.name = src.name;
		dest.cityId = src.cityId;
		dest.lastUpdate = src.lastUpdate;
		dest.creationTimestamp = src.creationTimestamp;
		dest.userId = src.userId;
	}

	public int getStationCount() {
		// Null-safe, because setStations accepts any list, including null.
		return stations == null ? 0 : stations.size();
	}

	public boolean isStationInGroup(final long stationId) {
		if(stations != null) {
			for(int i = 0, size = stations.size() ; i < size ; i++) {
				if(stations.get(i).getId() == stationId) {
					return true;
				}
			}
		}
		return false;
	}

	public int getStationIndexInGroup(final long stationId) {
		if(stations != null) {
			// Linear scan by id. If an id is present twice, the first position is returned; -1
			// means absent.
			for(int i = 0, size = stations.size() ; i < size ; i++) {
				if(stations.get(i).getId() == stationId) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Removes only from the Station list, leaving stationIds as they are. Returns false when the
	 * id is absent.
	 */
	public boolean deleteStationFromGroup(final long stationId) {
		boolean isDeleted = false;
		final int index = getStationIndexInGroup(stationId);
		if(index>-1) {
			isDeleted = true;
			stations.remove(index);
		}
		return isDeleted;
	}
	
	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the cityId
	 */
	public String getCityId() {
		return cityId;
	}

	/**
	 * @param cityId the cityId to set
	 */
	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Add a station to the list of favorite group
	 * @param station
	 */
	public void addStation(final Station station) {
		// Both lists change under the instance lock so each addition lands in both together.
		synchronized(this) {
			// A group read with no stations holds null (see getStations).
			if (this.stations == null) this.stations = new ArrayList<Station>();
			this.stations.add(station);
			this.stationIds.add(station.getId());
		}
	}

	/**
	 * Removes a station
	 * @param station
	 */
	public void removeStation(final Station station) {
		synchronized(this) {
			// List.remove with the Station object matches by equals, not by id as
			// deleteStationFromGroup does.
			this.stations.remove(station);
			this.stationIds.remove(station.getId());
		}
	}

	/**
	 * @return the stations
	 */
	public List<Station> getStations() {
		// Returns a copy; changes to it do not reach the group. A group with no stations may hold null.
		return stations == null ? new ArrayList<Station>() : new ArrayList<Station>(stations);
	}

	/**
	 * @param stations the stations to set
	 */
	public void setStations(List<Station> stations) {
		synchronized(this) {
			// Stores the given list itself, not a copy, so later changes by the caller show in the
			// group.
			this.stations = stations;
		}
	}

	public List<Long> getStationIds() {
		return new ArrayList<Long>(stationIds);
	}

	public void setStationIds(List<Long> stationIds) {
		synchronized(this) {
			this.stationIds = stationIds;
		}
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdateTimestamp) {
		this.lastUpdate = lastUpdateTimestamp;
	}

	public long getPrevUpdateTimeStamp() {
		return this.prevUpdate;
	}

	public void setPrevUpdateTimeStamp(long timestamp) {
		this.prevUpdate = timestamp;
	}

	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(long createdTimestamp) {
		this.creationTimestamp = createdTimestamp;
	}
}
