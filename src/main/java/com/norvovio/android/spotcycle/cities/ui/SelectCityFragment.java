/*
 * Full-screen city picker that shows countries as groups and cities as children, and saves the
 * chosen city through an asynchronous task. The scroll position, the running save task and the
 * forced-selection flag live in a state object, so they outlast the fragment's callbacks. A click
 * on a different city shows a progress dialog and starts the task; processCitySaveResult then
 * either ends the selection or refreshes and alerts. City provider events and a "not found" case
 * rebuild the list while the fragment is resumed. When selection is forced, the home button is
 * hidden and the back key is reported as handled.
 */
package com.norvovio.android.spotcycle.cities.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.norvovio.android.spotcycle.R;
import com.norvovio.android.spotcycle.SpotApplication;
import com.norvovio.android.spotcycle.tasks.SaveSelectedCityTask;
import com.norvovio.android.spotcycle.cities.SpotCitiesManager;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.cities.CityProvider;
import com.norvovio.core.cities.CityWatcher;
import com.norvovio.core.cities.model.City;
import com.norvovio.core.cities.model.CityHeader;
import com.norvovio.core.ui.AbstractActivity;
import com.norvovio.core.ui.AlertDialogFragment;
import com.norvovio.core.ui.BackKeyListener;
import com.norvovio.core.ui.StateFragment;
import com.norvovio.core.util.Analytics;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.UiHelper;

/**
 * mState and mActivity come from StateFragment and are used throughout for persistent values and
 * host calls.
 */
public class SelectCityFragment extends StateFragment<SelectCityActivity, SelectCityState> implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupExpandListener, SaveSelectedCityTask.SaveCityCallback, CityProvider.CityListener, BackKeyListener {

    private CityListAdapter mAdapter;
    private SpotApplication mSpotApp;
    private SpotCitiesManager mCitiesMgr;
    private ExpandableListView mCitiesListView;
    private CityWatcher mCitiesListenerSupport;


    public static Fragment newInstance() {
        // Returns the underscore subclass so its view tracking is in place.
        return new SelectCityFragment_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSpotApp = (SpotApplication) getActivity().getApplication();
        mCitiesMgr = mSpotApp.getCitiesManager();
        mCitiesListenerSupport = new CityWatcher(mCitiesMgr);

        // only take the country of the current city if none is remembered yet, so the list
        // is positioned on the correct group
        City currentCity = mCitiesMgr.getCurrentCity();
        // The remembered country takes precedence: e.g. if the state already holds a country the
        // user expanded and the current city is in another country, the list still opens on the
        // remembered one.
        if (null != currentCity && null == mState.mCurrentCountry) {
            mState.mCurrentCountry = currentCity.getHeader().getCountry();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.select_city_fragment, container, false);

        mCitiesListView = (ExpandableListView) rootView.findViewById(R.id.cities_list);

        mCitiesListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Expanding a group records its country in the state, see onGroupExpand.
        mCitiesListView.setOnGroupExpandListener(this);

        // Setup the countries list
        mAdapter = new CityListAdapter(getContext());
        mCitiesListView.setAdapter(mAdapter);
        mCitiesListView.setOnChildClickListener(this);

        return rootView;
    }

