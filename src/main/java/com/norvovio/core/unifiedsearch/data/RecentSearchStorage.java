/*
 * Keeps recent searches through AbstractJsonPrefStorageManager under the key RECENT_SEARCHES,
 * giving it a newest-first comparator and the Gson list type for the stored list. Each add is
 * stamped with a time and skipped when its criteria come back null from CoreUtils.trimToNull.
 * Removal and item matching go by criteria text alone, never by timestamp.
 */
package com.norvovio.core.unifiedsearch.data;

import com.norvovio.core.data.AbstractJsonPrefStorageManager;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.OnChangeListener;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class RecentSearchStorage extends AbstractJsonPrefStorageManager<RecentSearch, String> {

    private static final Type RECENT_SEARCH_LIST_TYPE = new TypeToken<List<RecentSearch>>() {
    }.getType();

    // Newest first; equal timestamps are ordered by criteria, descending.
    private static final Comparator<RecentSearch> RECENT_SEARCH_ORDER = new Comparator<RecentSearch>() {
        @Override
        public int compare(RecentSearch lhs, RecentSearch rhs) {
            // Example: timestamps 1000 and 2000 give diff -1000, so 1 is returned and the older
            // lhs sorts after. With equal times, "bar" against "foo" compares negative, which is
            // negated to positive, so "foo" comes first. Criteria must be non-null on this path.
            final long diff = lhs.mTimestamp - rhs.mTimestamp;
            if (diff == 0) {
                return -lhs.mCriteria.compareTo(rhs.mCriteria);
            } else {
                return diff < 0 ? 1 : -1;
            }
        }
    };

    public RecentSearchStorage() {
        super(RECENT_SEARCH_ORDER, RECENT_SEARCH_LIST_TYPE, RecentSearchStorage.class);
        setPrefKey("RECENT_SEARCHES");
    }

    public void setChangeListener(OnChangeListener<RecentSearchStorage> listener) {
        setOnChangeListenerImpl(listener, getChangeCount());
    }

    public List<RecentSearch> getMostRecent() {
        return getMostRecentItems();
    }

    public List<RecentSearch> getAllSearches() {
        return getItems();
    }

    public void addSearch(final String criteria) {
        addSearchAt(criteria, System.currentTimeMillis());
    }

    public void addSearchAt(final String criteria, final long timestampMillis) {
        // The check uses the trimmed form, but the original untrimmed text is what gets saved.
        if (CoreUtils.trimToNull(criteria) != null) {
            addItem(new RecentSearch(criteria, timestampMillis), 20);
        }
    }

    public void removeSearches(final Set<String> criteria) {
        removeItems(criteria);
    }

    @Override
    protected boolean containsItemData(Set<String> itemData, RecentSearch item) {
        return containsCriteria(itemData, item);
    }

    @Override
    protected boolean equalItemData(RecentSearch lhs, RecentSearch rhs) {
        return hasSameCriteria(lhs, rhs);
    }

    protected boolean hasSameCriteria(RecentSearch lhs, RecentSearch rhs) {
        return CoreUtils.equalsNullSafe(lhs.mCriteria, rhs.mCriteria);
    }

    protected boolean containsCriteria(Set<String> itemData, RecentSearch item) {
        return itemData.contains(item.mCriteria);
    }

}
