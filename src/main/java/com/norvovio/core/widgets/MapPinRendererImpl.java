/*
 * Builds the bitmap icons for station map markers. At construction it loads and tints the pin
 * assets and pre-renders one base pin bitmap for each flag set produced from the PinFlag values,
 * keyed by that set. createMarker then picks the cached base pin for a station's flags and draws
 * it onto a per-size reusable bitmap. It adds an optional halo and decoration, then an
 * out-of-service ring, a not-installed overlay or an availability donut with a count, and returns
 * the icon with its anchor. toMarkerOptions serves separate, lazily built mini pin descriptors by
 * level.
 */
package com.norvovio.core.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.Pair;

import com.norvovio.core.R;
import com.norvovio.core.shared.PinMode;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.ui.shape.ArcProgressShape;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.ViewUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class representing a styled map marker.
 */
public class MapPinRendererImpl implements MarkerStyle {
    /**
     * Shared by every drawLayer call. It must exist before the pre-render loop in the constructor
     * runs, because renderPin draws through it.
     */
    private Paint bitmapPaint;
    /**
     * Keyed by the EnumSet of flags each base pin was drawn with. createMarker builds an equal
     * EnumSet to find the matching pin.
     */
    private Map<Set<PinFlag>, Bitmap> pinBitmapCache;

