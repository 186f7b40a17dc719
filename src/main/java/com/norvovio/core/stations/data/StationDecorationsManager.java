/*
 * Cached JSON resource that reads a JSON list of strings from a URL held in app resources and
 * exposes it as a set of decorated-station strings. The base class does the loading and caching;
 * this class supplies the type, the context, the prefs name, the URL and the conversion.
 */
package com.norvovio.core.stations.data;

import android.content.Context;

import com.norvovio.core.R;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.cache.CachedJsonResource;
import com.norvovio.core.util.OnChangeListener;
import com.google.gson.reflect.TypeToken;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StationDecorationsManager extends CachedJsonResource<List<String>, Set<String>> {
    CoreApplication mApp;

    public static StationDecorationsManager getInstance(Context context) {
        return StationDecorationsManager_.getInstance_(context);
    }

    public StationDecorationsManager() {
        // The anonymous TypeToken subclass keeps the List<String> generic type at runtime for the
        // JSON parser.
        super(new TypeToken<List<String>>() {}.getType());
    }

    public void setStationDecorationsChangeListener(
            OnChangeListener<StationDecorationsManager> listener) {
        setOnChangeListener(listener);
    }

    public Set<String> getDecoratedStations() {
        return getValue();
    }

    @Override
    protected Context getApplicationContext() {
        return mApp;
    }

    @Override
    protected String getPrefs() {
        return "station-decorations";
    }

    @Override
    protected String getUrl() {
        return mApp.getString(R.string.scheme_station_decorations_url);
    }

    @Override
    protected Set<String> transform(List<String> v) {
        // Duplicates collapse, so ["a","b","a"] becomes {a, b}.
        return new HashSet<>(v);
    }
}
