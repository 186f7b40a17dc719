/*
 * Collects the outcome of one cities initialization pass as boolean flags plus an error code. Each
 * setter only turns flags on, so one result keeps every problem reported during the pass and
 * nothing here clears one. SpotApplication treats a pass as successful only when no-cities,
 * no-city-selected, user-city-removed and fatal-error are all false.
 */
package com.norvovio.android.spotcycle;

public class InitResult {
    private boolean noCitiesAvailable;
    private boolean noCitySelected;
    private boolean userCityRemoved;
    private boolean bikePathsRemoved;
    private boolean bikePathsNowAvailable;
    private boolean fatalError;
    private int errorCode;
    public boolean isNoCitiesAvailable() {
        return noCitiesAvailable;
    }
    /**
     * errorCode stays 0 unless this is called, and a later call overwrites the earlier code.
     */
    public void setNoCitiesAvailableError(int errorCode) {
        this.noCitiesAvailable = true;
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isNoCitySelected() {
        return noCitySelected;
    }
    /**
     * Losing the selection also sets the user-city-removed flag, so isUserCityRemoved is true
     * after this call as well.
     */
    public void markCitySelectionLost() {
        this.noCitySelected = true;
        this.userCityRemoved = true;
    }

    public boolean isUserCityRemoved() {
        return userCityRemoved;
    }

    public void markUserCityRemoved() {
        this.userCityRemoved = true;
    }

    public boolean isFatalError() {
        return fatalError;
    }

    public void markFatalError() {
        this.fatalError = true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() +
                ", mNoCitiesAvailableError=" + noCitiesAvailable +
                ", mNoCitySelected=" + noCitySelected +
                ", mUserCityRemoved=" + userCityRemoved +
                ", mBikePathsNowAvailableInUserCity=" + bikePathsNowAvailable +
                ", mBikePathsRemovedForUserCity=" + bikePathsRemoved +
                ", mFatalError=" + fatalError +
                "]";
    }
}
