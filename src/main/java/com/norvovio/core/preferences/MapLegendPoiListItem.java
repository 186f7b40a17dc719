/*
 * List row for a point-of-interest legend entry, showing an image and a label taken from a
 * MapLegendPoiItem.
 */
package com.norvovio.core.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvovio.core.preferences.data.MapLegendPoiItem;
import com.norvovio.core.ui.view2.ItemView;

public class MapLegendPoiListItem extends LinearLayout implements ItemView<MapLegendPoiItem> {

	/**
	 * These fields are package-visible and null after construction; MapLegendPoiListItem_ assigns
	 * them once inflation finishes, so setItem must not run before then.
	 */
	ImageView icon;
	
	TextView label;

	public MapLegendPoiListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setItem(MapLegendPoiItem item) {
		icon.setImageBitmap(item.mImgId);
		label.setText(item.mTextId);
	}

}
