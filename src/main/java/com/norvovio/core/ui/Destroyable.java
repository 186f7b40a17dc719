package com.norvovio.core.ui;

/**
 * Implemented by UI components that can report whether they have been destroyed.
 */
public interface Destroyable {

    /**
     * In the fragments here, true from onDestroyView until the next onViewCreated.
     */
    boolean isDestroyed();
}
