/*
 * Holds the city picker's values that must outlive fragment callbacks: the remembered country, the
 * running save task and the forced-selection flag.
 */
package com.norvovio.android.spotcycle.cities.ui;

import com.norvovio.android.spotcycle.SpotApplication;
import com.norvovio.android.spotcycle.tasks.SaveSelectedCityTask;
import com.norvovio.core.ui.NewInstanceState;

public class SelectCityState extends NewInstanceState {
    /**
     * Country of the group to expand and scroll to; null means no positioning.
     */
    public String mCurrentCountry;
    public SaveSelectedCityTask mAsyncSaveSelectedCityTask;
    /**
     * When true, the home button is hidden and the back key is reported as handled.
     */
    public boolean mForceCitySelection;
    public boolean mIsUserCityNabsa;

    private SpotApplication.AsyncInitTask mAsyncInitTask;

    public SpotApplication.AsyncInitTask getAsyncInitTask() {
        return mAsyncInitTask;
    }

    public void setAsyncInitTask(SpotApplication.AsyncInitTask asyncInitTask) {
        mAsyncInitTask = asyncInitTask;
    }

}
