package com.norvovio.core.ui;

/**
 * State that stores if it is a new instance or not
 */
public class NewInstanceState {

    /**
     * Starts true; only setNewInstance changes it.
     */
    private boolean mIsNewInstance = true;

    public boolean isNewInstance() {
        return mIsNewInstance;
    }

    public void setNewInstance(boolean isNewInstance) {
        mIsNewInstance = isNewInstance;
    }
}
