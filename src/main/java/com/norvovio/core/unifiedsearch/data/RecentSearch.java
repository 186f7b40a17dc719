/*
 * Value for one stored search, the criteria text plus its timestamp; equality and hash use both
 * fields, so the same text at two different times gives two unequal values.
 */
package com.norvovio.core.unifiedsearch.data;

public class RecentSearch {
    public final String mCriteria;
    public final long mTimestamp;

    public RecentSearch(String criteria, long timestamp) {
        mCriteria = criteria;
        mTimestamp = timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RecentSearch that = (RecentSearch) o;

        return mTimestamp == that.mTimestamp && (mCriteria != null ? mCriteria.equals(that.mCriteria) : that.mCriteria == null);

    }

    @Override
    public int hashCode() {
        int result = mCriteria != null ? mCriteria.hashCode() : 0;
        // Folds the 64-bit timestamp into an int by XOR of its high and low halves.
        result = 31 * result + (int) (mTimestamp ^ (mTimestamp >>> 32));
        return result;
    }
}
