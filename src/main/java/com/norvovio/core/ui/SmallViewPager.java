/*
 * ViewPager whose height is taken from its current page. setAdapter wraps the caller's adapter in
 * a caching wrapper that records the object instantiated for each position. onMeasure uses that
 * record to find the child view of the current item and sizes the pager exactly to that child's
 * natural height. A page-selection listener requests a new layout so the height follows page
 * changes.
 */
package com.norvovio.core.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * ViewPager whose height follows the measured height of the current page.
 */
public class SmallViewPager extends ViewPager {
    /**
     * One wrapper lives for the pager's whole lifetime; setAdapter only swaps the adapter it
     * forwards to.
     */
    private CachingPagerAdapter adapterWrapper;

    public SmallViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapterWrapper = new CachingPagerAdapter();
        addOnPageChangeListener(new LayoutOnPageChangeListener());
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Detaching first lets ViewPager tear down the existing pages through the wrapper while it
        // still forwards to the old delegate; the delegate is switched only afterwards.
        if (getAdapter() != null) {
            super.setAdapter(null);
        }
        adapterWrapper.setDelegate(adapter);
        super.setAdapter(adapterWrapper);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View currentChild = getCurrentChild();
        // Null when no adapter is set, before pages exist, or when the current position has no
        // cached item, and then the default measuring applies.
        if (currentChild == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // The page is measured at the pager's width with no height limit, so it reports its
            // natural height; a page wanting 240px makes the pager measure with an EXACTLY 240px
            // height.
            currentChild.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int currentChildHeight = currentChild.getMeasuredHeight();
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(currentChildHeight, MeasureSpec.EXACTLY));
        }
    }

    private View getCurrentChild() {
        int currentItem = getCurrentItem();
        // Each child is tested against the cached item through the wrapper's isViewFromObject. The
        // first match wins, and null is returned when none matches.
        Object item = adapterWrapper.getCachedItem(currentItem);
        View currentChild = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (adapterWrapper.isViewFromObject(getChildAt(i), item)) {
                currentChild = child;
                break;
            }
        }
        return currentChild;
    }

    /**
     * Forwards every call to the delegate and keeps a position-to-item map. The map is filled in
     * instantiateItem(ViewGroup, int) and pruned in both destroyItem overloads.
     */
    private static class CachingPagerAdapter extends PagerAdapter {
        /**
         * Passes the delegate's change notices on as the wrapper's own, because ViewPager observes
         * the wrapper rather than the delegate.
         */
        private DataSetObserver dataSetObserver;
        private PagerAdapter delegate;
        private Map<Integer, Object> instantiatedItems;

        /**
         * Wraps a PagerAdapter and remembers the item instantiated for each position.
         */
        public CachingPagerAdapter() {
            dataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            };
            instantiatedItems = new HashMap<>();
        }

        /**
         * Stops listening to the old delegate and empties the cache, whose items belong to that
         * delegate, before registering with the new one.
         */
        public void setDelegate(PagerAdapter delegate) {
            if (this.delegate != null) {
                this.delegate.unregisterDataSetObserver(dataSetObserver);
            }
            instantiatedItems.clear();
            this.delegate = delegate;
            this.delegate.registerDataSetObserver(dataSetObserver);
        }

        public Object getCachedItem(int index) {
            return instantiatedItems.get(index);
        }

        @Override
        public int getCount() {
            return delegate.getCount();
        }

        @Override
        public void startUpdate(ViewGroup container) {
            delegate.startUpdate(container);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = delegate.instantiateItem(container, position);
            // Keyed by position, so instantiating the same position again replaces the earlier
            // item.
            instantiatedItems.put(position, item);
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            delegate.destroyItem(container, position, object);
            // Pruned after the delegate destroys the page, so getCurrentChild finds no item for
            // that position.
            instantiatedItems.remove(position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            delegate.setPrimaryItem(container, position, object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            delegate.finishUpdate(container);
        }

        @Override
        public void startUpdate(View container) {
            delegate.startUpdate(container);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            return delegate.instantiateItem(container, position);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            delegate.destroyItem(container, position, object);
            instantiatedItems.remove(position);
        }

        @Override
        public void setPrimaryItem(View container, int position, Object object) {
            delegate.setPrimaryItem(container, position, object);
        }

        @Override
        public void finishUpdate(View container) {
            delegate.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return delegate.isViewFromObject(view, object);
        }

        @Override
        public Parcelable saveState() {
            return delegate.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            delegate.restoreState(state, loader);
        }

        @Override
        public int getItemPosition(Object object) {
            return delegate.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return delegate.getPageTitle(position);
        }

        @Override
        public float getPageWidth(int position) {
            return delegate.getPageWidth(position);
        }
    }

    private class LayoutOnPageChangeListener implements OnPageChangeListener {
        /**
         * Only page selection matters for sizing; scroll callbacks do nothing.
         */
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            // requestLayout makes onMeasure run again with the newly selected item, so the pager
            // takes that page's height; invalidate redraws it.
            requestLayout();
            invalidate();
        }
    }

}
