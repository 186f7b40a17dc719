/*
 * Configures the base renderer with the standard station marker artwork and an arc-shaped
 * availability ring.
 */
package com.norvovio.android.spotcycle.preferences.editors;

import android.content.Context;

import com.norvovio.android.spotcycle.R;
import com.norvovio.core.ui.shape.ArcProgressShape;

public class ClassicPinRenderer extends BasePinRenderer {
    public ClassicPinRenderer(Context context) {
        super(context, R.drawable.ic_pin_station_marker, new ArcProgressShape());
    }
}
