/*
 * Makes every child added without its own layout params fill the container in both width and
 * height, instead of LinearLayout's default of wrapping its content.
 */
package com.norvovio.core.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Linear layout whose children default to filling its width and height
 */
public class MenuContainerLayout extends LinearLayout {
	
	public MenuContainerLayout(Context context) {
		super(context);		
	}
	
	public MenuContainerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		// Used when a child is added without params, such as addView(view) with no LayoutParams.
		LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return lp;
	}	
}
