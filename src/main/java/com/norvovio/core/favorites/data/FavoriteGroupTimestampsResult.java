package com.norvovio.core.favorites.data;

import java.util.List;

/**
 * Holds per-group timestamps, a crc string and an in-sync flag, all stored exactly as passed.
 */
public class FavoriteGroupTimestampsResult {

	/**
	 * The list is held as given, not copied, and may be null.
	 */
	private List<EntityTimestamp> mGroups = null;
	
	private String mCrc = null;
	
	private boolean mInSync = false;
	
	public FavoriteGroupTimestampsResult(final List<EntityTimestamp> groups, final String crc, final boolean inSync) {
		mGroups = groups;
		mCrc = crc;
		mInSync = inSync;
	}
	
	/**
	 * @return the groups
	 */
	public List<EntityTimestamp> getGroups() {
		return mGroups;
	}
	/**
	 * @param groups the list of {@link EntityTimestamp}s to set
	 */
	public void setGroups(List<EntityTimestamp> groups) {
		mGroups = groups;
	}
	/**
	 * @return the crc
	 */
	public String getCrc() {
		return mCrc;
	}
	/**
	 * @param crc the crc to set
	 */
	public void setCrc(String crc) {
		mCrc = crc;
	}
	/**
	 * @return the inSync
	 */
	public boolean isInSync() {
		return mInSync;
	}
}
