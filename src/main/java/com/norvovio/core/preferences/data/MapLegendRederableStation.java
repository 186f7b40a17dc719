/*
 * Immutable holder for one map legend entry: a station, the pin options used to render it, and an
 * integer message id.
 */
package com.norvovio.core.preferences.data;

import com.norvovio.core.stations.data.Station;
import com.norvovio.core.widgets.MarkerStyle;

public class MapLegendRederableStation {
    public final Station mStation;
    public final MarkerStyle.PinOptions mRenderArgs;
    public final int mMsgId;

    public MapLegendRederableStation(Station station, MarkerStyle.PinOptions renderArgs, int msgId) {
        mStation = station;
        mRenderArgs = renderArgs;
        mMsgId = msgId;
    }
}
