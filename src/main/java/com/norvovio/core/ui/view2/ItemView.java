package com.norvovio.core.ui.view2;

/**
 * An interface for views that are presenting some content model item.
 */
public interface ItemView<T> {
    /**
     * Called on every bind, including recycled views, with the item to show.
     */
    void setItem(T item);
}
