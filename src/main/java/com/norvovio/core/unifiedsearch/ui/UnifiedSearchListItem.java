/*
 * Renders one unified search result of any supported kind into a row, with the runtime type
 * picking the title, the optional second line and the icon. The icon is tinted with the primary
 * color unless a POI type bitmap was loaded. The distance area is shown only for PointOfInterest
 * items other than the current position. The row's views, image loader and geo utilities must be
 * assigned, as UnifiedSearchListItem_ does, before setItem is called.
 */
package com.norvovio.core.unifiedsearch.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvovio.core.R;
import com.norvovio.core.data.WLAddress;
import com.norvovio.core.favoriteplaces.FavoritePlace;
import com.norvovio.core.map.CurrentPosition;
import com.norvovio.core.places.data.Place;
import com.norvovio.core.poi.PoiManager;
import com.norvovio.core.poi.model.Poi;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.ui.view2.ItemView;
import com.norvovio.core.unifiedsearch.data.RecentSearch;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.PointOfInterest;
import com.norvovio.core.util.ViewUtils;
import com.norvovio.core.util.WLGeoUtils;

public class UnifiedSearchListItem extends LinearLayout implements ItemView<Object> {

    TextView nameLabel;
    TextView secondInfoLabel;
    View distanceWrap;
    TextView distanceLabel;
    ImageView image;
    WLGeoUtils geoUtils;
    PoiManager imageLoader;
    /**
     * Set afresh on every setItem, because a reused row may have cleared it while showing an
     * earlier POI.
     */
    private boolean tintImage;
    private Context context;

    public UnifiedSearchListItem(Context context) {
        super(context);
        this.context = context;
        setFocusable(false);
    }

    public UnifiedSearchListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setFocusable(false);
    }

    @Override
    public void setItem(Object item) {
        String title = null;
        String description = null;
        Context ctx = getContext();

        // Null for any item that is not a PointOfInterest; it decides both distance visibility and
        // whether a distance is computed.
        PointOfInterest itemInterface = (item instanceof PointOfInterest) ? (PointOfInterest) item : null;

        tintImage = true;
        // The checks run in order and the first matching type wins. An item of none of these types
        // keeps the labels and icon from the row's previous binding, though tint and distance are
        // still updated.
        if (item instanceof CurrentPosition) {
            CurrentPosition currentPosition = (CurrentPosition) item;
            nameLabel.setText(currentPosition.getName());
            ViewUtils.setVisible(secondInfoLabel, false);
            image.setImageResource(R.drawable.action_button_locate);
        } else if (item instanceof RecentSearch) {
            RecentSearch recentSearch = (RecentSearch) item;
            title = recentSearch.mCriteria;
            nameLabel.setText(title);
            ViewUtils.setVisible(secondInfoLabel, false);
            image.setImageResource(R.drawable.ic_access_time_black_24dp);
        } else if (item instanceof FavoritePlace) {
            FavoritePlace favoritePlace = (FavoritePlace) item;
            title = favoritePlace.getName();
            nameLabel.setText(title);
            ViewUtils.setVisible(secondInfoLabel, true);
            description = favoritePlace.getAddress();
            secondInfoLabel.setText(description);
            image.setImageResource(R.drawable.ic_star_black_24dp);
        } else if (item instanceof Station) {
            Station station = (Station) item;
            title = station.getName();
            nameLabel.setText(title);
            ViewUtils.setVisible(secondInfoLabel, true);
            description = CoreUtils.describeStation(context, station);
            secondInfoLabel.setText(description);
            image.setImageResource(R.drawable.ic_place_black_24dp);
        } else if (item instanceof Place) {
            Place place = (Place) item;
            title = place.getName();
            nameLabel.setText(title);
            ViewUtils.setVisible(secondInfoLabel, true);
            description = place.getVicinity();
            secondInfoLabel.setText(description);
            image.setImageResource(R.drawable.ic_pin_drop_black_24dp);
        } else if (item instanceof WLAddress) {
            WLAddress address = (WLAddress) item;
            title = address.getTitle();
            // Addresses and POIs fall back to the not_available string for a null title; the other
            // kinds pass a null title straight through.
            if (title == null) {
                title = context.getString(R.string.not_available);
            }
            nameLabel.setText(title);
            ViewUtils.setVisible(secondInfoLabel, true);
            description = address.getSubTitle();
            secondInfoLabel.setText(description);
            image.setImageResource(R.drawable.ic_pin_drop_black_24dp);
        } else if (item instanceof Poi) {
            Poi poi = (Poi) item;
            title = poi.getName();
            if (title == null) {
                title = context.getString(R.string.not_available);
            }
            nameLabel.setText(title);
            ViewUtils.setVisible(secondInfoLabel, true);
            description = poi.getAddress();
            secondInfoLabel.setText(description);
            // A loaded type icon keeps its own colors and is not tinted.
            Bitmap bitmap = imageLoader.getTypeIcon(poi.getTypeId());
            // Without a type bitmap the generic pin is used, and it stays tinted.
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
                tintImage = false;
            } else
                image.setImageResource(R.drawable.ic_pin_drop_black_24dp);
        }

        if (tintImage)
            image.setColorFilter(ContextCompat.getColor(getContext(), R.color.primary_color));
        else
            image.clearColorFilter();

        // The current position never shows the wrap, even if it is a PointOfInterest; the label
        // below is still filled while the wrap is hidden.
        ViewUtils.setVisible(distanceWrap, itemInterface != null && !(item instanceof CurrentPosition));

        // -1 marks no distance. For a non-POI item, or if distanceToPoi itself returns -1, the
        // label is set to null instead of formatted text.
        float distance = itemInterface != null ? geoUtils.distanceToPoi(itemInterface) : -1;
        distanceLabel.setText(distance != -1 ? geoUtils.getDistanceText(ctx, distance) : null);
    }

}
