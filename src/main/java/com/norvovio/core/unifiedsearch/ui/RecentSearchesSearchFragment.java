/*
 * Shows all recent searches: a tap reruns one, a swipe deletes it, and a multi-select deletes
 * through the activity's action mode, each delete offering undo. Storage removes searches by their
 * criteria text. Undo re-adds them with their original timestamps, so they return to their old
 * place in the newest-first order. Selection and the batch awaiting undo are kept in the shared
 * UnifiedSearchState.
 */
package com.norvovio.core.unifiedsearch.ui;

import android.view.Menu;
import android.view.MenuItem;

import com.norvovio.core.R;
import com.norvovio.core.stations.ui.HomeActivity;
import com.norvovio.core.ui.RecyclerFragment.SelectionState;
import com.norvovio.core.unifiedsearch.data.RecentSearch;
import com.norvovio.core.unifiedsearch.data.RecentSearchStorage;
import com.norvovio.core.util.CoreUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class RecentSearchesSearchFragment extends UndoActionListFragment implements HomeActivity.ActionModeListener {

    RecentSearchStorage recentSearchStorage;
    UnifiedSearchState selectionHolder;

    @Override
    public void onItemClicked(Object item) {
        openSearch((RecentSearch) item);
    }

    @Override
    protected void onItemSwiped(Object item) {
        deleteSearch((RecentSearch) item);
    }

    @Override
    protected void restoreItem(Object item) {
        // Undo of a single swipe re-adds the search at its saved timestamp, through the
        // application's storage instead of the field.
        deleteStoredSearch((RecentSearch) item);
    }

    void initStorage() {
        recentSearchStorage = ((HomeActivity) mActivity).getCoreApplication().getRecentSearchStorage();
    }

    @Override
    protected void prepareOptionsMenu(Menu menu) {
        ((HomeActivity) mActivity).setHomeAsUp(true);
        ((HomeActivity) mActivity).getToolbar().setTitle(R.string.VIEW_ALL_RECENT_SEARCHES_TITLE);

        MenuItem search = ((HomeActivity) mActivity).getSearchMenuItem();
        if (search != null) {
            search.setVisible(false);
        }
        if (selectionActive) {
            ((HomeActivity) mActivity).showActionMode();
        }
    }

    @Override
    public void updateList() {
        SelectionState<RecentSearch> recentSearchObserver = selectionHolder.getRecentSearchObserver();
        if (recentSearchObserver == null) {
            // Without a kept selection state the list is reloaded from storage; with one, that
            // state is reused.
            adapter.setItems(recentSearchStorage.getAllSearches());
        } else {
            adapter.setSelectionState(recentSearchObserver);
        }
    }

    @Override
    public void setSwipeToDismiss(boolean enabled) {
        if (enabled) {
            selectionHolder.setRecentSearchObserver(adapter.getSelectionState());
        } else {
            // Also drops any batch awaiting undo, so hasItemToRemove becomes false.
            selectionHolder.setRecentSearchObserver(null);
            selectionHolder.setRecentSearchSet(null);
        }
    }

    protected void deleteSearch(final RecentSearch search) {
        super.onItemSwiped(search);
        // The key passed is the criteria text alone.
        recentSearchStorage.removeSearches(Collections.singleton(search.mCriteria));
    }

    protected void deleteStoredSearch(RecentSearch saved) {
        getCoreApplication().getRecentSearchStorage().addSearchAt(saved.mCriteria, saved.mTimestamp);
    }

    @Override
    protected boolean hasItemToRemove() {
        return selectionHolder.getRecentSearchSet() != null;
    }

    @Override
    protected String getUndoMessage() {
        return getString(R.string.ADR_VIEW_ALL_RECENT_SEARCHES_RECENT_SEARCHES_DELETED_MSG,
                CoreUtils.nullToEmptySet(selectionHolder.getRecentSearchSet()).size());
    }

    @Override
    protected void onUndoClicked() {
        // Needs the batch from onActionModeDelete. Each search is re-added at its original
        // timestamp, then the list is reloaded.
        for (RecentSearch saved : selectionHolder.getRecentSearchSet()) {
            recentSearchStorage.addSearchAt(saved.mCriteria, saved.mTimestamp);
        }
        adapter.setItems(recentSearchStorage.getAllSearches());
    }

    @Override
    protected void onSnackbarDismissed() {
        selectionHolder.setRecentSearchSet(null);
    }

    public void openSearch(RecentSearch search) {
        // Re-adding with the current time moves this search to the top of the newest-first list.
        // SEARCH mode, the pending query and the enabled flag are then left in selectionHolder
        // before popBackStack leaves this list.
        getCoreApplication().getRecentSearchStorage().addSearch(search.mCriteria);
        selectionHolder.setDirection(UnifiedSearchFragment.SearchMode.SEARCH);
        selectionHolder.setPendingQuery(search.mCriteria);
        selectionHolder.setEnabled(true);
        undoEnabled = false;
        ((HomeActivity) mActivity).popBackStack();
    }

    @Override
    public void onActionModeBack() {
        adapter.clearSelection();
    }

    @Override
    public void onActionModeDelete() {
        Set<RecentSearch> selectedItems = adapter.removeSelectedItems();

        // Criteria become the removal keys; the HashSet drops duplicates, so two selected entries
        // with the same text yield one key.
        Set<String> ids = new HashSet<String>();
        for (RecentSearch item : selectedItems) {
            ids.add(item.mCriteria);
        }
        recentSearchStorage.removeSearches(ids);
        // The batch is stored before showUndoSnackbar because its message and its undo both read
        // it.
        selectionHolder.setRecentSearchSet(selectedItems);
        showUndoSnackbar();
    }
}
