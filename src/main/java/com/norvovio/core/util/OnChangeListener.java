package com.norvovio.core.util;

/**
 * Told when an observed value changes; receives the new value (or the object that changed).
 */
public interface OnChangeListener<T> {
    void onChange(T value);
}