    public MapPinRendererImpl(Context context) {
        this.context = context;
        Resources res = context.getResources();
        float dp = res.getDisplayMetrics().density;
        float bikesDocksStroke = res.getDimension(R.dimen.bikes_docks_ring_width);

        // Bike key offset from upper left corner of station pin.
        bikeKeyOffset = scalePoint(SAMPLE_POINT, dp);

        // Assets are gathered in a local holder because they are only needed while the base pins
        // are pre-rendered below.
        PinBitmaps bitmaps = new PinBitmaps();
        bitmaps.backgroundBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_pin_station_bkd);
        bitmaps.shadowBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_pin_station_shadow);
        // scalePoint multiplies real coordinates by density but keeps NaN, Float.MIN_VALUE and
        // Float.MAX_VALUE as they are, so drawLayer can still read them as placement sentinels.
        bitmaps.shadowOffset = scalePoint(NAN_X_POINT, dp);
        bitmaps.inServiceMarker = ViewUtils.getTintedBitmap(context, R.drawable.ic_pin_station_marker, R.color.pin_in_service);
        bitmaps.notInServiceMarker = ViewUtils.getTintedBitmap(context, R.drawable.ic_pin_station_marker, R.color.pin_not_in_service);
        bitmaps.selectedMarker = ViewUtils.getTintedBitmap(context, R.drawable.ic_pin_station_marker, R.color.pin_selected);
        bitmaps.markerOffset = scalePoint(ORIGIN_ALIAS, dp);
        bitmaps.favoriteBitmap = BitmapFactory
                .decodeResource(res, R.drawable.ic_pin_station_favorite);
        bitmaps.favoriteOffset = scalePoint(NAN_X_POINT_28, dp);

        bitmapPaint = ViewUtils.createBitmapPaint();
        pinBitmapCache = new HashMap<>();

        // ----- Draw all permutations of pin bitmaps and store them for later reuse. -----
        List<PinFlag> pinFlags = new ArrayList<>(EnumSet.allOf(PinFlag.class));
        // Each permutation becomes an EnumSet, so orderings of the same flags produce equal keys
        // and the later put simply replaces the earlier bitmap. bikeKeyOffset and bitmapPaint are
        // already set at this point, as renderPin needs both.
        List<List<PinFlag>> pinFlagPermutations = CoreUtils.permutations(pinFlags);
        for (List<PinFlag> permutation : pinFlagPermutations) {
            EnumSet<PinFlag> pinFlagPermutation = CoreUtils.enumSetOf(PinFlag.class,
                    permutation);
            pinBitmapCache.put(pinFlagPermutation, renderPin(bitmaps, pinFlagPermutation));
        }

        // Bike Key favorite pin offset from upper left corner of pin.
        float favW = res.getDimension(R.dimen.station_decoration_extra_width);
        // The decoration offsets shift the pin right by the extra decoration width. When a bike
        // key is shown, they also shift it down by the key's vertical offset.
        decorationWithKeyOffset = new PointF(favW, bikeKeyOffset.y);
        decorationOffset = new PointF(favW, 0);
        stationDecoration = BitmapFactory.decodeResource(res,
                R.drawable.station_decoration);

        pinBounds = new RectF(ICON_BOUNDS.left * dp, ICON_BOUNDS.top * dp, ICON_BOUNDS.right * dp, ICON_BOUNDS.bottom * dp);
        pinOrigin = new PointF(pinBounds.left, pinBounds.top);
        // The ring is inset by half the stroke width on each side, so the stroked oval stays
        // inside pinBounds.
        ringBounds = new RectF(pinBounds.left + bikesDocksStroke / 2, pinBounds.top + bikesDocksStroke / 2, pinBounds.right - bikesDocksStroke / 2, pinBounds.bottom - bikesDocksStroke / 2);

        // Suggested station halo pin offset from upper left corner of pin.
        haloOffset = scalePoint(CENTER_POINT, dp);
        haloPaint = ViewUtils.createFillPaint(res.getColor(R.color.suggested_station_halo));

        outOfServicePaint = ViewUtils.createStrokePaint(res.getColor(R.color.pin_out_of_service_ring), bikesDocksStroke);

        notInstalledBitmap = ViewUtils.getTintedBitmap(context, R.drawable.pin_fill_ni, R.color.pin_not_installed_dash);

        textPaint = ViewUtils.createTextPaint(res.getColor(R.color.pin_text), 12, dp);

        bikePaint = ViewUtils.createFillPaint(res.getColor(R.color.pin_bike_ring));
        dockPaint = ViewUtils.createFillPaint(res.getColor(R.color.pin_dock_ring));
        donutRenderer = new ArcProgressShape();
        donutRenderer.setInnerInset(bikesDocksStroke);

        // One builder instance is reused; createMarker sets its anchor and icon on every call and
        // returns it.
        pinAnchorBuilder = new MarkerStyle.MarkerIcon();
    }

    /**
     * Draws the icon and sets position values for an image in a drawable.
     * @param pb PinBitmaps
     * @param pinFlags EnumSet
     * @return Bitmap
     */
    private Bitmap renderPin(PinBitmaps pb, Set<PinFlag> pinFlags) {
        // The selected tint is checked last, so it wins over both the in-service and
        // not-in-service tints.
        Bitmap markerBitmap = pb.inServiceMarker;
        if (!pinFlags.contains(PinFlag.IN_SERVICE)) {
            markerBitmap = pb.notInServiceMarker;
        }
        if (pinFlags.contains(PinFlag.SELECTED)) {
            markerBitmap = pb.selectedMarker;
        }

        PointF bikeKeyMargin = ORIGIN;
        if (pinFlags.contains(PinFlag.BIKE_KEY)) {
            bikeKeyMargin = bikeKeyOffset;
        }
        // A bike key enlarges the canvas by its offset in both directions, leaving room for the
        // key background drawn at the origin.
        Bitmap bitmap = Bitmap.createBitmap((int) (markerBitmap.getWidth() + bikeKeyMargin.x), (int) (markerBitmap.getHeight() + bikeKeyMargin.y), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Background.
        drawBackground(canvas);

        // Bike key background.
        if (pinFlags.contains(PinFlag.BIKE_KEY)) {
            drawLayer(canvas, ORIGIN, ORIGIN, pb.backgroundBitmap, MAX_X_MIN_Y);
        }

        // Shadow.
        drawLayer(canvas, ORIGIN, bikeKeyMargin, pb.shadowBitmap, pb.shadowOffset);

        // The background/border of the marker.
        drawLayer(canvas, ORIGIN, bikeKeyMargin, markerBitmap, pb.markerOffset);

        // Favorite star.
        if (pinFlags.contains(PinFlag.FAVORITE)) {
            drawLayer(canvas, ORIGIN, bikeKeyMargin, pb.favoriteBitmap, pb.favoriteOffset);
        }

        return bitmap;

    }

    /**
     * Draws a bitmap in relation to an offset point from upper left corner
     * against a possible source bitmap's dimensions.
     */
    private void drawLayer(Canvas canvas, PointF srcMargin, PointF bkdMargin, Bitmap bitmap, PointF offset) {
        // Horizontal offset.
        float srcW = canvas.getWidth() - srcMargin.x - bkdMargin.x;
        // The offset coordinates work as modes. NaN centres the layer in the space left after the
        // margins, Float.MIN_VALUE aligns it to the start, Float.MAX_VALUE aligns it to the end,
        // and any other value is a plain shift from srcMargin.
        float w = bitmap.getWidth();
        float drawX;
        if (Float.isNaN(offset.x)) {
            // Example: canvas width 100, srcMargin.x 0, bkdMargin.x 20 and bitmap width 40 give
            // srcW 80, so centring draws at 0 + 40 - 20 = 20.
            drawX = srcMargin.x + (srcW / 2) - (w / 2);
        } else if (offset.x == Float.MIN_VALUE) {
            drawX = srcMargin.x;
        } else if (offset.x == Float.MAX_VALUE) {
            // With the same numbers, end alignment gives 80 - 40 + 10 = 50, counting only half of
            // the background margin.
            drawX = srcW - w + bkdMargin.x / 2;
        } else {
            drawX = srcMargin.x + offset.x;
        }

        // Vertical offset.
        float srcH = canvas.getHeight() - srcMargin.y - bkdMargin.y;
        float h = bitmap.getHeight();
        // Vertical placement starts below the larger of the two margins. The start-alignment case
        // leaves it there.
        float drawY = Math.max(srcMargin.y, bkdMargin.y);
        if (Float.isNaN(offset.y)) {
            drawY = drawY + (srcH / 2) - (h / 2);
        } else if (offset.y == Float.MIN_VALUE) {
            // Do nothing.
        } else if (offset.y == Float.MAX_VALUE) {
            drawY = drawY + srcH - h;
        } else {
            drawY += offset.y;
        }

        canvas.drawBitmap(bitmap, drawX, drawY, bitmapPaint);
    }

    private Context context;
    private Paint backgroundPaint;

    private Bitmap stationDecoration;
    private PointF decorationWithKeyOffset;
    private PointF decorationOffset;
    private PointF bikeKeyOffset;
    private PointF haloOffset;
    private Paint haloPaint;

    private Paint outOfServicePaint;

    private Bitmap notInstalledBitmap;
    private Paint textPaint;

    private MarkerStyle.MarkerIcon pinAnchorBuilder;
    private Paint bikePaint;
    private Paint dockPaint;
    private ArcProgressShape donutRenderer;
    private RectF pinBounds;
    private PointF pinOrigin;
    private RectF ringBounds;

    private com.google.android.gms.maps.model.BitmapDescriptor fullPinIcon;
    private com.google.android.gms.maps.model.BitmapDescriptor halfPinIcon;
    private com.google.android.gms.maps.model.BitmapDescriptor emptyPinIcon;
    private com.google.android.gms.maps.model.BitmapDescriptor outOfServicePinIcon;
    private Map<Pair<Integer, Integer>, Bitmap> reusableBitmaps;

    /**
     * Returns the lazily created mini pin icon for the given level.
     */
    @Override
    public com.google.android.gms.maps.model.BitmapDescriptor toMarkerOptions(final PinLevel level) {

        // Each level's descriptor is built once from its drawable and then reused. Any level other
        // than High, Medium and Low gets the out-of-service pin.
        switch (level) {
            case High:
                if (fullPinIcon == null) {
                    fullPinIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(
                            ViewUtils.drawableToBitmap(context.getResources().getDrawable(R.drawable.mini_pin_full)));
                }
                return fullPinIcon;
            case Medium:
                if (halfPinIcon == null) {
                    halfPinIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(
                            ViewUtils.drawableToBitmap(context.getResources().getDrawable(R.drawable.mini_pin_half)));
                }
                return halfPinIcon;
            case Low:
                if (emptyPinIcon == null) {
                    emptyPinIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(
                            ViewUtils.drawableToBitmap(context.getResources().getDrawable(R.drawable.mini_pin_empty)));
                }
                return emptyPinIcon;
            default:
                if (outOfServicePinIcon == null) {
                    outOfServicePinIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(
                            ViewUtils.drawableToBitmap(context.getResources().getDrawable(R.drawable.mini_pin_out_of_service)));
                }
                return outOfServicePinIcon;
        }
    }

    /**
     * Renders the marker icon for a station with the given options.
     */
    @Override
    public MarkerIcon createMarker(Station station, PinOptions pinOptions) {

        boolean isNotInstalled = station.isNotInstalled();
        boolean isOutOfService = station.isOutOfService();
        boolean isInService = station.isInService();
        // The bike key needs bike availability from the options, a dispenser station and
        // in-service status. A suggested halo also needs in-service status.
        boolean showBikeKey = pinOptions.isBikeAvailable()
            && station.isBikeKeyDispenser() && isInService;
        boolean isSuggested = pinOptions.isHighlighted() && isInService;
        // The decoration and its offsets follow isClustered from the options.
        boolean isFavorite = pinOptions.isClustered();

        // Flags selecting the cached pin bitmap.
        EnumSet<PinFlag> pinFlags = EnumSet.noneOf(PinFlag.class);
        CoreUtils.addIf(pinFlags, isInService, PinFlag.IN_SERVICE);
        CoreUtils.addIf(pinFlags, showBikeKey, PinFlag.BIKE_KEY);
        // The SELECTED and FAVORITE cache flags come from dock availability and selectability, so
        // they can differ from isFavorite above.
        CoreUtils.addIf(pinFlags, pinOptions.isDockAvailable(), PinFlag.SELECTED);
        CoreUtils.addIf(pinFlags, pinOptions.isSelectable(), PinFlag.FAVORITE);

        PointF decorationOffset;
        if (isFavorite && showBikeKey) {
            decorationOffset = decorationWithKeyOffset;
        } else if (isFavorite) {
            decorationOffset = this.decorationOffset;
        } else {
            decorationOffset = ORIGIN;
        }

        PointF haloOffset = (isSuggested) ? this.haloOffset : ORIGIN;
        PointF bikeKeyOffset = (showBikeKey) ? this.bikeKeyOffset : ORIGIN;

        // The marker is placed at the decoration-with-key offset, the plain decoration offset, the
        // halo offset or the origin, in that order of precedence.
        PointF iconOffset = (isFavorite && showBikeKey) ? decorationWithKeyOffset : (isFavorite)
            ? decorationOffset : (isSuggested) ? haloOffset : ORIGIN;

        // The lookup depends on the constructor having cached a pin for this exact flag set.
        Bitmap marker = pinBitmapCache.get(pinFlags);

        // The canvas is the base pin plus the decoration offset, plus the halo offset on both
        // sides. Example: a 60x70 pin with halo (10,10) and no decoration needs 80x90.
        Bitmap bitmap = drawCachedBitmap(marker.getWidth() + (int) (decorationOffset.x + haloOffset.x * 2),
            marker.getHeight() + (int) (decorationOffset.y + haloOffset.y * 2));

        Canvas canvas = new Canvas(bitmap);
        // The bitmap may come from the reuse cache and still hold an earlier marker, so it is
        // cleared first.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // Background.
        drawBackground(canvas);

        // Suggested station halo.
        if (isSuggested) {
            // The halo's radius is half the full canvas width, and it is centred on the placed
            // marker.
            float radius = ((float) canvas.getWidth()) / 2.0f;
            canvas.drawCircle(iconOffset.x + ((float) marker.getWidth()) / 2.0f, iconOffset.y + ((float) marker.getHeight()) / 2.0f, radius, haloPaint);
        }

        // Favorite pin.
        if (isFavorite) {
            drawLayer(canvas, ORIGIN, ORIGIN, stationDecoration, MIN_POINT);
        }

        // Marker.
        if (isSuggested) {
            drawLayer(canvas, iconOffset, ORIGIN, marker, ORIGIN);
            // The translation moves the ring or donut and text onto the placed marker, lowered by
            // the bike key's vertical offset. The canvas is new for each call, so the translation
            // does not carry over.
            canvas.translate(iconOffset.x, iconOffset.y + bikeKeyOffset.y);
        } else {
            drawLayer(canvas, decorationOffset, ORIGIN, marker, ORIGIN);
            canvas.translate(decorationOffset.x, decorationOffset.y + bikeKeyOffset.y);
        }

        if (isNotInstalled) {
            drawLayer(canvas, ORIGIN, ORIGIN, notInstalledBitmap, pinOrigin);
        } else if (isOutOfService) {
            // A not-installed station takes precedence over an out-of-service one. Only stations
            // that are neither get the donut and count.
            canvas.drawOval(ringBounds, outOfServicePaint);
        } else {
            // Mode BIKE shows bikes available and the bike percentage in the bike colour. Any
            // other mode uses docks.
            int availableDocksCount = (pinOptions.getMode() == PinMode.BIKE) ? station.getBikesAvailable() : station.getDocksAvailable();
            String availableCount = Integer.toString(availableDocksCount);
            float textX = pinBounds.centerX();
            float textY = pinBounds.centerY();
            // The text is shifted left by about half its measured width and its baseline dropped
            // by 0.375 of the text size, so it sits roughly centred. Example: width 16 and size 32
            // give shifts of -8.5 and 12.
            float offsetX = -textPaint.measureText(availableCount) * 0.53125f;
            float offsetY = textPaint.getTextSize() * 0.375f;

            // ArcProgressShape draws from its own origin, so the canvas is moved to the pin bounds
            // and moved back before the text.
            canvas.translate(pinBounds.left, pinBounds.top);
            float progress = (pinOptions.getMode() == PinMode.BIKE) ? station.getBikesPercent() : station.getDocksPercent();
            Paint progressPaint = (pinOptions.getMode() == PinMode.BIKE) ? bikePaint : dockPaint;
            donutRenderer.setProgress(progress);
            donutRenderer.resize(pinBounds.width(), pinBounds.height());
            donutRenderer.draw(canvas, progressPaint);
            canvas.translate(-pinBounds.left, -pinBounds.top);
            canvas.drawText(availableCount, textX + offsetX, textY + offsetY, textPaint);
        }

        // The anchor is a fraction of the bitmap width: decoration offset plus half the marker
        // width, minus half the bike key x offset, plus the halo x offset. Example: width 100,
        // decoration 10, marker 60, key 20 and no halo give (10 + 30 - 10) / 100 = 0.3.
        float anchorX = (decorationOffset.x / bitmap.getWidth()) + (marker.getWidth() / (float) bitmap.getWidth()) / 2.0f - (bikeKeyOffset.x / (float) bitmap.getWidth()) / 2.0f;
        anchorX += (haloOffset.x / (float) bitmap.getWidth());
        // Vertically the anchor is at the bottom, raised by the halo's height fraction because the
        // halo pads below the pin.
        float anchorY = 1.0f - (haloOffset.y / (float) bitmap.getHeight());

        return pinAnchorBuilder.setAnchorX(anchorX).setAnchorY(anchorY).setIcon(bitmap);
    }

    /**
     * Boolean flags used to customize the appearance of the pin.
     */
    private enum PinFlag {
        /**
         * Every combination of these values has a pre-rendered base pin, so adding a value
         * multiplies the number of cached bitmaps.
         */
        IN_SERVICE, BIKE_KEY, SELECTED, FAVORITE
    }

    /**
     * Returns a new PointF with the given point's values scaled by the given
     * factor.
     */
    private static PointF scalePoint(PointF point, float scale) {
        // Sentinel values pass through unscaled, because scaling them would turn them into
        // ordinary offsets.
        float x = Float.isNaN(point.x) || point.x == Float.MIN_VALUE || point.x == Float.MAX_VALUE ? point.x : point.x * scale;
        float y = Float.isNaN(point.y) || point.y == Float.MIN_VALUE || point.y == Float.MAX_VALUE ? point.y : point.y * scale;
        return new PointF(x, y);
    }

    /**
     * Bitmap assets that are composed to assemble a station pin.
     */
    private static class PinBitmaps {
        /**
         * These are filled once in the constructor and read only by renderPin.
         */
        public Bitmap backgroundBitmap;
        public Bitmap shadowBitmap;
        public PointF shadowOffset;
        public Bitmap inServiceMarker;
        public Bitmap notInServiceMarker;
        public Bitmap selectedMarker;
        public PointF markerOffset;
        public Bitmap favoriteBitmap;
        public PointF favoriteOffset;
    }

    /**
     * Creates a bitmap based on specified dimensions.
     */
    private Bitmap drawCachedBitmap(int width, int height) {
        // Bitmaps are kept per width and height, so markers of the same size share, and overwrite,
        // one bitmap.
        if (reusableBitmaps == null) {
            reusableBitmaps = new HashMap<>();
        }
        Pair<Integer, Integer> dimensions = Pair.create(width, height);

        Bitmap bitmap = reusableBitmaps.get(dimensions);
        if (bitmap == null)  {
            Logger.logInfo("MapPinRendererImpl", "reusable bitmap cache miss");
            // A miss allocates a bitmap and keeps it for later markers of the same dimensions.
            bitmap = Bitmap.createBitmap(width, height, ICON_CONFIG);
            reusableBitmaps.put(dimensions, bitmap);
        }
        return bitmap;
    }

    /**
     * Draws the background for the layer in use.
     * @param canvas Canvas
     */
    private void drawBackground(Canvas canvas) {
        // Nothing is drawn while backgroundPaint is null.
        if (backgroundPaint != null) {
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), backgroundPaint);
        }
    }
}
