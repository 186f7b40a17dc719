/*
 * Menu header row holding a title text and an icon, located by id once inflation finishes.
 */
package com.norvovio.core.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvovio.core.R;

/**
 * Simple menu header displaying item icon and title
 */
public class SectionHeaderMenuView extends LinearLayout {
	private TextView titleText;
	private ImageView iconView;

	public SectionHeaderMenuView(Context context) {
		super(context);
	}
	
	public SectionHeaderMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Lookups run after super.onFinishInflate, when the inflated children are already
		// attached.
		titleText = (TextView)findViewById(R.id.item_title_txt);
		iconView = (ImageView)findViewById(R.id.item_img);
	}
}
