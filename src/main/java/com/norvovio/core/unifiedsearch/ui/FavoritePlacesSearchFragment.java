/*
 * Shows the full list of favorite places: a tap opens one on the map, a swipe deletes it, and a
 * multi-select deletes through the activity's action mode, each delete offering undo. Deleted
 * places leave storage at once and come back by being saved again. The selection state and the
 * batch awaiting undo are kept in the shared UnifiedSearchState, not in this fragment.
 */
package com.norvovio.core.unifiedsearch.ui;

import android.view.Menu;
import android.view.MenuItem;

import com.norvovio.core.R;
import com.norvovio.core.favoriteplaces.FavoritePlace;
import com.norvovio.core.favoriteplaces.FavoritePlaceManager;
import com.norvovio.core.stations.ui.HomeActivity;
import com.norvovio.core.stations.ui.MapUiState;
import com.norvovio.core.ui.RecyclerFragment.SelectionState;
import com.norvovio.core.util.CoreUtils;

import java.util.Collections;
import java.util.Set;

public class FavoritePlacesSearchFragment extends UndoActionListFragment implements HomeActivity.ActionModeListener {

    FavoritePlaceManager favoritePlaceStorage;
    MapUiState favoritePlaceStore;
    UnifiedSearchState selectionHolder;

    @Override
    protected void onItemClicked(Object item) {
        showPlace((FavoritePlace) item);
    }

    @Override
    protected void onItemSwiped(Object item) {
        deletePlaceAndRefresh((FavoritePlace) item);
    }

    /**
     * Undo of a single swipe: saving the place again puts it back in storage.
     */
    @Override
    protected void restoreItem(Object item) {
        deleteStoredPlace((FavoritePlace) item);
    }

    void initStorage() {
        favoritePlaceStorage = ((HomeActivity) mActivity).getCoreApplication().getFavoritePlacesConfig();
    }

    @Override
    protected void prepareOptionsMenu(Menu menu) {
        ((HomeActivity) mActivity).setHomeAsUp(true);
        ((HomeActivity) mActivity).getToolbar().setTitle(R.string.VIEW_ALL_FAV_PLACES_TITLE);

        MenuItem search = ((HomeActivity) mActivity).getSearchMenuItem();
        if (search != null) {
            search.setVisible(false);
        }
        if (selectionActive) {
            ((HomeActivity) mActivity).showActionMode();
        }
    }

    @Override
    protected void updateList() {
        // A selection state kept in selectionHolder is reused instead of reloading; only without
        // one is the list read fresh from storage.
        SelectionState<FavoritePlace> favoritePlaceObserver = selectionHolder.getFavoritePlaceObserver();
        if (favoritePlaceObserver == null) {
            adapter.setItems(favoritePlaceStorage.getAllPlaces());
        } else {
            adapter.setSelectionState(favoritePlaceObserver);
        }
    }

    @Override
    protected void setSwipeToDismiss(boolean enabled) {
        if (enabled) {
            selectionHolder.setFavoritePlaceObserver(adapter.getSelectionState());
        } else {
            selectionHolder.setFavoritePlaceObserver(null);
            selectionHolder.setFavoritePlaceSet(null);
        }
    }

    protected void deletePlaceAndRefresh(final FavoritePlace place) {
        // The parent's swipe handling runs first, then the place is removed from storage by its
        // id.
        super.onItemSwiped(place);

        favoritePlaceStorage.removePlaces(Collections.singleton(place.getId()));
    }

    protected void deleteStoredPlace(FavoritePlace place) {
        favoritePlaceStorage.savePlace(place);
    }

    @Override
    protected boolean hasItemToRemove() {
        return selectionHolder.getFavoritePlaceSet() != null;
    }

    @Override
    protected String getUndoMessage() {
        // Counts the batch set by onActionModeDelete; a single swipe never sets that batch.
        return getString(R.string.ADR_VIEW_ALL_FAV_PLACES_FAV_PLACES_DELETED_MSG,
                CoreUtils.nullToEmptySet(selectionHolder.getFavoritePlaceSet()).size());
    }

    @Override
    protected void onUndoClicked() {
        // Needs the batch from onActionModeDelete. Each place is saved again, then the list is
        // reloaded so the restored rows reappear.
        for (FavoritePlace place : selectionHolder.getFavoritePlaceSet()) {
            favoritePlaceStorage.savePlace(place);
        }
        adapter.setItems(favoritePlaceStorage.getAllPlaces());
    }

    @Override
    protected void onSnackbarDismissed() {
        selectionHolder.setFavoritePlaceSet(null);
    }

    protected void showPlace(FavoritePlace place) {
        // Touches the place in storage and hands it to the map UI state as the selected POI, then
        // pops the whole back stack.
        favoritePlaceStorage.touchPlace(place.getId());
        favoritePlaceStore.setSelectedPoi(place);
        undoEnabled = false;
        ((HomeActivity) mActivity).popAllBackStack();
    }

    @Override
    public void onActionModeBack() {
        adapter.clearSelection();
    }

    @Override
    public void onActionModeDelete() {
        // Order matters: rows leave the adapter, then places leave storage by id. The batch is
        // stored before showUndoSnackbar because its message and its undo both read it.
        Set<FavoritePlace> selectedPlaces = adapter.removeSelectedItems();
        favoritePlaceStorage.removePlaces(CoreUtils.collectIds(selectedPlaces));
        selectionHolder.setFavoritePlaceSet(selectedPlaces);
        showUndoSnackbar();
    }

}
