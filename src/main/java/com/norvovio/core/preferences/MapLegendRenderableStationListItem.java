/*
 * Legend row showing a station marker icon and a label. setItem renders the marker from the
 * application's normal-icon style using the item's station and render arguments. It then positions
 * the marker with an image matrix so the marker's anchor sits at the centre of the item. The
 * two-argument overload shows a ready bitmap without that positioning. icon and label are bound by
 * MapLegendRenderableStationListItem_ after inflation.
 */
package com.norvovio.core.preferences;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvovio.core.R;
import com.norvovio.core.preferences.data.MapLegendRederableStation;
import com.norvovio.core.ui.view2.ItemView;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.widgets.MarkerStyle;

public class MapLegendRenderableStationListItem extends LinearLayout implements ItemView<MapLegendRederableStation> {

	ImageView icon;
	
	TextView label;
	
	public MapLegendRenderableStationListItem(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setItem(final MapLegendRederableStation item) {
		final MarkerStyle.MarkerIcon markerIcon = CoreUtils.getCoreApplication(getContext()).getWidgetsConfig()
				.getNormalIcon().createMarker(item.mStation, item.mRenderArgs);
		final Bitmap originalBmp = markerIcon.getIcon();
		final Bitmap bmp = Bitmap.createBitmap(originalBmp);
		
		// center the marker's anchor inside the legend item
		final Matrix matrix = new Matrix();
		float itemSize = getResources().getDimension(R.dimen.map_legend_item_size);
		// getAnchorX is multiplied by the width, so it is a fraction of the bitmap. The anchor
		// lands on the horizontal centre while the bitmap is centred vertically: an item of 48 and
		// a 40x30 bitmap with anchor 0.5 give a shift of (24-20, 24-15) = (4, 9).
		matrix.setTranslate(itemSize / 2 - (markerIcon.getAnchorX() * bmp.getWidth()), itemSize / 2 - (bmp.getHeight() / 2f));
		
		icon.setImageBitmap(bmp);
		icon.setImageMatrix(matrix);
		
		label.setText(item.mMsgId);
	}

	/**
	 * Uses the bitmap as given, with no marker rendering and no matrix.
	 */
	public void setItem(int msgId, Bitmap bitmap){
		icon.setImageBitmap(bitmap);
		label.setText(msgId);
	}
}
