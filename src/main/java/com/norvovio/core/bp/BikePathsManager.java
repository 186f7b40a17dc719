/*
 * Lazily builds one application-wide bike path manager from the application context. It fills the
 * app reference when that context is a CoreApplication, then runs the base class setUp.
 */
package com.norvovio.core.bp;

import android.content.Context;
import android.util.Log;

import com.norvovio.core.CoreApplication;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BikePathsManager extends BikePathsManagerBase {
    private static BikePathsManager instance;
    private Context context;

    private BikePathsManager(Context context) {
        this.context = context;
    }
    public static BikePathsManager getInstance(android.content.Context context) {
        if (instance == null) {
            // The view-change notifier is set to null while the instance is built, and the
            // previous notifier is restored afterwards.
            final OnViewChangedNotifier oldScope = OnViewChangedNotifier.replaceNotifier((OnViewChangedNotifier) null);
            instance = new BikePathsManager(context.getApplicationContext());
            instance.init();
            OnViewChangedNotifier.replaceNotifier(oldScope);
        }

        return instance;
    }

    private void init() {
        if (context instanceof CoreApplication) {
            app = ((CoreApplication)context);
        } else {
            Log.w("BikePathsManager_", "Due to Context class " + context.getClass().getSimpleName() + ", the @RootContext CoreApplication won't be populated");
        }
        setUp();
    }
}
