/*
 * Launch screen that waits for application init and then either opens the home screen or finds a
 * city for the user. When init reports no selected city, it uses the last known location or waits
 * for a location fix within a 2 second window. It then looks up the closest city, saves it through
 * SaveSelectedCityTask and opens SpotHomeActivity. mState is the AlarmSettings built in
 * onCreateState. Its durationMillis holds the time the search started, which sets both the timeout
 * and a minimum 400 ms before a result is acted on. All delayed work runs under DETECT_TASK_ID so
 * onPause and a found location can cancel it.
 */
package com.norvovio.android.spotcycle.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.norvovio.android.spotcycle.AlarmSettings;
import com.norvovio.android.spotcycle.InitResult;
import com.norvovio.android.spotcycle.R;
import com.norvovio.android.spotcycle.SpotApplication;
import com.norvovio.android.spotcycle.cities.SpotCitiesManager;
import com.norvovio.android.spotcycle.cities.ui.CityNotFoundDialogFragment;
import com.norvovio.android.spotcycle.cities.ui.SelectCityDialogFragment;
import com.norvovio.android.spotcycle.tasks.SaveSelectedCityTask;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.cities.model.CityHeader;
import com.norvovio.core.stations.ui.HomeActivity;
import com.norvovio.core.stations.ui.MapUiState;
import com.norvovio.core.ui.AlertDialogFragment;
import com.norvovio.core.ui.Destroyable;
import com.norvovio.core.ui.NewInstanceState;
import com.norvovio.core.ui.SafeFragmentTask;
import com.norvovio.core.ui.StartupActivity;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.UiHelper;
import com.norvovio.core.util.WLGeoUtils;

import org.androidannotations.api.UiThreadExecutor;

