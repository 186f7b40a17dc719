/*
 * Combines the standard station marker artwork with a pie-slice availability gauge instead of the
 * classic arc ring.
 */
package com.norvovio.android.spotcycle.preferences.editors;

import android.content.Context;

import com.norvovio.android.spotcycle.R;
import com.norvovio.android.spotcycle.preferences.pie.PieChartSlice;

public class StationPinRenderer extends BasePinRenderer {
    public StationPinRenderer(Context context) {
        super(context, R.drawable.ic_pin_station_marker, new PieChartSlice());
    }
}
