package com.norvovio.core.ui;

/**
 * Reports whether an object is in an "active" state.
 */
public interface Activatable {

    boolean isActive();
}
