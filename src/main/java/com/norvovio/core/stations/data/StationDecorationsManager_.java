/*
 * Process-wide singleton subclass that builds the manager from the application context and fills
 * mApp before first use. getInstance_ creates the instance only on its first call; later calls
 * return that instance and ignore their context.
 */
package com.norvovio.core.stations.data;

import android.content.Context;
import android.util.Log;

import com.norvovio.core.CoreApplication;
import com.norvovio.core.util.OnChangeListener;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class StationDecorationsManager_ extends StationDecorationsManager {
    private Context context_;
    private static StationDecorationsManager_ instance_;

    private StationDecorationsManager_(Context context) {
        context_ = context;
    }

    public static StationDecorationsManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // Clears the view-change notifier during construction and restores the previous one
            // afterwards, so the new instance joins no caller's scope.
            OnViewChangedNotifier previousScope = OnViewChangedNotifier.replaceNotifier((OnViewChangedNotifier) null);
            instance_ = new StationDecorationsManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousScope);
        }
        return instance_;
    }

    private void init_() {
        // mApp stays null when the application context is not a CoreApplication; in that case only
        // a warning is logged.
        if (context_ instanceof CoreApplication) {
            mApp = ((CoreApplication) context_);
        } else {
            Log.w("StationDecorationsManager_", "Due to Context class " + context_.getClass().getSimpleName() + ", the @RootContext CoreApplication won't be populated");
        }
    }

    @Override
    public void setStationDecorationsChangeListener(final OnChangeListener<StationDecorationsManager> listener) {
        BackgroundExecutor.checkUiThread();
        super.setStationDecorationsChangeListener(listener);
    }
}
