/*
 * Binds each POI type to a row with a localized title, a checkbox and a progress bar. A type being
 * fetched shows the progress bar instead of the checkbox. A checkbox change is passed to the
 * listener with the PoiType stored in the checkbox's tag.
 */
package com.norvovio.core.poi.ui;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvovio.core.R;
import com.norvovio.core.poi.PoiManager;
import com.norvovio.core.poi.PoiManagerImpl;
import com.norvovio.core.poi.cache.model.PoiType;
import com.norvovio.core.ui.view2.BaseListAdapter;
import com.norvovio.core.util.ViewUtils;

public class PoiListAdapter extends BaseListAdapter<PoiType> implements CompoundButton.OnCheckedChangeListener {
	
	interface PoiToggleListener {
		public void onPoiToggled(PoiType poi);
	}
	
	PoiToggleListener listener;
	
	public void setListener(PoiToggleListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The listener must be set before any checkbox changes. The type comes from the tag
		// written in bindView.
		listener.onPoiToggled((PoiType)buttonView.getTag());
	}


	private TextView titleView;

	public PoiListAdapter(Context context) {
		super(context, R.layout.poi_list_item);
		poiManager = PoiManagerImpl.getInstance(context);
	}
	
	@Override
	protected void bindView(View container, PoiType poiType) {
		titleView = (TextView)container.findViewById(R.id.poi_title);
		titleView.setText(PoiManager.getLocalizedTitle(poiType, context));
		
		CheckBox poi_chk = (CheckBox)container.findViewById(R.id.poi_chk);
		poi_chk.setTag(poiType);
		// The change listener is detached before setChecked, so restoring the state of a reused
		// row does not report a toggle.
		poi_chk.setOnCheckedChangeListener(null);
		
		ProgressBar poi_progress = (ProgressBar)container.findViewById(R.id.poi_progress);
		
		boolean fetching = poiManager.isPoiFetching(poiType.getTypeId());

		ViewUtils.setVisible(poi_progress, fetching == true);
		ViewUtils.setVisible(poi_chk, fetching == false);
		
		// While a type is being fetched its listener stays detached, so the hidden checkbox cannot
		// report a toggle.
		if (!fetching) {
			poi_chk.setChecked(poiManager.isTypeSupported(poiType.getTypeId()) == true);
			poi_chk.setOnCheckedChangeListener(this);
		}
	}
	
	public void clearListener() {
		this.listener = null;
	}
	
	PoiManager poiManager;
}
