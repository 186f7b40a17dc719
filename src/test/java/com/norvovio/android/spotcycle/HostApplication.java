package com.norvovio.android.spotcycle;

/**
 * Host part: the app's own SpotApplication, started under Robolectric (robolectric.properties) after
 * the app's singletons of an earlier test in the same run are dropped, as a new process would have
 * none.
 */
public class HostApplication extends SpotApplication {
    @Override
    public void onCreate() {
        Host.resetSingletons();
        super.onCreate();
    }
}
