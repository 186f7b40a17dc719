/*
 * Supplies a favorite-groups manager with one fixed user id, and lets groups be created only once
 * a current city id exists. Initialization creates the favorite only in that case.
 */
package com.norvovio.android.spotcycle.favorites;

import com.norvovio.core.CoreApplication;
import com.norvovio.core.CoreException;
import com.norvovio.core.favorites.data.FavoriteGroupsManager;

public class SpotFavoriteGroupsManager extends FavoriteGroupsManager {
    public SpotFavoriteGroupsManager(CoreApplication application) {
        super(application);
    }

    @Override
    public String getUserId() {
        return "SPOT_DEFAULT_USER";
    }

    @Override
    public boolean canCreateGroup() {
        // A null current city id means no group can be created yet, which also makes init() skip
        // initFavorite().
        return getCurrentCityId() != null;
    }

    @Override
    protected void init() throws CoreException {
        if (canCreateGroup()) {
            initFavorite();
        }
    }
}