    @Override
    protected void prepareOptionsMenu(Menu menu) {
        // With forced selection there is no up button, so the user cannot leave without choosing.
        mActivity.displayHomeAsUp(mState.mForceCitySelection ? AbstractActivity.HomeButtonMode.NONE : AbstractActivity.HomeButtonMode.UP);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events are received only between onResume and onPause.
        mCitiesListenerSupport.setListener(this);
        updateCitiesList();

        // A save task started earlier may still be running; reattaching lets its result reach this
        // fragment.
        if (null != mState.mAsyncSaveSelectedCityTask) {
            mState.mAsyncSaveSelectedCityTask.attachCallback(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mCitiesListenerSupport.setListener((CityProvider.CityListener) null);
        if (null != mState.mAsyncSaveSelectedCityTask) {
            // Detaching keeps the task from calling into a paused fragment; the task stays in the
            // state for the next onResume.
            mState.mAsyncSaveSelectedCityTask.detachCallback();
        }
    }

    @Override
    public void processCitySaveResult(boolean success, boolean needsToRefresh) {
        UiHelper.dismissProgressDialog(getActivity());
        // Cleared before branching so a later onResume does not reattach a finished task.
        mState.mAsyncSaveSelectedCityTask = null;
        if (success) {
            // city saved, finish the selection
            mActivity.onSelectCityDone();
        } else {
            if (needsToRefresh) {
                // A refresh also repositions the list, because updateCitiesList calls
                // positionOnCurrentCity.
                updateCitiesList();
            } else {
                // otherwise just position on the current country again
                positionOnCurrentCity();
            }

            // present alert to user
            UiHelper.showAlertDialog(getActivity(),
                    null,
                    getString(R.string.CITY_SELECTION_MSG_USER_SELECT_CITY_FAILED),
                    AlertDialogFragment.DismissAction.None,
                    0);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        mAdapter.getGroup(groupPosition);
        CityHeader child = (CityHeader) mAdapter.getChild(groupPosition, childPosition);

        City currentCity = ((CoreApplication) getActivity().getApplication()).getCityRepository().getCurrentCity();

        // only take action for cities that are different
        if (null == currentCity || !currentCity.getCityId().equals(child.getId())) {
            UiHelper.showProgressDialogSimple(getActivity(),
                    R.string.selected_city_title,
                    R.string.CITY_SELECTION_HUD_MSG_USER_CHANGING_CITY);

            // Missing ids are logged as empty strings, e.g. a first selection logs an empty source
            // id.
            Analytics.logCitySwitch(CoreUtils.emptyIfNull(null != currentCity ? currentCity.getCityId() : null),
                    CoreUtils.emptyIfNull(child.getId()));

            // Kept in the state so onResume and onPause can attach and detach its callback.
            mState.mAsyncSaveSelectedCityTask =
                    new SaveSelectedCityTask((CoreApplication) (getActivity().getApplication()), this, child.getId());
            mState.mAsyncSaveSelectedCityTask.execute();
        }

        // Returns false whether or not a save was started.
        return false;
    }

    private void updateCitiesList() {
        // update the list with the countries
        mAdapter.updateData(mCitiesMgr.createCountryList(), mCitiesMgr.getCurrentCity());

        // positioning can only be done once the list is populated
        positionOnCurrentCity();
    }

    private void positionOnCurrentCity() {
        // getGroupPosition is called even when the country is null; -1 means it was not found. For
        // example, a remembered country at group 2 expands group 2 and selects it, while an
        // unknown country leaves the list as it is.
        int position = mAdapter.getGroupPosition(mState.mCurrentCountry);
        if (null != mState.mCurrentCountry && position != -1) {
            mCitiesListView.expandGroup(position);
            mCitiesListView.setSelectedGroup(position);
        }
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        // Groups hold the country strings, so the last expanded group becomes the country that
        // positioning restores.
        mState.mCurrentCountry = (String) mAdapter.getGroup(groupPosition);
    }

    @Override
    public boolean onBackKeyPressed() {
        // returns true while city selection is forced
        return mState.mForceCitySelection;
    }

    @Override
    public void onCityChanged(City city) {
        // city changed, update the city list with the current city name index
        updateCitiesList();
    }

    @Override
    public void onCityNotFound(String cityId) {
        // force city selection
        mActivity.forceCitySelection();
        // invalidate the options menu to effectively make the back button not visible
        mActivity.invalidateOptionsMenu();
        // city not found, update the city list
        updateCitiesList();
    }

    @Override
    public void onCitiesIndexChanged() {
        // cities index changed, update the city list
        updateCitiesList();
    }

}
