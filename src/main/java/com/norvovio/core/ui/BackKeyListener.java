package com.norvovio.core.ui;

/**
 * Implemented by screens that can consume back presses, such as clearing a selection.
 */
public interface BackKeyListener {

    // Return true if the back key event was handled
    boolean onBackKeyPressed();
}
