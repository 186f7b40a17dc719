package com.norvovio.core.favorites.data;

/**
 * Callback for group changes. Its groupId is a String, unlike the long row ids in the tables.
 */
public interface GroupMonitorListener {
	/**
	 * Called when a group changes.
	 */
	public void onGroupChanged(String groupId);
}
