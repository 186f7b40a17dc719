/*
 * Draws round station pins with a pie-slice availability gauge. It removes the shadow, the badge
 * and the separate selection artwork from the base layers. Favorites get a filled halo circle in
 * place of the selection layer. The halo bitmap and the centering offsets are prepared in
 * createPinBitmaps and computeOffsets during the superclass constructor and are consumed by
 * renderPin while it pre-renders pins. Markers with a dock available are then enlarged by 20
 * percent.
 */
package com.norvovio.android.spotcycle.preferences.editors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.norvovio.android.spotcycle.R;
import com.norvovio.android.spotcycle.preferences.pie.PieChartSlice;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.util.ViewUtils;

import java.util.HashSet;
import java.util.Set;

public class RoundPinRenderer extends BasePinRenderer {
    private Bitmap haloBitmap = null;
    private PointF centerOffset;

    public RoundPinRenderer(Context context) {
        super(context, R.drawable.ic_pin_round_station_marker, new PieChartSlice());
    }

    @Override
    protected PinBitmaps createPinBitmaps(int pinIconResource) {
        PinBitmaps pinBitmaps = super.createPinBitmaps(pinIconResource);

        // Nulling these makes drawLayer skip the shadow and favorite badge; the selection layer
        // becomes the body itself.
        pinBitmaps.pinShadow = null;
        pinBitmaps.selectedBitmap = pinBitmaps.inServiceBitmap;
        pinBitmaps.selectedBikeBitmap = pinBitmaps.inServiceBitmap;
        pinBitmaps.selectedHaloOffset = ORIGIN;
        pinBitmaps.favoriteBitmap = null;

        // The halo extends one ring width beyond the body on each side; a 40x40 body with a ring
        // width of 4 gives a 48x48 halo.
        int haloWidth = (int) (pinBitmaps.inServiceBitmap.getWidth() + (2 * ringWidth));
        int haloHeight = (int) (pinBitmaps.inServiceBitmap.getHeight() + (2 * ringWidth));

        Paint haloPaint = ViewUtils.createFillPaint(context.getResources().getColor(R.color.pin_station_favorite_color));

        haloBitmap = createHaloBitmap(haloWidth, haloHeight, haloPaint);

        return pinBitmaps;
    }

    @Override
    protected void computeOffsets(PinBitmaps pinBitmaps) {
        super.computeOffsets(pinBitmaps);

        // No selection shift, because the selection layer is the same size as the body.
        selectedOffset = ORIGIN;

        // Offsetting by one ring width places the body in the middle of the larger halo.
        centerOffset = new PointF(ringWidth, ringWidth);
        favoriteOffset = centerOffset;
    }

    @Override
    protected Bitmap renderPin(PinBitmaps pinBitmaps, Set<PinState> stateSet) {
        Bitmap retVal;

        // pinBitmaps and selectedOffset are shared across every pre-rendered combination, so the
        // halo swap must be undone after the call, or later non-favorite pins would render with
        // the halo.
        if (stateSet.contains(PinState.FAVORITE)) {
            // favorites are drawn as selected pins with the halo as the selection layer
            Set<PinState> selectedStateSet = new HashSet<>(stateSet);
            selectedStateSet.add(PinState.SELECTED);

            Bitmap originalSelectedBitmap = pinBitmaps.selectedBitmap;
            Bitmap originalSelectedBikeBitmap = pinBitmaps.selectedBikeBitmap;
            PointF originalSelectedOffset = selectedOffset;

            pinBitmaps.selectedBitmap = haloBitmap;
            pinBitmaps.selectedBikeBitmap = haloBitmap;
            // With the halo as the selection layer the canvas takes the halo's size, and this
            // offset centers the body within it.
            selectedOffset = centerOffset;

            retVal = super.renderPin(pinBitmaps, selectedStateSet);

            pinBitmaps.selectedBitmap = originalSelectedBitmap;
            pinBitmaps.selectedBikeBitmap = originalSelectedBikeBitmap;
            selectedOffset = originalSelectedOffset;
        } else {
            retVal = super.renderPin(pinBitmaps, stateSet);
        }

        return retVal;
    }

    @Override
    public MarkerIcon createMarker(Station station, PinOptions options) {
        MarkerIcon markerIcon = super.createMarker(station, options);

        if (options.isDockAvailable()) {
            //  make the selected marker a little bigger
            markerIcon.setIcon(scaleBitmap(markerIcon.getIcon()));
        }

        return markerIcon;
    }

    private Bitmap scaleBitmap(Bitmap bitmap) {
        // Example: a 50x60 marker becomes 60x72; the integer casts truncate fractions.
        return ViewUtils.scaleBitmap(bitmap, (int) (bitmap.getWidth() * 1.2), (int) (bitmap.getHeight() * 1.2));
    }

    private Bitmap createHaloBitmap(int haloWidth, int haloHeight, Paint fillPaint) {
        Bitmap bitmap = Bitmap.createBitmap(haloWidth, haloHeight, ICON_CONFIG);

        Canvas canvas = new Canvas(bitmap);

        // The radius is half the width, so the circle fills a square halo and is clipped on the
        // narrow axis of a non-square one.
        canvas.drawCircle((float) haloWidth / 2, (float) haloHeight / 2, (float) bitmap.getWidth() / 2, fillPaint);

        return bitmap;
    }
}
