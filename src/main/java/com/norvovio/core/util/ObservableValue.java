package com.norvovio.core.util;

import java.util.LinkedList;
import java.util.List;

/**
 * ObservableValue is a value holder that notifies
 * registered listeners when the value changes.
 *
 * @param <T> The type of objects the ObservableValue can contain.
 */
public class ObservableValue<T> {
    private final T value;

    private final List<OnChangeListener<T>> listeners;

    public ObservableValue(T value) {
        this.value = value;
        this.listeners = new LinkedList<OnChangeListener<T>>();
    }

    /**
     * Add a change listener to the value that is notified right away and
     * again whenever the value changes.
     * @param listener The listener that will be notified when the value changes.
     */
    public void addListener(OnChangeListener<T> listener) {
        // A new listener gets the current value immediately, before it is added.
        listener.onChange(value);
        // There is no duplicate check, so a listener added twice is notified twice.
        listeners.add(listener);
    }

    /**
     * Remove a listener.
     * @param listener The listener to remove from notification.
     */
    public void removeListener(OnChangeListener<T> listener) {
        listeners.remove(listener);
    }

    /** Mark the contents as modified, and notify all listeners. */
    public void notifyListeners() {
        // Listeners must not add or remove listeners from inside onChange; changing the list
        // during this loop can throw ConcurrentModificationException.
        for (OnChangeListener<T> listener : listeners) {
            listener.onChange(value);
        }
    }
}