public class SpotStartupActivity extends StartupActivity
    implements SpotApplication.InitCallback, SaveSelectedCityTask.SaveCityCallback, Destroyable,
    WLGeoUtils.LocationCallback {

  private SpotApplication.AsyncInitTask pendingTask = null;
  private SaveSelectedCityTask cityLookupTask = null;
  WLGeoUtils geoUtils;
  private SpotCitiesManager citiesManager;

  @Override
  protected NewInstanceState onCreateState() {
    // The returned AlarmSettings becomes mState, which the rest of the class casts back to
    // AlarmSettings.
    return checkGooglePlayServices();
  }

  public static void start(Context context) {
    Intent i = new Intent(context, SpotStartupActivity.class);
    // NEW_TASK is set because callers such as SpotHomeActivity pass the application context, not
    // an activity.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(i);
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    CoreApplication application = (CoreApplication) getApplication();
    geoUtils = application.getGeoUtils();
    citiesManager = (SpotCitiesManager)application.getCityRepository();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Removing the callback and cancelling the detect tasks stops a timeout or delayed city result
    // from firing while paused.
    geoUtils.removeLocationCallback(this);
    UiThreadExecutor.cancelAll(DETECT_TASK_ID);
  }

  @Override
  public boolean isLaunchDeferred() {
    boolean showTos = false;
    // Launch is deferred only while the application still has a launch init task. This activity
    // then registers for its result, and processResult picks up from there.
    pendingTask = ((SpotApplication) getApplication()).getLaunchInitTask();
    if( null != pendingTask) {
      pendingTask.registerCallback(this);
      showTos = true;
    }

    return showTos;
  }

  @Override
  public void processResult(InitResult result) {
    pendingTask = null;

    if (result.isFatalError()) {
      UiHelper.showAlertDialog(this,
          "", getString(R.string.error_starting_application),
          AlertDialogFragment.DismissAction.FinishActivity, 0);
    } else if (result.isNoCitiesAvailable()) {
      UiHelper.showAlertDialog(this,
          "", getString(result.getErrorCode()),
          AlertDialogFragment.DismissAction.FinishActivity, 0);
    } else if (result.isNoCitySelected()) {
      // No saved city: automatic detection by location starts.
      onGooglePlayServicesChecked();
    } else if (result.isUserCityRemoved()) {
      CityNotFoundDialogFragment.showDialog(getSupportFragmentManager());
    } else {
      openHomeActivity(this);
    }
  }

  @Override
  public void setProgressMessageId(int i) {

  }

  public void startChecks() {
    SelectCityDialogFragment.showDialog(getSupportFragmentManager());
  }

  /**
   * The missing-city error has been read: the city picker opens again, as in startChecks.
   */
  public void onCityNotFoundDialogDismissed() {
    startChecks();
  }

  public void startCityLookup(String cityKey) {
    SpotApplication application = (SpotApplication) getApplication();
    cityLookupTask = new SaveSelectedCityTask(application, this, cityKey);
    cityLookupTask.execute();
  }

  @Override
  public void processCitySaveResult(boolean success, boolean cityNotFound) {
    cityLookupTask = null;

    UiHelper.dismissProgressDialog(this);

    if (success) {
      // A new launch init task may exist after saving, in which case its result goes through
      // processResult again. Otherwise the home screen opens at once and this activity closes.
      pendingTask = ((SpotApplication) getApplication()).getLaunchInitTask();
      if (null != pendingTask) {
        pendingTask.registerCallback(this);
      } else {
        UiHelper.startActivityNewTask(this, SpotHomeActivity.class);
        finish();
      }
    } else if (cityNotFound) {
      CityNotFoundDialogFragment.showDialog(getSupportFragmentManager());
    } else {
      UiHelper.showAlertDialog(this,
          "",
          getString(R.string.CITY_SELECTION_MSG_USER_SELECT_CITY_FAILED),
          AlertDialogFragment.DismissAction.FinishActivity,
          0);
    }
  }

  protected AlarmSettings checkGooglePlayServices() {
    return new AlarmSettings();
  }

  private void onGooglePlayServicesChecked() {
    // A known last location skips the wait and goes straight to the closest-city lookup.
    if (null != geoUtils.getLastLocation()) {
      Logger.logInfo("StartupActivity", "Location is not null, detecting closest city.");
      showTermsDialog();
    } else {
      Logger.logInfo("StartupActivity", "Searching for location ... Starting timer.");
      // The start time is stamped only when still 0, so a repeated call keeps the original window
      // and does not restart it.
      if (0 == ((AlarmSettings) mState).durationMillis) {
        ((AlarmSettings) mState).durationMillis = System.currentTimeMillis();
      }

      // The timeout fires after the remaining part of the 2 second window. A location arriving
      // first calls showTermsDialog, which cancels it.
      UiThreadExecutor.runTask(DETECT_TASK_ID, new TimeoutTask(this), checkTermsOfUse());
      geoUtils.addLocationCallback((WLGeoUtils.LocationCallback) this);
    }
  }

  // Remaining time of the location search, between 0 and 2 seconds.
  private long checkTermsOfUse() {
    // Example: if the search began 500 ms ago, 2000 - 500 = 1500 ms remain; after 2500 ms the raw
    // value is -500 and is clamped to 0.
    return CoreUtils.clamp(0L,
        2000L,
        2000L - (System.currentTimeMillis() - ((AlarmSettings) mState).durationMillis));
  }

  private void showTermsDialog() {
    // Cancelling the timeout and removing the location callback first makes this lookup run once
    // per search, whether it was reached by a location or directly.
    UiThreadExecutor.cancelAll(DETECT_TASK_ID);
    geoUtils.removeLocationCallback(this);

    int maxDistance = getResources().getInteger(R.integer.auto_city_detect_max_distance);
    // The closest city within the integer resource distance is passed on, or null when none
    // qualifies; null leads to the manual picker.
    resolveCity(citiesManager.findClosestCity(geoUtils, maxDistance));
  }

  private void onTermsOfUseChecked() {
    Logger.logInfo("StartupActivity", "Searching for location, time is up.");
    // No location arrived in time, so null makes onCityResolved open the city picker.
    resolveCity((CityHeader) null);
  }

  private static void onCityResolved(SpotStartupActivity activity, CityHeader header) {
    if (null != header) {
      Logger.logInfo("StartupActivity", "Found city! : " + header.getName());
      // The map state is set busy before the save task starts.
      MapUiState.getInstance(activity).setBusy(true);
      activity.startCityLookup(header.getId());
    } else {
      Logger.logInfo("StartupActivity", "Did not find city");
      ((AlarmSettings) activity.mState).notificationsEnabled = true;
      SelectCityDialogFragment.showDialog(activity.getSupportFragmentManager());
    }

  }

  /**
   * When durationMillis was never stamped and is still 0, the elapsed time is the whole clock
   * value, so the delay is 0 and the city is handled immediately.
   */
  public void resolveCity(CityHeader header) {
    geoUtils.removeLocationCallback(this);
    ((AlarmSettings) this.mState).notificationsEnabled = true;
    // The result is held back until at least TIMEOUT_MS after the search began. Example: 150 ms
    // elapsed gives a 250 ms delay, while 600 ms elapsed gives 0 and the city is handled at once.
    long delay = Math.max(0L, TIMEOUT_MS - (System.currentTimeMillis() - ((AlarmSettings) mState).durationMillis));
    if (delay > 0L) {
      UiThreadExecutor.runTask(DETECT_TASK_ID,
          new SpotStartupActivity.CityFoundTask(this, header), delay);
    } else {
      onCityResolved(this, header);
    }
  }

  @Override
  public void onLocation(Location location) {
    showTermsDialog();
  }

  /**
   * Static, so it holds no implicit activity reference. The activity is handed to onRun.
   */
  private static class TimeoutTask extends SafeFragmentTask<SpotStartupActivity> {
    public TimeoutTask(SpotStartupActivity activity) {
      super(activity);
    }

    @Override
    protected void onRun(SpotStartupActivity activity) {
      activity.onTermsOfUseChecked();
    }
  }

  /**
   * The header is kept in the task so the delayed call gets the same result that resolveCity saw.
   */
  private static class CityFoundTask extends SafeFragmentTask<SpotStartupActivity> {

    public CityFoundTask(SpotStartupActivity activity, CityHeader header) {
      super(activity);
      this.header = header;
    }

    @Override
    protected void onRun(SpotStartupActivity activity) {
      onCityResolved(activity, this.header);
    }

    CityHeader header;
  }

  /**
   * Minimum time in ms between the start of the location search and acting on its result.
   */
  private static int TIMEOUT_MS = 400;
  private static String DETECT_TASK_ID = "AUTO_CITY_DETECT_TASK_ID";
}
