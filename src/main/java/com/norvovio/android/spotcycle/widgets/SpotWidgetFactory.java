/*
 * Creates the map marker style from the stored pin style, with the icon width and height also read
 * from SpotPreferences. The pin style values 0, 1 and 2 each pick a specific renderer, and any
 * other value uses the default MapPinRendererImpl.
 */
package com.norvovio.android.spotcycle.widgets;

import android.content.Context;

import com.norvovio.android.spotcycle.SpotPreferences;
import com.norvovio.android.spotcycle.preferences.editors.ClassicPinRenderer;
import com.norvovio.android.spotcycle.preferences.editors.RoundPinRenderer;
import com.norvovio.android.spotcycle.preferences.editors.StationPinRenderer;
import com.norvovio.core.widgets.MapPinRendererImpl;
import com.norvovio.core.widgets.MarkerIconCache;
import com.norvovio.core.widgets.MarkerStyle;

public class SpotWidgetFactory extends MarkerIconCache {
    public SpotWidgetFactory(Context context) {
        super(context);
    }

    @Override
    public int getIconWidth() {
        // Width and height are read from SpotPreferences at call time rather than kept in a field.
        return SpotPreferences.getColor(1);
    }

    @Override
    public int getIconHeight() {
        return SpotPreferences.getColor(2);
    }

    @Override
    protected MarkerStyle createIcon() {
        int pinMask = SpotPreferences.getPinStyle();
        if (pinMask == 0) {
            return new RoundPinRenderer(context);
        } else if (pinMask == 1) {
            return new StationPinRenderer(context);
        } else if (pinMask == 2) {
            return new ClassicPinRenderer(context);
        } else {
            // Any pin style other than 0, 1 or 2, including negative values, falls through to the
            // default renderer.
            return new MapPinRendererImpl(context);
        }
    }
}
