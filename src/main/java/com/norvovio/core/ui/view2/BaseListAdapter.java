/*
 * Adapts a list of items for AdapterView widgets. It inflates one layout per row and leaves
 * subclasses to fill each row from its item in bindView.
 */
package com.norvovio.core.ui.view2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norvovio.core.util.CoreUtils;

import java.util.Collections;
import java.util.List;

/**
 * Base class for simple adapters for lists of models.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected List<T> items;
    protected Context context;
    protected int layoutResId;

    public BaseListAdapter(Context context, int layoutResId) {
        this.context = context;
        this.layoutResId = layoutResId;
        // Starts empty, so getCount and getItem work before setItems is called.
        items = Collections.emptyList();
    }

    public void setItems(List<T> simpleItems) {

        items = CoreUtils.nullToEmptyList(simpleItems);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so an item's id changes when items are inserted or removed before it.
        return i;
    }

    @Override
    public View getView(int position, View reuseView, ViewGroup viewGroup) {
        if (reuseView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating against the parent without attaching gives the row the parent's layout
            // params. Recycled rows skip inflation and are only rebound.
            reuseView = inflater.inflate(layoutResId, viewGroup, false);
        }
        bindView(reuseView, getItem(position));
        return reuseView;
    }

    protected abstract void bindView(View reuseView, T item);
}
