/*
 * Pager adapter that reuses page views instead of inflating one per page. instantiateItem and
 * destroyItem only queue work. finishUpdate then detaches and recycles the queued removals before
 * it attaches the queued new views, so the container changes once per update. Because
 * getItemPosition reports every page as gone, notifyDataSetChanged rebuilds all pages through this
 * queue.
 */
package com.norvovio.core.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvovio.core.ui.view2.ItemView;
import com.norvovio.core.util.CoreUtils;

import java.util.LinkedList;
import java.util.List;

public class RecyclingPagerAdapter<T> extends PagerAdapter {
    protected List<? extends T> items;
    private final LayoutInflater inflater;
    private final int layoutResId;
    protected List<View> recycledViews;
    protected SparseArray<View> attachedViews;
    protected SparseArray<View> pendingViews;
    protected SparseIntArray pendingRemovals;

    public RecyclingPagerAdapter(Context context, int layoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.layoutResId = layoutResId;
        this.recycledViews = new LinkedList<View>();
        this.attachedViews = new SparseArray<View>();
        this.pendingViews = new SparseArray<View>();
        this.pendingRemovals = new SparseIntArray();
    }

    public void setItems(List<? extends T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public int indexOf(T obj) {
        return items.indexOf(obj);
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return CoreUtils.nullToEmptyList(items).size();
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View rtn;
        if (recycledViews.isEmpty()) {
            rtn = inflater.inflate(layoutResId, null);
        } else {
            // Reuses the most recently recycled view. prepareView and recycleView are the subclass
            // hooks around reuse, and the layout's root view must implement ItemView.
            rtn = recycledViews.remove(recycledViews.size() - 1);
        }
        prepareView(rtn);

        ((ItemView) rtn).setItem(getItem(position));
        pendingViews.put(position, rtn);
        return rtn;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Keyed by position, so a position destroyed twice before finishUpdate is removed only
        // once.
        pendingRemovals.put(position, position);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        // Removals run first because a rebuild can destroy and re-instantiate the same position in
        // one update. For position 2, the old view leaves attachedViews before the new one is put
        // at 2; the reverse order would detach the new view.
        for (int i = 0; i < pendingRemovals.size(); i++) {
            int position = pendingRemovals.valueAt(i);
            View view = attachedViews.get(position);
            attachedViews.remove(position);
            container.removeView(view);
            recycleView(view);
            recycledViews.add(view);
        }
        pendingRemovals.clear();
        for (int i = 0; i < pendingViews.size(); i++) {
            int position = pendingViews.keyAt(i);
            View view = pendingViews.valueAt(i);
            container.addView(view);
            attachedViews.put(position, view);
        }
        pendingViews.clear();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    protected void recycleView(Object object) {
    }

    protected void prepareView(Object object) {
    }
}
