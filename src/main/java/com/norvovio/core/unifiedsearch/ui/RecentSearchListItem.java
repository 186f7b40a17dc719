/*
 * List row that shows a RecentSearch's criteria; its three view fields stay null until
 * RecentSearchListItem_ binds them after inflation.
 */
package com.norvovio.core.unifiedsearch.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norvovio.core.ui.layout.DeleteLeaveBehindLayout;
import com.norvovio.core.ui.view2.ItemView;
import com.norvovio.core.unifiedsearch.data.RecentSearch;

public class RecentSearchListItem extends FrameLayout implements ItemView<RecentSearch> {

    DeleteLeaveBehindLayout leaveBehindLayout;

    View inFrontLayout;

    TextView criteriaLabel;

    public RecentSearchListItem(Context context) {
        super(context);
    }

    public RecentSearchListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setItem(RecentSearch item) {
        // Needs criteriaLabel bound first; the timestamp is not shown anywhere in the row.
        criteriaLabel.setText(item.mCriteria);
    }
}
