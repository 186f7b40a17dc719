/*
 * Lets the user pick a city from an expandable country list shown in a modal dialog, and hands the
 * chosen city's id to the hosting activity. The list comes from the city manager and is rebuilt
 * whenever the city watcher reports an index change, but only while the fragment is resumed. The
 * adapter is made in onCreateDialog, so it already exists when onResume first syncs the list.
 * Cancelling the dialog finishes the hosting activity, while picking a city dismisses only the
 * dialog.
 */
package com.norvovio.android.spotcycle.cities.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.norvovio.android.spotcycle.R;
import com.norvovio.android.spotcycle.cities.SpotCitiesManager;
import com.norvovio.android.spotcycle.ui.SpotStartupActivity;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.cities.CityProvider;
import com.norvovio.core.cities.CityWatcher;
import com.norvovio.core.cities.model.CityHeader;
import com.norvovio.core.ui.BaseUiFragment;
import com.norvovio.core.ui.DialogStyles;
import com.norvovio.core.util.OnChangeListener;

/**
 * Registered with the city watcher as an OnChangeListener of CityProvider, so onChange refreshes
 * the list.
 */
public class SelectCityDialogFragment extends BaseUiFragment implements ExpandableListView.OnChildClickListener, OnChangeListener<CityProvider> {

    /**
     * Tag used both to find an older instance and to show the new one, so at most one dialog with
     * this tag is added by showDialog.
     */
    public static final String FRAGMENT_TAG = "selectCityDialogFrg";

    private CityWatcher mCitiesListenerSupport;
    private SpotCitiesManager mCityManager;

    private CityListAdapter mAdapter;

    /**
     * The old dialog is removed and the new one is shown in the same transaction, so a second call
     * replaces the first dialog instead of stacking on top of it.
     */
    public static void showDialog(FragmentManager fragmentManager) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        SelectCityDialogFragment prev = (SelectCityDialogFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (prev != null) {
            transaction.remove(prev);
        }
        // The underscore subclass is the instance that is shown.
        new SelectCityDialogFragment_().show(transaction, FRAGMENT_TAG);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        final Activity activity = getActivity();
        // cancelling the city selection closes the hosting activity
        activity.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application's city repository must be a SpotCitiesManager or this cast throws.
        mCityManager = (SpotCitiesManager) ((CoreApplication) getActivity().getApplication()).getCityRepository();
        // The watcher is bound to the same manager that later supplies the country list.
        mCitiesListenerSupport = new CityWatcher(mCityManager);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The application context is used so the adapter holds no reference to the activity.
        mAdapter = new CityListAdapter(getActivity().getApplicationContext());

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), DialogStyles.defaultStyle.getThemeResId());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams")// it does not make sense to pass root here because the dialog builder sets the view
                View dialogView = inflater.inflate(R.layout.select_city_fragment, null);

        ExpandableListView lvCities = (ExpandableListView) dialogView.findViewById(R.id.cities_list);

        builder.setView(dialogView)
                .setTitle(R.string.CITY_SELECTION_VIEW_TITLE);

        // Single choice mode lets the list mark only one city row at a time.
        lvCities.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvCities.setAdapter(mAdapter);
        lvCities.setOnChildClickListener(this);

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is set here and cleared in onPause, so refreshes happen only while the
        // dialog is in front.
        mCitiesListenerSupport.setCitiesIndexListener(this);
        // Syncs at once to catch index changes that happened while the listener was cleared.
        syncCountryList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Casting null gives the argument an explicit parameter type for the call.
        mCitiesListenerSupport.setCitiesIndexListener((OnChangeListener<CityProvider>) null);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        mAdapter.getGroup(groupPosition);
        // Children of the adapter are CityHeader objects; their ids identify cities.
        CityHeader child = (CityHeader) mAdapter.getChild(groupPosition, childPosition);
        ((SpotStartupActivity) getActivity()).startCityLookup(child.getId());

        // Dismissing does not cancel, so onCancel does not run and the activity stays open.
        dismiss();
        return false;
    }

    private void syncCountryList() {
        // Passes null where SelectCityFragment passes the current city, so no city is given to the
        // adapter as current.
        mAdapter.updateData(mCityManager.createCountryList(), null);
    }

    @Override
    public void onChange(CityProvider cityProvider) {
        syncCountryList();
    }
}
