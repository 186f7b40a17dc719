/*
 * Shows a favorite group's name in a list row and keeps the group for getGroup; the child
 * TextViews are looked up on the first setGroup, so the row's layout must already hold those ids.
 */
package com.norvovio.core.stations.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvovio.core.R;
import com.norvovio.core.favorites.data.FavoriteGroup;

public class GroupListItem extends LinearLayout{
	
	protected TextView nameView;
	protected FavoriteGroup group;
	protected TextView stationsView;

	public GroupListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GroupListItem(Context context) {
		super(context);
	}

	public void setGroup( FavoriteGroup group) {
		String oldName = null;
		if(this.group != null) {
			oldName = this.group.getName();
		}
		this.group = group;
		String n = this.group.getName();
		
		if(nameView == null) {
			nameView = (TextView)findViewById(R.id.item_group_name_txt);
			stationsView = (TextView)findViewById(R.id.item_stations_txt);
		}
		
		nameView.setText(n);
		// A relayout is requested only for the first group or a changed name; the new group must
		// be non-null.
		if(oldName == null || (oldName != null && !oldName.equals(n))) {
			nameView.requestLayout();
		}
	}
	
	public FavoriteGroup getGroup() {
		return group;
	}

}
