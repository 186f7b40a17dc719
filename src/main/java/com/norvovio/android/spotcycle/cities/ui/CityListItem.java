/*
 * Row view for one city that shows its name and its scheme in two text views, which are looked up
 * once after inflation.
 */
package com.norvovio.android.spotcycle.cities.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvovio.android.spotcycle.R;
import com.norvovio.core.cities.model.CityHeader;

public class CityListItem extends LinearLayout {
    private CityHeader mCity;

    private TextView mCityNameTxt;
    private TextView mSchemeNameTxt;

    public CityListItem(Context context) {
        super(context);
    }

    public CityListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
	protected void onFinishInflate() {
        super.onFinishInflate();

		// setCity uses these views, so it works only on an instance that was inflated from the
		// layout.
		mCityNameTxt = (TextView) findViewById(R.id.item_city_name_txt);
		mSchemeNameTxt = (TextView) findViewById(R.id.item_scheme_name_txt);
    }

    public void setCity(CityHeader city) {
        String oldName = null;
        if (mCity != null) {
            oldName = mCity.getName();
        }
        mCity = city;

        String newName = mCity.getName();

        mCityNameTxt.setText(newName);
        // A new layout pass is requested only on the first bind or when the name differs, so
        // binding a recycled row to the same city again skips it.
        if (oldName == null || (oldName != null && !oldName.equals(newName))) {
            mCityNameTxt.requestLayout();
        }
 
        mSchemeNameTxt.setText(city.getScheme());
    }

    public CityHeader getCity() {
        return mCity;
    }
}
