/*
 * Feeds an expandable list in which countries are the groups and each country's city headers are
 * the children, highlighting the city currently in use. updateData swaps in a new country map and
 * current city, then notifies the list. Group order follows the map's iteration order, which for a
 * LinkedHashMap is insertion order. mCountries and mCountryCities must stay in step, because every
 * child lookup goes from group index to country name to city list.
 */
package com.norvovio.android.spotcycle.cities.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvovio.android.spotcycle.R;
import com.norvovio.core.cities.model.City;
import com.norvovio.core.cities.model.CityHeader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class CityListAdapter extends BaseExpandableListAdapter {

    protected Context mContext;
    private List<String> mCountries;
    private LinkedHashMap<String,List<CityHeader>> mCountryCities;
    private City mCurrentCity;

    public CityListAdapter(Context context ) {
        mContext = context;
        mCountries = new ArrayList<String>();
        mCountryCities = new LinkedHashMap<String, List<CityHeader>>();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // setData builds mCountries from the map's own keys, so every country name at a group
        // index has an entry in the map.
        return mCountryCities.get(mCountries.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        CityHeader item = (CityHeader)getChild(groupPosition, childPosition);

        View r;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The root of the city_list_item layout must be a CityListItem, because the view is
            // cast below; recycled views are reused as they are.
            r = inflater.inflate(R.layout.city_list_item, null);

        } else {
            r = convertView;
        }

        final CityListItem cityListItem = (CityListItem)r;

        cityListItem.setCity(item);
        int color;
        // Rows match by id: the row whose header id equals the current city's id gets the default
        // background and every other row gets white, so a recycled row never keeps a stale
        // highlight.
        if (mCurrentCity != null && mCurrentCity.getCityId().equals(item.getId())) {
            color = R.color.default_background;
        } else {
            color = R.color.white_color;
        }
        cityListItem.setBackgroundColor(ContextCompat.getColor(mContext, color));

        return cityListItem;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mCountryCities.get(mCountries.get(groupPosition)).size();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mCountries.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mCountries.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String)getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.city_list_header_item, null);
        }

        TextView headerTtitleTextView = (TextView)convertView.findViewById(R.id.item_title_txt);
        headerTtitleTextView.setText(headerTitle);

        ImageView iconImg = (ImageView)convertView.findViewById(R.id.item_img);
        // The icon is picked from isExpanded on every call, so recycled header views always show
        // the right state.
        int icon = isExpanded ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp;
        iconImg.setImageResource(icon);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    private void setData(LinkedHashMap<String,List<CityHeader>> countryCities, City currentCity) {
        // Copying the key set into a list gives index access in map order; for keys A then B,
        // group 0 is A and group 1 is B.
        mCountries = new ArrayList<String>(countryCities.keySet());
        mCountryCities = countryCities;
        mCurrentCity = currentCity;
    }

    public void updateData(LinkedHashMap<String,List<CityHeader>> countryCities, City currentCity) {
        setData(countryCities, currentCity);
        super.notifyDataSetChanged();
    }

    public int getGroupPosition(String country) {
        return mCountries.indexOf(country);
    }

    /**
     * Finds the child index of the city inside its country's group by comparing header ids, and
     * returns -1 when the country has no group or no header matches.
     */
    public int getCityPosition(City city) {
        List<CityHeader> cities = mCountryCities.get(city.getHeader().getCountry());
        int position = -1;
        if (cities == null) {
            return position;
        }
        for (CityHeader c : cities) {
            if (c.getId().equals(city.getCityId())) {
                position = cities.indexOf(c);
            }
        }
        return position;
    }
}
