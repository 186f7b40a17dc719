/*
 * LinearLayout subclass with only a context constructor and no added behaviour.
 */
package com.norvovio.core.menu;

import android.content.Context;
import android.widget.LinearLayout;

public class CoreMenuHeaderView extends LinearLayout {
	
	public CoreMenuHeaderView(Context context) {
		super(context);		
	}	
}
