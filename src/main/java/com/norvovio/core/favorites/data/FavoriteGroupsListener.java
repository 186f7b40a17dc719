/*
 * Callbacks for favorite-group sync start and end, single-station additions and removals, and
 * favorites deactivation.
 */
package com.norvovio.core.favorites.data;

public interface FavoriteGroupsListener
{
    void onSyncStarted(String name);
    void onSyncEnded(FavoriteGroup fromServer);
    void onStationAdded(long group, long station);
    void onStationDeleted(long group, long station);
    void onFavoritesDeactivated();
}
