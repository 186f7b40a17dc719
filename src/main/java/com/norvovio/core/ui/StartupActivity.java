/*
 * Splash-screen activity that runs a chain of startup checks on each resume: Google Play services,
 * then acceptance of the terms of use, then location permissions. When all pass, it posts a
 * delayed task that opens HomeActivity and finishes this activity. Each step calls the next when
 * it passes. A step that must wait for the user stops the chain, which picks up again from
 * onTermsResult or from a later resume. Flags on mState stop a step from running twice while it is
 * pending, and mState is kept across configuration changes.
 */
package com.norvovio.core.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.norvovio.core.R;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.stations.ui.HomeActivity;
import com.norvovio.core.stations.ui.MapUiState;
import com.norvovio.core.util.Analytics;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.PrefsStore;
import com.norvovio.core.util.WeakRunnable;

import java.util.Arrays;

public abstract class StartupActivity<S extends FlaggedState> extends AbstractActivity<S>
        implements DialogInterface.OnCancelListener, TermsDialogFragment.TermsCallback {

    private static final String LOG_TAG = "StartupActivity";

    private static final int LOCATION_PERMISSIONS_REQUEST_ID = 100;

    private static final String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"};

    protected MapUiState stationHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is set, so this and the fullscreen
        // flag come before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        stationHelper = MapUiState.getInstance(this);
    }

    @Override
    protected void onCreateContentView() {
        setContentView(R.layout.splashscreen);

        Resources resources = getResources();

        int br = R.id.splashscreen_background_layout;
        View v = findViewById(br);
        v.setBackgroundColor(resources.getColor(R.color.splashscreen_background));
        ImageView img = (ImageView)findViewById(R.id.splashscreen_logo_img);
        Drawable icon = resources.getDrawable(R.drawable.scheme_logo);
        img.setImageDrawable(icon);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.logWarning(LOG_TAG, "onResume");
        // Runs on every resume, so the chain restarts after the permission dialog closes; the
        // mState flags keep steps that are still pending from repeating.
        startChecks();
    }

    private void startChecks() {

        checkGooglePlayServices();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Hands mState to the framework so it survives configuration changes together with the
        // step flags.
        return mState;
    }


    private void checkGooglePlayServices() {

        Logger.logWarning(LOG_TAG, "checkGooglePlayServices");
        // A failed check ends the chain for this resume, and the next resume tries again.
        if (CoreUtils.checkPlayServices(this, true)) {
            onGooglePlayServicesChecked();
        }
    }

    private void onGooglePlayServicesChecked() {

        Logger.logWarning(LOG_TAG, "googlePlayServicesChecked");
        checkTermsOfUse();
    }

    private void checkTermsOfUse() {

        // selected stays true from here until the terms are accepted, so a repeated resume neither
        // opens a second dialog nor skips past this step.
        if (!mState.selected ) {
            Logger.logWarning(LOG_TAG, "checkTermsOfUse");
            mState.selected = true;

            if (!PrefsStore.isTermsOfUseAccepted(this)) {
                showTermsDialog();
            } else {
                onTermsOfUseChecked();
            }
        }
    }

    private void showTermsDialog() {

        // The tag lookup stops a second dialog from being added. commit throws
        // IllegalStateException once the activity has saved its state, and that case is logged
        // rather than crashing.
        try {
            FragmentManager fm = getSupportFragmentManager();

            String tag = "termsDialogFrg";

            if (fm.findFragmentByTag(tag) == null) {
                TermsDialogFragment dlg = TermsDialogFragment.newInstance(false, 0);
                fm.beginTransaction().add(dlg, tag).addToBackStack((String)null).commit();
            }
        } catch (IllegalStateException e) {
            CoreUtils.logIllegalState("StartupActivity", e);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        finish();
    }

    @Override
    public void onTermsResult(boolean acceptedTerms) {

        // Acceptance is stored so later checks pass at once; declining ends the activity.
        if (acceptedTerms) {
            PrefsStore.acceptTermsOfUse(this);
            onTermsOfUseChecked();
        } else {
            finish();
        }
    }

    private void onTermsOfUseChecked() {

        Logger.logWarning(LOG_TAG, "termsOfUseChecked");
        // Clears the guard so a later resume runs the terms step again, where the stored
        // acceptance lets it pass straight away.
        mState.selected = false;

        checkLocationPermissions();
    }

    private void checkLocationPermissions() {

        // expanded is true while a permission request is outstanding, so resumes during the
        // request skip this step. enabled skips the permission check entirely once it has been
        // handled.
        if (!mState.expanded) {

            Logger.logWarning(LOG_TAG, "checkLocationPermissions");
            mState.expanded = true;
            if (!mState.enabled) {
                boolean hasPermissions = CoreUtils.hasAllPermissions(this, locationPermissions);
                Logger.logWarning(LOG_TAG, String.format(
                        "hasPermissions=%b %s", hasPermissions, Arrays.toString(locationPermissions)));
                if (!hasPermissions) {
                    // The chain stops here until onRequestPermissionsResult.
                    ActivityCompat.requestPermissions
                            (this, locationPermissions, LOCATION_PERMISSIONS_REQUEST_ID);
                    return;
                }
            }

            onLocationPermissionsChecked();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Logger.logWarning(LOG_TAG, "onRequestPermissionsResult");
        // The grant results are not inspected: any answer marks the permissions as handled, so the
        // next pass goes straight to launch. On M and above the activity is resumed after the
        // request and onResume restarts the chain; below M there is no such resume, so the chain
        // is restarted here.
        mState.expanded = false;
        mState.enabled = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startChecks();
        }
    }

    private void onLocationPermissionsChecked() {

        Logger.logWarning(LOG_TAG, "locationPermissionsChecked");
        mState.expanded  = false;
        mState.enabled = true;

        launchHomeActivity();
    }

    protected void launchHomeActivity() {

        // isLaunchDeferred lets subclasses hold back the launch. visible makes sure only one
        // launch task is ever posted, since several resumes can reach this point.
        if (!isLaunchDeferred() && !mState.visible) {
            Logger.logWarning(LOG_TAG, "launchHomeActivity");
            mState.visible = true;
            Handler handler = new Handler();
            WeakRunnable task = new LaunchHomeTask(this);
            // Posted on the current thread's looper, so the splash screen stays up for at least
            // 200 ms.
            handler.postDelayed(task, 200);
        }
    }

    public abstract boolean isLaunchDeferred();

    private static class LaunchHomeTask extends WeakRunnable {

        public LaunchHomeTask(StartupActivity activity) {
            super(activity);
        }

        @Override
        public void run(Object target) {
            // Casts the run target back to StartupActivity, then sets up app-specific parts before
            // opening home.
            startHome((StartupActivity)target);
        }

        public void startHome(StartupActivity activity) {

            activity.getCoreApplication().setupAppSpecifics();
            openHomeActivity(activity);
        }
    }


    /**
     * Static, so any activity can hand off to home the same way. The MapUiState set-up and the
     * analytics call happen before HomeActivity.start, and the calling activity is finished last.
     */
    public static void openHomeActivity(Activity activity) {

        // Make sure to request search
        MapUiState.getInstance(activity).setSearchPending(true);

        // If a location was selected, reselect it
        MapUiState.LocationData location = MapUiState.getInstance(activity).location;
        if (location != null) {
            MapUiState.getInstance(activity).setLocation(location.name, location.lat, location.lng);
        }

        // Send analytics
        Analytics.logAppStarted(((CoreApplication) activity.getApplication()).getCityRepository().getCurrentCityId());

        HomeActivity.start(activity);
        activity.finish();
    }


    // disables the back key
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Consuming back keeps the user on the splash screen; every other key gets the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
