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
    private CachingPagerAdapter adapterWrapper;

    public SmallViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapterWrapper = new CachingPagerAdapter();
        a(new LayoutOnPageChangeListener());
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // The adapter must not be null. It is always wrapped so each position's item is known,
        // which means getAdapter returns the wrapper, not the adapter passed in.
        adapterWrapper.setDelegate(adapter);
        super.setAdapter(adapterWrapper);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View currentChild = getCurrentChild();
        if (currentChild == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // The current page is measured with unspecified height to find its natural height,
            // then the pager is forced to exactly that height. Until a current page exists, normal
            // measurement applies.
            currentChild.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int currentChildHeight = currentChild.getMeasuredHeight();
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(currentChildHeight, MeasureSpec.EXACTLY));
        }
    }

    private View getCurrentChild() {
        int currentItem = getCurrentItem();
        // Each child is tested against the cached item through the wrapper's a(View, Object). The
        // first match wins, and null is returned when none matches.
        Object item = adapterWrapper.getCachedItem(currentItem);
        View currentChild = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (adapterWrapper.a(getChildAt(i), item)) {
                currentChild = child;
                break;
            }
        }
        return currentChild;
    }

    /**
     * Forwards every call to the delegate and keeps a position-to-item map. The map is filled in
     * a(ViewGroup, int) and pruned in both three-argument a overloads.
     */
    private static class CachingPagerAdapter extends PagerAdapter {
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
                    // Re-announces delegate changes from the wrapper, since the pager observes the
                    // wrapper, not the delegate.
                    notifyDataSetChanged();
                }
            };
            instantiatedItems = new HashMap<>();
        }

        public void setDelegate(PagerAdapter delegate) {
            if (this.delegate != null) {
                this.delegate.b(dataSetObserver);
            }
            // Cleared on every swap so items from the old adapter are never matched. The new
            // delegate must be non-null.
            instantiatedItems.clear();
            this.delegate = delegate;
            this.delegate.a(dataSetObserver);
        }

        public Object getCachedItem(int index) {
            return instantiatedItems.get(index);
        }

        @Override
        public int a() {
            return delegate.a();
        }

        @Override
        public void a(ViewGroup container) {
            delegate.a(container);
        }

        @Override
        public Object a(ViewGroup container, int position) {
            Object item = delegate.a(container, position);
            instantiatedItems.put(position, item);
            return item;
        }

        @Override
        public void a(ViewGroup container, int position, Object object) {
            delegate.a(container, position, object);
            instantiatedItems.remove(position);
        }

        @Override
        public void b(ViewGroup container, int position, Object object) {
            delegate.b(container, position, object);
        }

        @Override
        public void b(ViewGroup container) {
            delegate.b(container);
        }

        @Override
        public void a(View container) {
            delegate.a(container);
        }

        @Override
        public Object a(View container, int position) {
            // This overload does not record its item, so getCachedItem finds only items created
            // through the ViewGroup overload.
            return delegate.a(container, position);
        }

        @Override
        public void a(View container, int position, Object object) {
            delegate.a(container, position, object);
            instantiatedItems.remove(position);
        }

        @Override
        public void b(View container, int position, Object object) {
            delegate.b(container, position, object);
        }

        @Override
        public void b(View container) {
            delegate.b(container);
        }

        @Override
        public boolean a(View view, Object object) {
            return delegate.a(view, object);
        }

        @Override
        public Parcelable b() {
            return delegate.b();
        }

        @Override
        public void a(Parcelable state, ClassLoader loader) {
            delegate.a(state, loader);
        }

        @Override
        public int a(Object object) {
            return delegate.a(object);
        }

        @Override
        public CharSequence a(int position) {
            return delegate.a(position);
        }

        @Override
        public float b(int position) {
            return delegate.b(position);
        }
    }

    private class LayoutOnPageChangeListener implements OnPageChangeListener {
        @Override
        public void a(int state) {

        }

        @Override
        public void a(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void b(int position) {

            // Re-runs onMeasure so the pager's height follows the newly selected page.
            requestLayout();
            invalidate();
        }
    }

}
