/*
 * Singleton subclass that supplies PoiManager's dependencies and enforces its threading.
 * obtainInstance builds the single instance on the application context, injecting the search state
 * and CoreApplication before init runs. City callbacks are reposted to the main looper, so the
 * base class state is changed on the main thread. The public accessors check that they are called
 * on the UI thread before delegating.
 */
package com.norvovio.core.poi;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norvovio.core.CoreApplication;
import com.norvovio.core.cities.model.City;
import com.norvovio.core.poi.cache.PoiCache;
import com.norvovio.core.poi.cache.model.PoiType;
import com.norvovio.core.unifiedsearch.ui.UnifiedSearchStateHolder;
import com.norvovio.core.util.OnChangeListener;

import java.util.List;

public final class PoiManagerImpl
    extends PoiManager
{
    private static PoiManagerImpl instance;

    private Context appContext;
    /**
     * Bound to the main looper, so posted callbacks run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private PoiManagerImpl(Context context) {
        appContext = context;
    }

    /**
     * Built on the first call; later calls return the same instance whatever context they pass.
     */
    public static PoiManagerImpl obtainInstance(Context context) {
        if (instance == null) {
            // The current view-change notifier is swapped out for the duration of construction and
            // restored afterwards.
            org.androidannotations.api.view.OnViewChangedNotifier builder = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(null);
            // Holds the application context, since the instance lives as long as the process.
            instance = new PoiManagerImpl(context.getApplicationContext());
            instance.injectDependencies();
            org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(builder);
        }
        return instance;
    }

    private void injectDependencies() {
        unifiedSearchManager = UnifiedSearchStateHolder.getInstance(appContext);
        if (appContext instanceof CoreApplication) {
            app = (CoreApplication) appContext;
        } else {
            Log.w("PoiManager_", "Due to Context class " + appContext.getClass().getSimpleName() + ", the @RootContext CoreApplication won't be populated");
        }
        // Runs last, because init reads app and unifiedSearchManager.
        init();
    }

    @Override
    public void onCityChanged(final City city) {
        // Posted rather than run directly, so applyCity and the notifications run later on the
        // main thread, with the city captured as final.
        handler.post(new Runnable() {
            @Override
            public void run() {
                PoiManagerImpl.super.onCityChanged(city);
            }
        });
    }

    @Override
    public void onCitiesIndexChanged() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                PoiManagerImpl.super.onCitiesIndexChanged();
            }
        });
    }

    @Override
    public Bitmap getTypeIcon(final String typeId) {
        // Fails unless called on the UI thread. The other overrides below apply the same check
        // before delegating.
        org.androidannotations.api.BackgroundExecutor.checkUiThread();
        return super.getTypeIcon(typeId);
    }

    @Override
    public void addPoiListener(final OnChangeListener<PoiManager> listener, final int version) {
        org.androidannotations.api.BackgroundExecutor.checkUiThread();
        super.addPoiListener(listener, version);
    }

    @Override
    public List<PoiType> getPois() {
        org.androidannotations.api.BackgroundExecutor.checkUiThread();
        return super.getPois();
    }

    @Override
    public boolean isPoiFetching(final String typeId) {
        org.androidannotations.api.BackgroundExecutor.checkUiThread();
        return super.isPoiFetching(typeId);
    }

    @Override
    public PoiCache getPoiIndex() {
        org.androidannotations.api.BackgroundExecutor.checkUiThread();
        return super.getPoiIndex();
    }

    @Override
    public void setTypeSelected(final String typeId, final boolean selected) {
        org.androidannotations.api.BackgroundExecutor.checkUiThread();
        super.setTypeSelected(typeId, selected);
    }

    @Override
    public void addTypeListener(final OnChangeListener<PoiManager> listener, final int version) {
        org.androidannotations.api.BackgroundExecutor.checkUiThread();
        super.addTypeListener(listener, version);
    }

    @Override
    public void refresh() {
        org.androidannotations.api.BackgroundExecutor.checkUiThread();
        super.refresh();
    }
}
