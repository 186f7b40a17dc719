/*
 * Home screen that watches city changes while in the foreground and waits on a pending app init
 * task. On resume it first requires Google Play Services; without them it finishes and sends the
 * user back to the startup activity. It then attaches the city listener, asks the repository to
 * check city data and registers for the init task that is still running. Its state object,
 * ColorDialogState, holds that task between calls until processResult clears it.
 */
package com.norvovio.android.spotcycle.ui;

import android.os.Bundle;

import com.norvovio.android.spotcycle.InitResult;
import com.norvovio.android.spotcycle.SpotApplication;
import com.norvovio.android.spotcycle.cities.ui.SelectCityActivity;
import com.norvovio.core.cities.CityProvider;
import com.norvovio.core.cities.CityWatcher;
import com.norvovio.core.cities.model.City;
import com.norvovio.core.stations.ui.HomeActivity;
import com.norvovio.core.stations.ui.StationListItem;
import com.norvovio.core.ui.NewInstanceState;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.Logger;
import com.norvovio.android.spotcycle.preferences.color.PinAppearanceHelper;

public class SpotHomeActivity extends HomeActivity<SpotHomeActivity.ColorDialogState>
    implements SpotApplication.InitCallback, CityProvider.CityListener {
  private static String TAG = "SpotHomeActivity";
  private CityWatcher citiesManager;

  @Override
  protected ColorDialogState onCreateState() {
    // The state object comes from initDrawer, so a subclass can supply its own ColorDialogState.
    return initDrawer();
  }

  protected ColorDialogState initDrawer() {
    return new ColorDialogState();
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    citiesManager = new CityWatcher(getCoreApplication().getCityRepository());
  }

  @Override
  protected void onResume() {
    super.onResume();

    Logger.logDebug(TAG, "checkGooglePlayServices");
    // Check if Google Play Services is available.
    if (!CoreUtils.checkPlayServices(this, false)) {
      finish();
      SpotStartupActivity.start(getApplicationContext());
    }

    // The listener is attached in onResume and detached in onPause, so city callbacks arrive only
    // while the screen is in the foreground.
    citiesManager.setListener(this);

    getCoreApplication().getCityRepository().checkIfCityDataNeedsUpdating();
    initDrawerFragment();
  }

  @Override
  protected void onPause() {
    super.onPause();
    citiesManager.setListener((CityProvider.CityListener) null);
  }

  private void initDrawerFragment() {
    // The task saved in the state wins over the application's restart init task, and nothing is
    // registered when both are null.
    SpotApplication.AsyncInitTask pendingTask = CoreUtils.firstNonNull(((ColorDialogState)mState).getTask(),
        SpotApplication.getInstance(this).getRestartInitTask());
    if (null != pendingTask) {
      pendingTask.registerCallback(this);
    }
  }

  @Override
  public void processResult(InitResult result) {
    // Clearing the stored task means a later resume registers only for a restart task, if the
    // application has one.
    if (null != mState) {
      ((ColorDialogState)mState).setTask(null);
    }
  }

  @Override
  public void setProgressMessageId(int i) {

  }

  @Override
  public void onCityChanged(City city) {
    Logger.logInfo(TAG, "City changed");
  }

  @Override
  public void onCityNotFound(String s) {
    Logger.logInfo(TAG, "City not found");
    // A missing city sends the user to the city picker; the other two callbacks only log.
    SelectCityActivity.start(this);
  }

  @Override
  public void onCitiesIndexChanged() {
    Logger.logInfo(TAG, "City index changed");
  }

  /**
   * Per-screen state; the init task and appearance helper are kept here through the accessors
   * below.
   */
  public static class ColorDialogState extends StationListItem {
    public PinAppearanceHelper helper;
    public boolean configChanged;
    public int colorPosition;
    public int shadePosition;
    public boolean settingsVisible;

    private SpotApplication.AsyncInitTask task;

    public SpotApplication.AsyncInitTask getTask() {
      return task;
    }

    public void setTask(SpotApplication.AsyncInitTask task) {
      this.task = task;
    }

    public PinAppearanceHelper getPinAppearanceHelper() {
      return colors;
    }

    public void setPinAppearanceHelper(PinAppearanceHelper colors) {
      this.colors = colors;
    }

    private PinAppearanceHelper colors;
  }
}
