/*
 * Shows the steps of the first route of a directions request as swipeable pages, with a time and
 * distance summary and left and right arrow hints. The subclass DirectionsStepsPager_ supplies
 * geoUtils and the child views and then calls setupPager. After that, setDirections fills the
 * summary and the adapter. Page changes, whether from swiping or from setSelectedStep, update the
 * arrows and pass the new step to the OnStepSelectedListener.
 */
package com.norvovio.core.map.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvovio.core.R;
import com.norvovio.core.directions.GoogleDirectionsSearch;
import com.norvovio.core.directions.SearchDirectionRoute;
import com.norvovio.core.directions.SearchDirectionStep;
import com.norvovio.core.directions.SearchDirectionsResponse;
import com.norvovio.core.stations.ui.SearchDirectionsRequest;
import com.norvovio.core.ui.RecyclingPagerAdapter;
import com.norvovio.core.ui.SmallViewPager;
import com.norvovio.core.ui.touch.EdgeTapPagerController;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.ViewUtils;
import com.norvovio.core.util.WLGeoUtils;

import java.util.List;

/**
 * Pager of direction steps
 * 
 */
public class DirectionsStepsPager extends LinearLayout {
    /**
     * Assigned from the layout by DirectionsStepsPager_.onViewChanged; they are null before
     * inflation finishes.
     */
    SmallViewPager stepsPager;    
    TextView timeDistanceText;
    ImageView leftArrow;
    ImageView rightArrow;
    
	/**
	 * Assigned by DirectionsStepsPager_ during construction and used by setDirections to format
	 * the distance.
	 */
	WLGeoUtils geoUtils;
	
	/**
	 * Created in the constructor, so it exists before the pager views are bound; it is reused
	 * across setDirections calls.
	 */
	RecyclingPagerAdapter<SearchDirectionStep> stepAdapter;
	
	private OnStepSelectedListener stepListener;
	
	public interface OnStepSelectedListener {
		public void onStepSelected(SearchDirectionStep step);
	}
	
	public DirectionsStepsPager(Context context, AttributeSet attrs) {
		super(context, attrs);
        stepAdapter = new RecyclingPagerAdapter<SearchDirectionStep>(context, R.layout.direction_step_list_item);
	}
	
	/**
	 * Requires stepsPager to be bound; it is called from DirectionsStepsPager_.onViewChanged.
	 */
	void setupPager() {
		new EdgeTapPagerController(getContext())
				.setPager(stepsPager);		
		stepsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int pos) {
				DirectionsStepsPager.this.onPageSelected(pos);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		
	}

	/**
	 * Any missing link in request, response, route or steps leaves the following values null.
	 * Distance and duration stay 0 and the pager gets no steps.
	 */
	public void setDirections(SearchDirectionsRequest req) {
		Context context = getContext();
		SearchDirectionsResponse res = req == null ? null : req.response();
		SearchDirectionRoute route = res == null ? null : res.getFirstRoute();
		List<SearchDirectionStep> steps = route == null ? null : route.getDirectionSteps();
    	float distance = 0f;
    	long duration = 0;
    	if (route != null) {
    		distance = route.getDirectionDistance();
    		duration = route.getDirectionDuration();
    	}
    	CharSequence distanceText = geoUtils.getDistanceText(context, distance);
    	// walking routes get an estimated duration computed from the distance
    	CharSequence durationText = CoreUtils.formatDuration(res == null || res.isBicycling() ? duration
    			: (long) (GoogleDirectionsSearch.WALKING_TIME_FACTOR * distance
    					/ (GoogleDirectionsSearch.WALKING_SPEED * 1000.0F)) * 1000L);
    	timeDistanceText.setText(context.getString(R.string.map_directions_time_and_distance, durationText, distanceText));
        // Setting the adapter again after updating its items makes the pager rebuild its pages for
        // the new steps.
        stepAdapter.setItems(CoreUtils.nullToEmptyList(steps));
        stepsPager.setAdapter(stepAdapter);
		updateArrows();
    }
	
	/**
	 * The pager jumps without animation. A page change made this way goes through the page-change
	 * listener, so the step listener is notified as well.
	 */
	public void setSelectedStep(SearchDirectionStep step) {
		int idx = stepAdapter.indexOf(step);
        stepsPager.setCurrentItem(idx, false);
	}
	
	public void setOnStepSelectedListener(OnStepSelectedListener listener) {
		this.stepListener = listener;
	}
	
	public void setOnStepTapListener(OnClickListener listener) {
		stepsPager.setOnClickListener(listener);
	}
    /**
     * Left shows unless on the first page, right unless on the last. With 3 steps: position 0
     * shows right only, 1 shows both, 2 shows left only. With 0 or 1 step both stay hidden.
     */
    private void updateArrows() {
        int pos = stepsPager.getCurrentItem();
		ViewUtils.setVisible(leftArrow, pos > 0);
        ViewUtils.setVisible(rightArrow, pos < stepAdapter.getCount() - 1);
    }
	
	/**
	 * Arrows are refreshed before the listener runs, so they already match the new page inside the
	 * callback.
	 */
	private void onPageSelected(int pos) {
		updateArrows();
		SearchDirectionStep step = stepAdapter.getItem(pos);		
		notifyStepSelected(step);		
	}
	
	private void notifyStepSelected(SearchDirectionStep step) {
		if (stepListener != null) {
			stepListener.onStepSelected(step);
		}
	}
		
}
