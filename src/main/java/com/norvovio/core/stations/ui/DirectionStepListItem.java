/*
 * Shows one directions step as a list row: the step's HTML instructions and, for ordinary steps, a
 * localized time-and-distance line formatted by the directions service. Its TextViews and geoUtils
 * are assigned by the generated subclass DirectionStepListItem_ during construction and inflation,
 * so setItem only works on an inflated instance of that subclass.
 */
package com.norvovio.core.stations.ui;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvovio.core.R;
import com.norvovio.core.directions.GoogleDirectionsSearch;
import com.norvovio.core.directions.SearchDirectionStep;
import com.norvovio.core.ui.view2.ItemView;
import com.norvovio.core.util.ViewUtils;
import com.norvovio.core.util.WLGeoUtils;

public class DirectionStepListItem extends LinearLayout implements ItemView<SearchDirectionStep> {
	
	TextView timeDistanceView;
	TextView instructionsView;
	WLGeoUtils geoUtils;

	public DirectionStepListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DirectionStepListItem(Context context) {
		super(context);
	}

	@Override
	public void setItem(SearchDirectionStep item) {
		boolean isFinalHeader = item.getStepType() == SearchDirectionStep.SearchDirectionStepType.END;
		boolean isWarning = item.getStepType() == SearchDirectionStep.SearchDirectionStepType.WARNING;
		
		// End headers and warnings show only their text; for them the time and distance label is
		// hidden and not refreshed.
		boolean guidanceVisible = !isFinalHeader && !isWarning;
		instructionsView.setText(Html.fromHtml(item.getHtml_instructions()));
		instructionsView.requestLayout();
		
		if(guidanceVisible) {
			GoogleDirectionsSearch service = geoUtils.getDirectionsSearch();
			CharSequence duration = service.formatDuration(item);		
			CharSequence distance = service.formatDistance(getContext(), item);
			String timeAndDist = getContext().getString(R.string.map_directions_step_time_and_distance, duration, distance);
			timeDistanceView.setText(timeAndDist);			
		}
		ViewUtils.setVisible(timeDistanceView, guidanceVisible);
	}

}
