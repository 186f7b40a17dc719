/*
 * Builds a list preference for the station refresh interval from two parallel static arrays:
 * string resources for the labels, and the matching millisecond values as strings, where -1 means
 * manual refresh. Both constructors fill in the entries, a fixed key and a default of 60000 ms
 * from these arrays. A static lookup maps a stored interval back to its label resource.
 */
package com.norvovio.core.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.norvovio.core.R;

import java.util.Arrays;
import java.util.List;

public class StationRefreshRatePreference extends ListPreference {
    
    /**
     * Must stay index-aligned with refreshRateValues, because the label at position i names the
     * value at position i.
     */
    private static final int[] refreshRateLabelIds = { 
        R.string.prefs_stations_refresh_rate_30_sec, 
        R.string.prefs_stations_refresh_rate_60_sec, 
        R.string.prefs_stations_refresh_rate_120_sec, 
        R.string.prefs_stations_refresh_rate_manual 
    };
    
    private static final String[] refreshRateValues = {
        Integer.toString(30000),
        Integer.toString(60000),
        Integer.toString(120000),
        Integer.toString(-1) // no auto-refresh
    };
    
    /**
     * Matches by string form, so an interval that is not in the list falls back to the label of
     * defValue. For example, interval 45000 with default 60000 gives the 60 sec label, and when
     * neither value matches the result is 0.
     */
    public static int findLabelResId(int interval, int defValue) {
        
        final String intervalStr = Integer.toString(interval);
        final String defValStr = Integer.toString(defValue);
        
        List<String> l = Arrays.asList(refreshRateValues);
        int pos = l.indexOf(intervalStr);
        int posDef = l.indexOf(defValStr);
        
        pos = pos >= 0 ? pos : posDef;
        
        return pos >= 0 ? refreshRateLabelIds[pos] : 0;
    }
    
    public StationRefreshRatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        initEntries();
    }

    public StationRefreshRatePreference(Context context) {
        super(context);
        
        initEntries();
    }

    private void initEntries() {
        
        Context context = getContext();
        // Sized from the label array, so the entries array lines up with refreshRateValues only
        // while both arrays have the same length.
        String entries[] = new String[refreshRateLabelIds.length];
        for (int i = 0; i < refreshRateLabelIds.length; i++) {
            entries[i] = context.getString(refreshRateLabelIds[i]);
        }
        
        setKey("STATIONS_REFRESH_INTERVAL_TEST");
        setEntries(entries);
        setEntryValues(refreshRateValues);
        setDefaultValue(Integer.toString(60000));
    }
}
