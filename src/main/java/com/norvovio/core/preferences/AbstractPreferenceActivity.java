/*
 * Base for the settings screens. On creation it tints the status bar and turns the action bar icon
 * into a back-arrow home button; subclasses handle its clicks through android.R.id.home.
 */
package com.norvovio.core.preferences;

import android.app.ActionBar;
import android.os.Bundle;

import com.norvovio.core.R;
import com.norvovio.core.util.ViewUtils;

public class AbstractPreferenceActivity extends android.preference.PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.applyStatusBarColor(this, R.color.status_bar_background_color);
		final ActionBar actionBar = getActionBar();
		if(actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(R.drawable.ic_arrow_back_black_24dp);
		}
	}
}
