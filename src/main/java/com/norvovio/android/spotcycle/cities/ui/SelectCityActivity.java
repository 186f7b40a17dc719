/*
 * Screen for choosing a city: while an app initialisation task runs it shows progress, and once
 * that task reports back, or if there is none, it shows the city selection fragment. The running
 * task is kept in the activity state so it survives recreation, and the callback is attached in
 * onResume and removed in onPause.
 */
package com.norvovio.android.spotcycle.cities.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.norvovio.android.spotcycle.InitResult;
import com.norvovio.android.spotcycle.R;
import com.norvovio.android.spotcycle.SpotApplication;
import com.norvovio.core.ui.AbstractActivity;
import com.norvovio.core.util.CoreUtils;

public class SelectCityActivity extends AbstractActivity<SelectCityState> implements SpotApplication.InitCallback {

    public static void start(Context caller) {
        Intent intent = new Intent(caller, SelectCityActivity.class);
        caller.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayHomeAsUp(HomeButtonMode.UP);
        setTitle(R.string.CITY_SELECTION_VIEW_TITLE);
    }

    @Override
    protected SelectCityState onCreateState() {
        SelectCityState state = new SelectCityState();
        // mState is assigned before forceCitySelection runs, because that method reads its flags
        // from it.
        mState = state;

        // load default data
        ((SelectCityState)mState).mIsUserCityNabsa = false;
        forceCitySelection();
        return state;
    }

    @Override
    protected void onDisplayFragment() {
        showProgress(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        startOrCompleteInitTask();
    }

    @Override
    protected void onPause() {
        super.onPause();

        SpotApplication.AsyncInitTask task = mState.getAsyncInitTask();
        if (task != null) {
            // Detaching the callback keeps results from reaching a paused activity; onResume
            // attaches it again.
            task.registerCallback(null);
        }
    }

    public void startOrCompleteInitTask() {
        final SpotApplication.AsyncInitTask existingTask = mState.getAsyncInitTask();
        SpotApplication.AsyncInitTask asyncInitTask = SpotApplication.getInstance(this).getRestartInitTask();

        // A task already held in the state takes precedence over a restart task from the
        // application.
        final SpotApplication.AsyncInitTask task = CoreUtils.firstNonNull(existingTask, asyncInitTask);
        if (task != null) {
            task.registerCallback(this);
            mState.setAsyncInitTask(task);
        } else {
            startOrCompleteInitTaskSuccess();
        }
    }

    @Override
    public void processResult(InitResult result) {
        mState.setAsyncInitTask(null);
        startOrCompleteInitTaskSuccess();
    }

    @Override
    public void setProgressMessageId(int msgId) {

    }

    public void startOrCompleteInitTaskSuccess() {
        // The fragment is displayed only when none is present, so resuming after it was shown does
        // not add a second one.
        if (findFragment() == null) {
            showProgress(false);

            displayFragment(SelectCityFragment.newInstance());
        }
    }

    public void forceCitySelection() {
        // The flag makes the toast appear at most once per state, however often this runs, and
        // only when there is no current city.
        if (!((SelectCityState)mState).mForceCitySelection && getCoreApplication().getCityRepository().getCurrentCity() == null) {
            ((SelectCityState)mState).mForceCitySelection = true;
            Toast.makeText(this, R.string.error_city_not_found, Toast.LENGTH_LONG).show();
        }
    }

    public void onSelectCityDone() {
        finish();
    }
}
