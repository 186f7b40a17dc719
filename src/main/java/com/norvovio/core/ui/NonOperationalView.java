/*
 * Vertical LinearLayout that inflates non_operational_view, adds it as its single child and sets
 * itself to fill its parent. The title text view inside that layout is cached so setTile can
 * change its text later.
 */
package com.norvovio.core.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvovio.core.R;

/**
 * A full-size view showing a title from the non_operational_view layout.
 */
public class NonOperationalView extends LinearLayout {
    private TextView titleView;

    public NonOperationalView(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // With a null root, the inflated view's own layout params from XML are not applied when it
        // is added below.
        View view = inflater.inflate(R.layout.non_operational_view, null);
        LinearLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);
        setOrientation(VERTICAL);
        titleView = (TextView) view.findViewById(R.id.non_operational_view_title);
        addView(view);
    }

    /**
     * Takes a string resource id and writes it into the cached title view.
     */
    public void setTile(int titleId) {
        titleView.setText(titleId);
    }

}
