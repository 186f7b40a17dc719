/*
 * Lazily builds the one shared MapUiState, keeps the application context, and returns that same
 * object on every later call.
 */
package com.norvovio.core.stations.ui;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MapUiStateSingleton extends MapUiState {

    private static MapUiStateSingleton instance;

    private Context appContext;

    private MapUiStateSingleton(Context context) {
        appContext = context;
    }

    public static MapUiStateSingleton createInstance(Context context) {
        if (instance == null) {
            // The current notifier is swapped for null during construction and restored
            // afterwards, so construction runs with no notifier installed.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Storing the application context keeps the long-lived instance from holding an
            // activity.
            instance = new MapUiStateSingleton(context.getApplicationContext());
            instance.init();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private void init() {
    }

}
