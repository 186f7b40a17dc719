/*
 * A horizontal bar with "from" and "to" text fields, a switch button, and optional warning and
 * suggestion icons beside each field, used for directions search. The child views are assigned by
 * DirectionsSearch_ once inflation finishes, and that subclass routes each child's click to one of
 * the fire methods here. Each fire method calls the listener that the owner stored through the
 * matching setter. setFromPoi and setToPoi show a point of interest in a field, and the visibility
 * setters show or hide the side icons.
 */
package com.norvovio.core.map.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvovio.core.R;
import com.norvovio.core.data.WLAddress;
import com.norvovio.core.map.CurrentPosition;
import com.norvovio.core.ui.DialogStyles;
import com.norvovio.core.util.PointOfInterest;
import com.norvovio.core.util.ViewUtils;

/**
 * Component displaying from/to fields and switch button
 * 
 */
public class DirectionsSearch extends LinearLayout {
	/**
	 * Child views are assigned by DirectionsSearch_.onViewChanged from the inflated layout, so
	 * they are null until the layout has finished inflating.
	 */
	ImageView switchButton;
	TextView divider;
	public TextView fromText;
	public TextView toText;
	ImageView fromWarningImage;
	ImageView toWarningImage;
	public ImageView fromSuggestedImage;
	public ImageView toSuggestedImage;
	
	/**
	 * Owner-supplied listeners, each set through its set*ClickListener method; any of them may
	 * stay null, and the matching click is then ignored.
	 */
	OnClickListener switchClickListener;
	OnClickListener fromClickListener;
	OnClickListener toClickListener;
	OnClickListener fromWarningClickListener;
	OnClickListener toWarningClickListener;
	OnClickListener fromSuggestedClickListener;
	OnClickListener toSuggestedClickListener;
	
	public DirectionsSearch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Every fire method passes this whole component, not the tapped child, as the view argument. A
	 * listener shared between actions therefore cannot tell the source from that argument.
	 */
	void fireFromSuggestedClick() {
		if(fromSuggestedClickListener != null) {
			fromSuggestedClickListener.onClick(this);
		}
	}
	
	void fireToSuggestedClick() {
		if(toSuggestedClickListener != null) {
			toSuggestedClickListener.onClick(this);
		}
	}
	
	void fireSwitchClick() {
		if(switchClickListener != null) {
			switchClickListener.onClick(this);
		}
	}
	
	void fireFromClick() {
		if(fromClickListener != null) {
			fromClickListener.onClick(this);
		}
	}
	
	void fireFromWarningClick() {
		if(fromWarningClickListener != null) {
			fromWarningClickListener.onClick(this);
		}
	}
	
	void fireToClick() {
		if(toClickListener != null) {
			toClickListener.onClick(this);
		}
	}
	
	void fireToWarningClick() {
		if(toWarningClickListener != null) {
			toWarningClickListener.onClick(this);
		}
	}
	
	/**
	 * Colours come from DialogStyles.defaultStyle resources rather than the view's own context.
	 * The method dereferences switchButton, divider, fromText and toText, so it must run only
	 * after those are bound.
	 */
	void applyTheme() {
	    final Resources res = DialogStyles.defaultStyle.getResources(getContext());
	    setBackgroundColor(res.getColor(R.color.directions_search_background));
	    // SRC_ATOP paints the tint only over the icon's opaque pixels, keeping its shape.
	    switchButton.setColorFilter(res.getColor(R.color.directions_search_switch_btn_tint), PorterDuff.Mode.SRC_ATOP);
	    divider.setBackgroundColor(res.getColor(R.color.directions_search_divider));
	    int enabledColor = res.getColor(R.color.directions_search_text);
	    int disabledColor = res.getColor(R.color.directions_search_hint);
	    fromText.setTextColor(enabledColor);
	    fromText.setHintTextColor(disabledColor);
	    toText.setTextColor(enabledColor);
	    toText.setHintTextColor(disabledColor);
	}
	
	public void setSwitchClickListener(OnClickListener l) {
		this.switchClickListener = l;
	}
	
	public void setFromClickListener(OnClickListener l) {
		this.fromClickListener = l;
	}
	
	public void setToClickListener(OnClickListener l) {
		this.toClickListener = l;
	}
	
	public void setFromWarningClickListener(OnClickListener l) {
		this.fromWarningClickListener = l;
	}
	
	public void setToWarningClickListener(OnClickListener l) {
		this.toWarningClickListener = l;
	}
	
	public void setFromSuggestedClickListener(OnClickListener l) {
		this.fromSuggestedClickListener = l;
	}
	
	public void setToSuggestedClickListener(OnClickListener l) {
		this.toSuggestedClickListener = l;
	}
	
	/**
	 * Passing null clears the field's text and resets its colour to the normal text colour.
	 */
	public void setFromPoi(PointOfInterest fromPoi) {
		bindPoi(fromText, fromPoi);
	}
	
	public void setToPoi(PointOfInterest toPoi) {
		bindPoi(toText, toPoi);
	}
	
	/**
	 * The title and the colour are chosen separately. WLAddress objects take their title from
	 * WLAddress.getTitle and other points use getName, while a CurrentPosition is coloured with
	 * primary_color.
	 */
	private void bindPoi(TextView text, PointOfInterest poi) {
	    Resources res = DialogStyles.defaultStyle.getResources(getContext());
		String title;
		int color;
		if (poi != null) {
		  if (poi instanceof WLAddress) {
	          WLAddress address = (WLAddress)poi;
		      title = WLAddress.getTitle(getContext(), address);		     
		  } else {
	          title = poi.getName();
		  }
	      color = res.getColor(poi instanceof CurrentPosition ? R.color.primary_color : R.color.directions_search_text);
		} else {
		  // A null title empties the field, so the TextView shows its hint in the hint colour set
		  // by applyTheme.
		  title = null;
		  color = res.getColor(R.color.directions_search_text);
		}
	    text.setText(title);
	    text.setTextColor(color);
	}
	
	/**
	 * The drawable is reassigned on every call, even when hiding, before ViewUtils.setVisible
	 * switches visibility.
	 */
	public void setFromWarningVisible(boolean show) {
		fromWarningImage.setImageResource(R.drawable.ic_warning);
		ViewUtils.setVisible(fromWarningImage, show);
	}
	
	public void setToWarningVisible(boolean show) {
		toWarningImage.setImageResource(R.drawable.ic_warning);
		ViewUtils.setVisible(toWarningImage, show);
	}
	
	/**
	 * The from side shows the bikes icon and the to side the docks icon.
	 */
	public void setFromSuggestedVisible(boolean show) {
		fromSuggestedImage.setImageResource(R.drawable.ic_bikes);
		ViewUtils.setVisible(fromSuggestedImage, show);
	}
	
	public void setToSuggestedVisible(boolean show) {
		toSuggestedImage.setImageResource(R.drawable.ic_docks);
		ViewUtils.setVisible(toSuggestedImage, show);
	}
	
}
