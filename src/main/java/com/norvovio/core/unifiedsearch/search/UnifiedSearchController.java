/*
 * Provides a single, lazily created controller bound to the application context. While the
 * controller is constructed, the view-change notifier is cleared and then put back. Its init_ step
 * wires in the UI state holder and, when the context is a CoreApplication, the app reference.
 */
package com.norvovio.core.unifiedsearch.search;

import android.content.Context;
import android.util.Log;

import com.norvovio.core.CoreApplication;
import com.norvovio.core.unifiedsearch.ui.UnifiedSearchStateHolder;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UnifiedSearchController extends SearchController {
    private Context context;

    public static UnifiedSearchController getInstance(Context context) {
        if (instance_ == null) {
            // The caller's notifier is saved so it can be restored once construction is done.
            OnViewChangedNotifier previousScope = OnViewChangedNotifier.replaceNotifier((OnViewChangedNotifier) null);
            // Only the application context is kept, so the singleton does not hold on to an
            // Activity.
            instance_ = new UnifiedSearchController(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousScope);
        }
        return instance_;
    }

    private UnifiedSearchController(Context context) {
        super();
        this.context = context;
    }

    private static UnifiedSearchController instance_;

    private void init_() {
        resultSink = UnifiedSearchStateHolder.getInstance(context);
        // If the application context is not a CoreApplication, app stays null, and every request
        // carries a null app.
        if (context instanceof CoreApplication) {
            app = (CoreApplication) context;
        } else {
            Log.w("UnifiedSearchController_", "Due to Context class " + context.getClass().getSimpleName() + ", the @RootContext CoreApplication won't be populated");
        }
    }
}
