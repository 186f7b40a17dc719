/*
 * Immutable pair of a text identifier string and a bitmap for one map legend entry.
 */
package com.norvovio.core.preferences.data;

import android.graphics.Bitmap;

public class MapLegendPoiItem {
    public final String mTextId;
    public final Bitmap mImgId;

    public MapLegendPoiItem(String txtId, Bitmap imgId) {
        mTextId = txtId;
        mImgId = imgId;
    }
}
