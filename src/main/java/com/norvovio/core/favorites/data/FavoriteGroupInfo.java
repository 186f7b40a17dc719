package com.norvovio.core.favorites.data;

/**
 * The information contained in the favorite group
 */
public class FavoriteGroupInfo {
	/**
	 * The name of the group
	 */
	private String name;
	/**
	 * The number of stations in group
	 */
	private int stationCount;
	/**
	 * The number of bikes available in all stations of group
	 */
	private int bikeCount;
	/**
	 * The number of docks available in all stations of group
	 */
	private int dockCount;

	/**
	 * Id of the summarized group. It defaults to 0 here, whereas FavoriteGroup starts at -1.
	 */
	private long id;

	/**
	 * Leaves every count and the id at 0 and the name null.
	 */
	public FavoriteGroupInfo() {
		super();
	}

	/**
	 * Constructs a new FavoriteGroupInfo with specific details
	 * @param id
	 * @param name
	 * @param stationCount
	 * @param bikeCount
	 * @param dockCount
	 */
	public FavoriteGroupInfo(final long id, final String name, final int stationCount, final int bikeCount, final int dockCount) {
		// Counts are stored as given. Nothing checks that they are non-negative or agree with
		// stationCount.
		super();
		this.name = name;
		this.stationCount = stationCount;
		this.bikeCount = bikeCount;
		this.dockCount = dockCount;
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
	 * @return the stationCount
	 */
	public int getStationCount() {
		return stationCount;
	}

	/**
	 * @param stationCount the stationCount to set
	 */
	public void setStationCount(int stationCount) {
		this.stationCount = stationCount;
	}

	/**
	 * @return the bikeCount
	 */
	public int getBikeCount() {
		return bikeCount;
	}

	/**
	 * @param bikeCount the bikeCount to set
	 */
	public void setBikeCount(int bikeCount) {
		this.bikeCount = bikeCount;
	}

	/**
	 * @return the dockCount
	 */
	public int getDockCount() {
		return dockCount;
	}

	/**
	 * @param dockCount the dockCount to set
	 */
	public void setDockCount(int dockCount) {
		this.dockCount = dockCount;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
